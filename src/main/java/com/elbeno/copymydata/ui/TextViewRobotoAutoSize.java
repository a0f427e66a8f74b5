/*
 * TextViewAutosize whose constructors each apply the robotolight.ttf asset typeface after the
 * parent constructor.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class TextViewRobotoAutoSize	extends TextViewAutosize
{

    public TextViewRobotoAutoSize(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        createFont();
    }
    
    public TextViewRobotoAutoSize(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        createFont();
    }    
    
    public TextViewRobotoAutoSize(Context context) 
    {
        super(context);
        createFont();
    }  	
    
    public void createFont()
    {
        // Skipped in the layout editor, where isInEditMode is true; otherwise each instance loads
        // the font asset anew.
        if (! this.isInEditMode()) 
        {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/robotolight.ttf");
            setTypeface(font);
        }	    	
    }
}
