/*
 * A TextView that, from each of its constructors, swaps its typeface for one built from the
 * fonts/robotolight.ttf asset. In the layout editor applyFont returns early and the default font
 * stays. getPaint adds nothing and returns the TextView paint unchanged.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRoboto extends TextView {

    public TextViewRoboto(Context ctx) {
        super(ctx);
        applyFont();
    }

    public TextViewRoboto(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyFont();
    }

    public TextViewRoboto(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        applyFont();
    }

    public void applyFont() {

        if(isInEditMode())
            return;

        Typeface roboto = Typeface.createFromAsset(getContext().getAssets(), "fonts/robotolight.ttf");
        setTypeface(roboto);
    }

    @Override
    public TextPaint getPaint() {

        TextPaint fontPaint = super.getPaint();

        return fontPaint;
    }
}
