/*
 * Builds a custom action bar from the navigation_bar layout and forwards next and previous
 * requests to every registered NavigationEvent listener. Requests come from the next and prev
 * buttons, a tap in the left 60 dp of the bar, and keys delivered through onKeyDownEvent. Clicks
 * and taps share one 1000 ms debounce kept in releaseTime; key presses bypass it but need the
 * matching button to be visible. The context must be a PageViewActivity, because setupControls
 * casts it to register for key events.
 */
package com.elbeno.copymydata.ui;

import android.app.ActionBar;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;

import java.util.ArrayList;
import java.util.List;

public class NavigationActionBar implements NavigationBarInterface, CmdKeyEventHandler
{
    private final static String TAG = "NavigationActionBar";
    private ActionBar actionBar;
    private Context cxt;
    private TextView next;
    private ImageButton prev;
    /**
     * Called in registration order; add does not check for duplicates, so a listener added twice
     * receives each event twice.
     */
    private List<NavigationEvent> listnerList = new ArrayList<NavigationEvent>();
    /**
     * Time of the last dispatched click or tap, shared by both buttons and the touch area.
     */
    private long releaseTime = 0;
    private final int timeout = 1000;
    
    private void setupControls()
    {
        
        ViewGroup actionBarLayout = (ViewGroup) ((LayoutInflater) cxt
                .getSystemService("layout_inflater")).inflate(R.layout.navigation_bar,
                null); 
        
        // Hides the home icon and title so only the inflated custom view is displayed.
        actionBar.setDisplayShowHomeEnabled(false); 
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);   
        
        // register with host
        ((PageViewActivity)cxt).setKeyEventListner(this);
        
        next = (TextView)actionBarLayout.findViewById(R.id.nav_bar_next);
        prev = (ImageButton)actionBarLayout.findViewById(R.id.nav_bar_prev);
        
        next.setOnClickListener(new View.OnClickListener() 
        {
            // With the last release at 4500 ms, a click at 5000 ms (500 ms later) is ignored and
            // one at 5600 ms is accepted; the stamp is only taken inside the loop, so with no
            // listeners nothing is stamped.
            @Override
            public void onClick(View v) {

                // ignore clicks within the timeout
                if ((System.currentTimeMillis() - releaseTime) >= timeout)
                {
                    for (NavigationEvent ne:listnerList)	
                    {
                        releaseTime = System.currentTimeMillis();
                        ne.Next();
                    }                
                }
            }
            

        });

        // set prev button
        prev.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {

                // ignore clicks within the timeout
                if ((System.currentTimeMillis() - releaseTime) >= timeout)
                {
                    for (NavigationEvent ne:listnerList)  
                    {
                        releaseTime = System.currentTimeMillis();
                        ne.Prev();            
                    }                
                }                
            }

        });

        
        View layout = (View)actionBarLayout.findViewById(R.id.nav_bar_layout);
        layout.setOnTouchListener(new View.OnTouchListener() 
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent m) 
            {
                // Acts only on finger lift, only while prev is visible and only once the shared
                // timeout has passed.
                if ((m.getAction() == MotionEvent.ACTION_UP) && 
                    (prev.getVisibility() == View.VISIBLE) &&
                    ((System.currentTimeMillis() - releaseTime) >= timeout)) 
                {
                    float ax = m.getX();
                    logit(Float.toString(m.getX()) + ", " + Float.toString(m.getY()));
                    // Converting to dp keeps the 60 threshold density-independent: at density 3, x
                    // = 150 px is 50 dp and triggers prev, while 200 px is about 66.7 dp and does
                    // nothing.
                    float dp = ScreenUtils.convertPixelsToDp(ax, cxt);
                    // Determine x and then call appropriate operation
                    if (dp < 60.0f)
                    {
                        for (NavigationEvent listner : listnerList) 
                        {
                            // The first performClick runs the prev listener, which dispatches Prev
                            // to all listeners and stamps releaseTime; later iterations fall
                            // inside the timeout, so Prev goes out once per accepted tap.
                            prev.performClick();
                            releaseTime = System.currentTimeMillis();

                        }
                    }

                }                 

                // Returning true consumes every touch on the bar layout, whether or not it
                // triggered navigation.
                return true;                
            }
        });
        
    }
        
    /**
     * Fields are assigned before setupControls, which needs both the context and the action bar.
     */
    public NavigationActionBar(Context context, ActionBar actionBar)
    {
        this.actionBar = actionBar; 
        this.cxt = context;
        setupControls();        
    }

    /**
     * INVISIBLE keeps each button's space in the layout; visibility also gates key and touch
     * navigation.
     */
    @Override
    public void setNavigationButtonVisibility(boolean isPrev, boolean isNext) 
    {
        if (isPrev)
            prev.setVisibility(View.VISIBLE);
        else
            prev.setVisibility(View.INVISIBLE);
        if (isNext)
            next.setVisibility(View.VISIBLE);
        else
            next.setVisibility(View.INVISIBLE);                    
    }


    @Override
    public void setOnNavigationListner(NavigationEvent listner) 
    {
        listnerList.add(listner);           
    }

	@Override
	public void removeOnNavigationListner(NavigationEvent listner) 
	{
        // List.remove drops only the first matching entry.
        listnerList.remove(listner);
	}    
    
	/*
	 * Debug
	 */
    private static void traceit(String aText)
    {
        DLog.verbose(TAG, aText);
    }

    private static void logit(String aText)
    {
        DLog.log(TAG, aText);
    }

    private static void warnit(String aText)
    {
        DLog.warn(TAG, aText);
    }

    private static void errorit(String aText)
    {
        DLog.error(TAG, aText);
    }

	/**
	 * Key presses are not debounced: DPAD right or F triggers Next and DPAD left or B triggers
	 * Prev, each only while its button is visible.
	 */
	@Override
	public void onKeyDownEvent(int keyCode, KeyEvent keyEvent) 
	{
		// Determine if we need to trigger a key event 
        if (((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_F)) && 
			(next.getVisibility() == View.VISIBLE))
        {
            for (NavigationEvent ne:listnerList)	
            {
                ne.Next();                
            }        	
        }
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && prev.getVisibility() == View.VISIBLE) ||
                (keyCode == KeyEvent.KEYCODE_B && prev.getVisibility() == View.VISIBLE))
        {
            for (NavigationEvent ne:listnerList)  
            {
                ne.Prev();                
            }          
        }	
	}   	
}
