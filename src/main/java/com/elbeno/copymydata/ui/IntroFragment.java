/*
 * First page of the pager. A continue text moves to the next page once per visit, and the
 * navigation bar is hidden while the page is shown. A single back press closes the activity.
 * Making the page visible resets both the host's double-back state and the continue guard.
 */
package com.elbeno.copymydata.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.movetoios.R;

public class IntroFragment extends FragmentBase {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	/**
	 * Stops repeat taps from moving more than one page; setMenuVisibility(true) clears it.
	 */
	private boolean bContinued = false;
	
	public static final IntroFragment newInstance() {
	    IntroFragment f = new IntroFragment();
	    return f;
	}

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = null;

	        if(ScreenUtils.isSmallScreen(getPageActivityRef())) {
	        	v = inflater.inflate(R.layout.intro_fragment_small, container, false);
	        }
	        else {
	        	v = inflater.inflate(R.layout.intro_fragment, container, false);
	        }
	        
	        TextView tv = (TextView)v.findViewById(R.id.continue_text);
	        
	        tv.setOnClickListener( new View.OnClickListener() {
	        	@Override
				public void onClick(final View v) {
	        		if(!bContinued) {
	        			navigateNext(getPageActivityRef().getPagerRef());
	        			bContinued = true;
	        		}
				}
	        	
	        });
	        return v;
	    }
	    
	 @Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if(visible) {
			getPageActivityRef().setNavigationVisibility(false);
			getPageActivityRef().doubleBackReset();
			bContinued = false;
		}
	}

	 /**
	  * Override the back button handler for this fragment
	  */
    @Override
    public void backButtonNavigate(NonSwipablePageViewer pager, boolean doubleClick) {
    	// Only a single press closes the activity; when doubleClick is true nothing happens, and
    	// unlike the base class it never calls navigatePrev.
    	if(!doubleClick) {
    		PageViewActivity pva = getPageActivityRef();
    		if(pva != null) {
    			pva.closeActivity();
    		}
    	}
    }

    
}
