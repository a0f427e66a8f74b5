/*
 * Replaces a plain color background, read once after inflation, with a ripple drawable that
 * RippleUtils builds from that color.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.pin.model.RippleUtils;

public class FrameLayout extends android.widget.FrameLayout {

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColorBackground();
    }

    private void applyColorBackground() {
        Drawable bg = getBackground();

        // No background, or any drawable other than a plain color, is left as it is.
        if (! (bg instanceof ColorDrawable)) return;

        Drawable rippleDrawable = RippleUtils.createRippleDrawable(((ColorDrawable) bg).getColor());
        setBackground(rippleDrawable);
    }
}
