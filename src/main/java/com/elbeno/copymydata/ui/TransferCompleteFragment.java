/*
 * Final page after a transfer: it picks a small or regular layout by screen width and closes the
 * host activity when the done text is tapped or back is pressed once. Becoming visible hides
 * navigation, stops the rest controller and dismisses any exit dialog.
 */
package com.elbeno.copymydata.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;

public class TransferCompleteFragment extends FragmentBase
{
	
    private final static String TAG = "TransferCompleteFragment";        
    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    
	/*
	 * @method
	 * @abstract Create New Instace of Fragment
	 * @param None
	 */	
    public static final TransferCompleteFragment newInstance() 
	{
		TransferCompleteFragment f = new TransferCompleteFragment();
		return f;
	}
    
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) 
	{		
		
		View v = null;
		// isSmallScreen checks pixel width, so a 480 px wide display gets the small layout; both
		// layouts must contain done_text.
		if (ScreenUtils.isSmallScreen(getPageActivityRef()))
		{
		    v = inflater.inflate(R.layout.transfer_complete_small_fragment, container, false);
		}
		else
		{
	        v = inflater.inflate(R.layout.transfer_complete_fragment, container, false);
		}
		
		TextView tv = (TextView)v.findViewById(R.id.done_text);
		
		tv.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view)
			{
				DLog.log(TAG,"onClick");
				getPageActivityRef().closeActivity();
			}
		});
		
		return v;

	}
    
    public void setMenuVisibility(boolean aVisible)
    {
        super.setMenuVisibility(aVisible); 

        // Only the visible transition acts; becoming hidden leaves the controller and dialog
        // untouched.
        if (aVisible)
        {
            getPageActivityRef().setNavigationVisibility(false);
            // stop controller
            getPageActivityRef().stopRestController();
            super.dismissExitAppDialog();
        }
    }        
      
    @Override
    public void backButtonNavigate(NonSwipablePageViewer aPager, boolean doubleClick)
    {
        // Double presses are ignored; a single press closes the activity when the host reference
        // is not null.
        if (!doubleClick)
        {
            PageViewActivity pva = getPageActivityRef();
            if (pva != null)
            {
                getPageActivityRef().closeActivity();
            }
        }
    }      
	
    @Override
	public boolean isBackgroundable()
	{
		return false;
	}       
	
}
