package com.apple.movetoios.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.pin.model.RippleUtils;

/**
 * Button whose plain color background is replaced by a ripple of the same color; other background
 * types are kept as they are.
 */
public class Button extends android.widget.Button {

    public Button(Context context, AttributeSet attributes) {
        super(context, attributes);
        applyColorBackground();
    }

    private void applyColorBackground() {
        final Drawable background = getBackground();

        if (background instanceof ColorDrawable) {
            final int color = ((ColorDrawable) background).getColor();
            final Drawable ripple = RippleUtils.createRippleDrawable(color);
            setBackground(ripple);
        }
    }
}
