/*
 * Base LinearLayout for PIN entry that subclasses build on. Subclasses must supply digit input,
 * key handling and clearing. Every other member has a default: the size getters return 0, getCode
 * returns an empty string, getCodeState returns StorageLevel.Empty, and the listener, completion,
 * reset and font-size hooks do nothing.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import app.pin.model.StorageLevel;

public abstract class PinEntryView extends LinearLayout{
    public PinEntryView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public int getCharSize() {
        return 0;
    }
    public int getCodeSize() {
        return 0;
    }
    public String getCode() {
        return "";
    }
    public StorageLevel getCodeState() {
        return StorageLevel.Empty;
    }
    public abstract void addDigit(int digit);
    public abstract void handleKeyEvent(int keyCode, KeyEvent event);
    public abstract void clearCode();

    /**
     * The listener passed here is not stored, so a subclass that reports entry changes must
     * override this.
     */
    public void setCodeEntryEventListner(CodeEntryListener codeEntryListner) {
    }
    public void onEntryComplete() {
    }
    public void onEntryReset() {
    }
    public void setPinEntryFontSize(float size) {
    }
}
