/*
 * An EditText whose onCheckIsTextEditor returns false, so the input method framework does not
 * treat it as a text editor.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextCodeEntry extends EditText{

    public EditTextCodeEntry(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }
}
