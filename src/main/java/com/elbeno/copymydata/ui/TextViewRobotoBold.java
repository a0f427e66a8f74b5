/*
 * A TextView that renders its text in the Roboto Bold font, loaded from app assets by every
 * constructor.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view using the Roboto Bold font
 */

public class TextViewRobotoBold extends TextView {

    public TextViewRobotoBold(Context context) {
        super(context);

        initFont();
    }

    public TextViewRobotoBold(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFont();
    }

    public TextViewRobotoBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFont();
    }


    /**
     * Skipped in the layout editor's edit mode. Otherwise each view loads its own Typeface from
     * the assets file.
     */
    public void initFont() {
        if(isInEditMode()){
            return;
        }

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/robotobold.ttf");
        setTypeface(tf);
    }

}
