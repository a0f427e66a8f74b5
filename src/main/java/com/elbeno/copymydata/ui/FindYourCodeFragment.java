/*
 * Static instruction page that inflates a layout sized for the screen and shows the navigation bar
 * whenever it is made visible; it adds no other behaviour to FragmentBase.
 */
package com.elbeno.copymydata.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.movetoios.R;

public class FindYourCodeFragment extends FragmentBase {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	  
	public static final FindYourCodeFragment newInstance() {
	    FindYourCodeFragment f = new FindYourCodeFragment();
	    return f;
	}

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = null;

	        // Small screens use their own layout resource; nothing else in the class depends on
	        // which layout was chosen.
	        if(ScreenUtils.isSmallScreen(getPageActivityRef())) {
	        	v = inflater.inflate(R.layout.find_your_code_fragment_small, container, false);
	        }
	        else {
	        	v = inflater.inflate(R.layout.find_your_code_fragment, container, false);
	        }
	        	
	        return v;
	    }
	 
	 @Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if(visible) {
			getPageActivityRef().setNavigationVisibility(true);
		}
	}
	 
    
}
