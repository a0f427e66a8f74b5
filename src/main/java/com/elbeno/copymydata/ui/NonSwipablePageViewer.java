/*
 * A ViewPager that the user cannot page by touch. Both touch hooks return false, so touches are
 * neither consumed nor intercepted here and pass on to the child views. D-pad left and right keys
 * go to the hosting PageViewActivity's onKeyDown instead of turning the page, and every other key
 * uses the pager's own key handling.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class NonSwipablePageViewer extends ViewPager {
    /**
     * Kept only for executeKeyEvent, which casts it to PageViewActivity. A D-pad left or right key
     * therefore throws if the pager sits in any other kind of context.
     */
    private Context activityContext;

    public NonSwipablePageViewer(Context context) {
        super(context);
        activityContext = context;
    }

    public NonSwipablePageViewer(Context context, AttributeSet attr) {
        super(context, attr);
        activityContext = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {

        if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT)
            return super.executeKeyEvent(event);
        else {
            ((PageViewActivity) activityContext).onKeyDown(event.getKeyCode(), event);
            // Reports the arrow key as handled, whatever the activity or its key listeners did
            // with it.
            return true;
        }

    }


}
