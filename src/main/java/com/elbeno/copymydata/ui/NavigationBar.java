/*
 * Navigation bar whose next and previous buttons, arrow and letter keys, and left-edge touches all
 * call onNext or onPrevious on every registered NavigationListener. Button clicks and edge touches
 * share lastClickTime, which throttles them to one per clickDelayMs, while key events skip the
 * throttle. Setup registers the bar with the hosting PageViewActivity to receive key events.
 */
package com.elbeno.copymydata.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apple.movetoios.R;
import com.elbeno.copymydata.common.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class NavigationBar extends LinearLayout implements KeyListener, NavigationBarView {

	private Context context;
	/**
	 * Each added listener gets every event; adding the same listener twice delivers each event to
	 * it twice.
	 */
	private List<NavigationListener> listeners = new ArrayList<>();
	private TextView nextButton;
	private ImageButton previousButton;
    private long lastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted clicks or edge touches.
     */
    private final int clickDelayMs = 1000;

	public NavigationBar(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigation_bar, this);
		this.context = context;
		setupListeners();
	}
	
	public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_bar, this);
        this.context = context;
        setupListeners();
    }


	private static void logDebug( String message )
	{
		AppLogger.info("NavigationBar", message );
	}
	
	
	@SuppressLint("ClickableViewAccessibility")
	private void setupListeners() {
		
		if( this.isInEditMode() )
			return;
		
		((PageViewActivity) context).registerKeyListener(this);
		
		nextButton = findViewById(R.id.nav_bar_next);
		previousButton = findViewById(R.id.nav_bar_prev);
		
		nextButton.setOnClickListener(new OnClickListener()
		{
			
		  @Override
		  public void onClick(View v) {
              // Clicks less than a second after the last accepted one are dropped. The timestamp
              // is set inside the loop, so with no listeners it never advances.
              if (System.currentTimeMillis() - lastClickTime < clickDelayMs) {
                  return;
              }
		      
		      for( NavigationListener listener : listeners )
		      {
	              lastClickTime = System.currentTimeMillis();
		    	  listener.onNext();
		      }
		  }
		});
		
		previousButton.setOnClickListener(new OnClickListener()
		{
		  @Override
		  public void onClick(View v) {

              if (System.currentTimeMillis() - lastClickTime < clickDelayMs) {
                  return;
              }

		      for( NavigationListener listener : listeners )
		      {
                  lastClickTime = System.currentTimeMillis();
		    	  listener.onPrevious();
		      }
		  }
		});
		
		// Consumes every touch on the bar itself. Only an ACTION_UP within 60 dp of the left edge,
		// with previous visible and outside the throttle window, clicks previous.
		this.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if( event.getAction() != MotionEvent.ACTION_UP )
					return true;
				
				if( previousButton.getVisibility() != View.VISIBLE )
				{
					return true;
				}

                if (System.currentTimeMillis() - lastClickTime < clickDelayMs) {
                    return true;
                }

				logDebug(Float.toString(event.getX()) + ", " + Float.toString(event.getY()) );
				float x = ScreenUtils.pxToDp(event.getX(), context);
				// A touch within 60 dp of the left edge acts as a press of the previous button
				if( x < 60 )
				{
					for( NavigationListener listener : listeners )
				    {
			            // performClick runs once per listener, but the first call's click handler
			            // updates lastClickTime, so the throttle drops the later calls and each
			            // listener gets onPrevious once.
			            previousButton.performClick();
                        lastClickTime = System.currentTimeMillis();
				    }
				}
				return true;
			}});
	}
	
	@Override
	public void onKeyEvent(int keyCode, KeyEvent event) {
		
        // 22 and 21 are the D-pad right and left keys, and 34 and 30 are the F and B keys. Each is
        // ignored while its button is hidden, and none of them is throttled.
        if (keyCode == 22 || keyCode == 34) {
			if (nextButton.getVisibility() != View.VISIBLE) return;
			for( NavigationListener listener : listeners )
			{
				listener.onNext();
			}
		}
		else if(keyCode == 21 || keyCode == 30)
		{
			if (previousButton.getVisibility() != View.VISIBLE) return;
			for( NavigationListener listener : listeners )
			{
				listener.onPrevious();
			}
		}
	}

	@Override
	public void setOnNavigationListner(NavigationListener listener) {
		
		// This adds rather than replaces, so earlier listeners stay registered.
		listeners.add(listener);
	}

	@Override
	public void setButtonsVisible(boolean previous, boolean next) {
		// Hidden buttons use INVISIBLE, so they keep their space in the layout.
		if( previous )
		{
			previousButton.setVisibility(View.VISIBLE);
		}
		else
			previousButton.setVisibility(View.INVISIBLE);
		
		if( next )
			nextButton.setVisibility(View.VISIBLE);
		else
			nextButton.setVisibility(View.INVISIBLE);
	}

	public void setMenu(Menu menu) {
	}

}
