/*
 * A numeric keypad view that inflates its key layout into itself and passes each key tap to a
 * single KeyHandler as an int code. setupControls finds the ten digit buttons and the delete
 * button and gives each a click listener that calls pressKey. Digits send their own value and
 * delete sends 11. Taps made before setListener runs are dropped, because pressKey skips a null
 * listener.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.apple.movetoios.R;

public class KeyboardView extends RelativeLayout {
    /**
     * Receiver of key codes; null until setListener runs, and a later call replaces the earlier
     * handler.
     */
    private KeyHandler listener;
    private Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton, zeroButton;
    private CmdImageButton deleteButton;
    private Context context;

    public KeyboardView(Context ctx) {
        super(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the GUI
        View v = inflater.inflate(R.layout.keyboard, this);
        context = ctx;
        setupControls(v);
    }

    public KeyboardView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated keys under this RelativeLayout, so the
        // returned view is this layout and findViewById searches its children.
        View v = inflater.inflate(R.layout.keyboard, this);
        context = ctx;
        setupControls(v);
    }

    private void setupControls(View view) {

        // Each cast assumes the layout declares these ids with these widget types; a missing id
        // yields null and the following setOnClickListener call throws.
        oneButton = (Button) view.findViewById(R.id.one_btn);

        oneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(1);
            }
        });

        twoButton = (Button) view.findViewById(R.id.two_btn);
        twoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(2);
            }
        });

        threeButton = (Button) view.findViewById(R.id.three_btn);
        threeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(3);
            }
        });

        fourButton = (Button) view.findViewById(R.id.four_btn);
        fourButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(4);
            }
        });

        fiveButton = (Button) view.findViewById(R.id.five_btn);
        fiveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(5);
            }
        });

        sixButton = (Button) view.findViewById(R.id.six_btn);
        sixButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(6);
            }
        });

        sevenButton = (Button) view.findViewById(R.id.seven_btn);
        sevenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(7);
            }
        });

        eightButton = (Button) view.findViewById(R.id.eight_btn);
        eightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(8);
            }
        });

        nineButton = (Button) view.findViewById(R.id.nine_btn);
        nineButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(9);
            }
        });

        zeroButton = (Button) view.findViewById(R.id.zero_btn);
        zeroButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(0);
            }
        });

        // Delete is a CmdImageButton and sends code 11, outside the 0 to 9 digit range, so a
        // handler can tell it apart from digits.
        deleteButton = (CmdImageButton) view.findViewById(R.id.del_btn);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pressKey(11);
            }
        });

        // Returning true consumes the long press, so holding delete sends no key code and no click
        // follows on release.
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * Public, so callers can also inject a code directly; for example, pressKey(11) acts like
     * tapping delete.
     */
    public void pressKey(int i) {
        if (listener != null)
            listener.onKeyPressed(i);
    }

    public void setKeyState(int i, boolean enabled) {

    }

    /**
     * Package-private, so only classes in this package can attach the handler.
     */
    void setListener(KeyHandler keyHandler) {
        this.listener = keyHandler;
    }

}
