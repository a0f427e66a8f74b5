/*
 * A TextView whose three constructors each call applyFont, which builds a typeface from the
 * fonts/robotomedium.ttf asset and sets it on the view. In the layout editor it returns first, so
 * previews show the default font.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoMedium extends TextView {

    public TextViewRobotoMedium(Context ctx) {
        super(ctx);
        applyFont();
    }

    public TextViewRobotoMedium(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyFont();
    }

    public TextViewRobotoMedium(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        applyFont();
    }

    public void applyFont() {

        if(isInEditMode())
            return;

        Typeface roboto = Typeface.createFromAsset(getContext().getAssets(),"fonts/robotomedium.ttf");
        setTypeface(roboto);
    }
}
