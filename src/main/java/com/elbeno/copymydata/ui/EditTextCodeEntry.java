/*
 * EditText that returns false from onCheckIsTextEditor, so the system does not treat it as a text
 * editor for the soft keyboard.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextCodeEntry extends EditText {

    public EditTextCodeEntry( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }
    
    @Override
    public boolean onCheckIsTextEditor()
    {
       return false;
    }
    
}
