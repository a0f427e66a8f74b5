/*
 * A custom keypad that inflates its own layout and turns taps on its eleven keys into values
 * passed to a DigitListener. Each key's view id maps to a value, 0 to 9 for the digit keys and 11
 * for the extra key. A tap forwards that value through pressKey, which does nothing while no
 * listener is set.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import app.core.LayoutIds;
import app.core.ViewIds;

public class KeyboardView extends RelativeLayout {
    private DigitListener listener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflate.inflate(LayoutIds.keyboardView, this);
        setupControls(view);
    }

    /**
     * The map keys are view ids and the values are what the listener receives; the loop copies
     * each value into a final local so every click handler keeps its own key.
     */
    private void setupControls(View parent) {
        // Setup the digits
        Map<Integer, Integer> viewDigits = new HashMap<>();
        viewDigits.put(ViewIds.key1, 1);
        viewDigits.put(ViewIds.key2, 2);
        viewDigits.put(ViewIds.key3, 3);
        viewDigits.put(ViewIds.key4, 4);
        viewDigits.put(ViewIds.key5, 5);
        viewDigits.put(ViewIds.key6, 6);
        viewDigits.put(ViewIds.key7, 7);
        viewDigits.put(ViewIds.key8, 8);
        viewDigits.put(ViewIds.key9, 9);
        viewDigits.put(ViewIds.key0, 0);
        viewDigits.put(ViewIds.keyExtra, 11);

        for (int view : viewDigits.keySet()) {
            View digit = parent.findViewById(view);

            final int key = viewDigits.get(view);
            digit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pressKey(key);
                }
            });

        }
    }

    /**
     * Can also be called directly to simulate a key press without a tap; with no listener the
     * press is dropped.
     */
    public void pressKey(int key) {
        if (this.listener == null) {
            return;
        }

        this.listener.onDigitSelected(key);
    }

    public void setKeyEnabled(int key, boolean enabled) {

    }

    void setListener(DigitListener listener) {
        this.listener = listener;
    }
}
