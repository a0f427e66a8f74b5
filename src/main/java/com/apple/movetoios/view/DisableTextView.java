/*
 * Shows an enabled flag only through the text colour: the colour in use while enabled is
 * remembered and restored, and disabling swaps in the text_disabled colour, while super.setEnabled
 * is never called.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.apple.movetoios.R;

public class DisableTextView extends TextView {

    private int enabledTextColor;
    private boolean enabled = true;

    public DisableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The colour is captured only while the view is still enabled; 0 means not yet captured,
        // so a transparent enabled colour would be read again on every call.
        if (this.enabled && enabledTextColor == 0) {
            enabledTextColor = getCurrentTextColor();
        }
        this.enabled = enabled;

        int newColor;
        if (enabled) {
            newColor = enabledTextColor;
        } else {
            final Context context = getContext();
            // Without a context the flag still changes, but the text keeps its current colour.
            if (context == null) {
                return;
            }
            newColor = ContextCompat.getColor(context, R.color.text_disabled);
        }
        setTextColor(newColor);
    }
}
