/*
 * Shows transfer progress on one page of the pager and reacts to status updates from the transfer
 * server. When the page becomes visible, setMenuVisibility registers the fragment as the host
 * activity's rest event listener; pausing and the complete and error branches unregister it again.
 * Active updates move the completion bar, completion navigates to the next page, and an error
 * stops the controller and, once the alert is confirmed, returns to the EnterCodeFragment page.
 * The handler, pc and the transfering runnable can feed the same update method with generated
 * progress, ten percent per second.
 */
package com.elbeno.copymydata.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.restserversdk.CMDRestServerManager;
import com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo;

public class MoveToiOsFragment  extends FragmentBase implements RestServerEvent
{
    private final static String TAG = "MoveToiOsFragment";    
    public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
        
	/*
	 * @method
	 * @abstract Create New Instace of Fragment
	 * @param None
	 */		
    public static final MoveToiOsFragment newInstance() 
	{
		MoveToiOsFragment f = new MoveToiOsFragment();
		return f;
	}	
	
    /**
     * Set in onCreateView; pausing and onRestServerStatusUpdate use it without a null check, so
     * the view must exist before either runs.
     */
    private CompletionBar completionBar = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.move_to_ios_fragment, container, false);
		completionBar = (CompletionBar) v.findViewById(R.id.completionBarControl);
		completionBar.setVisibility(View.VISIBLE);
		return v;
	}	
	
	/**
	 * On becoming visible, shows both navigation buttons, hides the navigation bar and registers
	 * for server updates; becoming hidden undoes nothing, so unregistering is left to pausing and
	 * the terminal statuses.
	 */
	public void setMenuVisibility(boolean aVisible)
	{
	    super.setMenuVisibility(aVisible);	    
	    if (aVisible){	        	        
	        getPageActivityRef().setNavigationButtonVisibility(true, true);
	        getPageActivityRef().setNavigationVisibility(false);
	        getPageActivityRef().setRestEventListner(this);
	    }
	}
		
	@Override
	public void pausing(){

		// clear progress
		completionBar.SetCompletionValue(0);	
		getPageActivityRef().removeRestEventListner(this);
		
	}
	
    @Override
    public void backButtonNavigate(NonSwipablePageViewer aPager, boolean doubleClick) 
	{
	    // A single press asks whether to exit; a double press does nothing here.
	    if (!doubleClick)
	    {
	        displayExitAppDialog();
	    }
	}	
	
    @Override
	public boolean isBackgroundable()
	{
		return false;
	}    
	
	@Override
	public void onRestServerStatusUpdate(CMDRestServerManager.CMDRestServerStatus aStatus, 
	        					         CMDRestServerProgressInfo aProgress)
	{
		// Process restcontroller
		
		switch (aStatus)
		{
		
			case ERestServerTransferActive:
			{
				logit("ERestServerTransferActive");
				int time_sec = aProgress.getTransferTimeRemainingInSeconds();
				int complete = aProgress.getTransferPercentangeComplete();
				// Dividing by 100.0f keeps the fraction from truncating to 0 as integer division
				// would: 45 percent becomes 0.45f.
				float fp = (float)complete/100.0f;
				completionBar.SetCompletionValue(fp);
				logit("Time Remaining " + Integer.toString(time_sec));
				completionBar.SetTimeValue(time_sec);			
			}
			break;
			
			case ERestServerTransferComplete:
			logit("ERestServerTransferComplete");
			// Unregistering before navigating stops later updates from reaching a page that is no
			// longer shown.
			getPageActivityRef().removeRestEventListner(this);
			// go forward
			navigateNext(getPageActivityRef().getPagerRef());
			break;
			
			case ERestServerError:
			{
				logit("ERestServerError");
				getPageActivityRef().removeRestEventListner(this);

				// stop controller
				getPageActivityRef().stopRestController();			

				// display alert
				new AlertDialog.Builder(getPageActivityRef())
				    .setTitle(getString(R.string.TRANSFER_ERROR_TITLE))
				    .setMessage(getString(R.string.TRANSFER_ERROR_DESCRIPTION))
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				    {	        
				        @Override
				        public void onClick(DialogInterface dialog, int which) 
    			        {
    			            // go back to enter code page
    			            PageViewActivity pva = getPageActivityRef();
    			            // Looks up the pager index of the EnterCodeFragment instance and jumps
    			            // straight to it.
    			            navigateTo(pva.getPagerRef(), pva.getFragmentIndex(pva.getFragment(EnterCodeFragment.class)));        				            
    			        }
				    })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .show();
				
			}			
			break;
			
			default:
			{
				logit("MoveToiOsFragment, unexpected Server Status Update " + aStatus);
			}
			break;
			
		}
		
	}
    
	/*
	 * Logging
	 */
	private static void traceit(String aText)
    {
        DLog.verbose(TAG,aText);
    }    
    
    static void logit(String aText)
    {
        DLog.log(TAG,aText);
    }
    
    static void warnit(String aText)
    {
        DLog.warn(TAG,aText);
    }
    
    private void errorit(String aText)
    {
        DLog.error(TAG,aText);
    }  
    
    // Percentage handler
    private final Handler handler = new Handler();
    /**
     * Generated percentage shared across runs of transfering.
     */
    private int pc = 0;

    /**
     * Minimal progress holder so generated values travel through the same interface as real server
     * progress.
     */
    class infoData implements CMDRestServerProgressInfo
    {
    	public int time_sec = 0;
    	public int complete = 0;
		@Override
		public CMDRestServerManager.CMDRestServerStatus getStatus() {
			return null;
		}
		@Override
		public int getTransferTimeRemainingInSeconds() {
			return time_sec;
		}
		@Override
		public int getTransferPercentangeComplete() {
			return complete;
		}    
    }
    
    // progress loop
    final Runnable transfering = new Runnable() 
    {
    	
        // Each run adds 10 to pc: runs one to nine report 10 to 90 percent and repost themselves a
        // second later; the tenth run reaches 100, resets pc and the bar, and reports completion
        // instead.
        public void run() 
    	{
    		pc = pc+10;	    	
    		if (pc >= 100)
    		{
    			// clean up
    			handler.removeCallbacks(transfering,null);
    			// pc returns to 0 so a later post of this runnable starts from zero again; the
    			// completion update below passes null progress, which the complete branch never
    			// reads.
    			pc = 0;
    			completionBar.SetCompletionValue(0);
    			
    			// transfer complete
    			onRestServerStatusUpdate(	CMDRestServerManager.CMDRestServerStatus.ERestServerTransferComplete,
    										null);
    		}
    		else
    		{	    			
    			infoData info = new infoData();
    			info.complete = pc;
    			// Remaining seconds are simply 100 minus the percentage, e.g. 30 percent gives 70.
    			info.time_sec = 100-pc;
    			// transfer active
    			onRestServerStatusUpdate(	CMDRestServerManager.CMDRestServerStatus.ERestServerTransferActive,
											info);
    			
    	        handler.postDelayed(transfering, 1000);    			
    			
    		}
    	}
    }; 
}
