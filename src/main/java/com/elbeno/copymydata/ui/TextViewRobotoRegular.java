/*
 * A TextView that sets a typeface loaded from the fonts/robotoregular.ttf asset in every
 * constructor. applyFont returns before loading when the view runs in the layout editor, so
 * previews keep the default font.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoRegular extends TextView {

    public TextViewRobotoRegular(Context ctx) {
        super(ctx);
        applyFont();
    }

    public TextViewRobotoRegular(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        applyFont();
    }

    public TextViewRobotoRegular(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        applyFont();
    }

    public void applyFont() {

        if(isInEditMode())
            return;

        Typeface roboto = Typeface.createFromAsset(getContext().getAssets(), "fonts/robotoregular.ttf");
        setTypeface(roboto);
    }
}
