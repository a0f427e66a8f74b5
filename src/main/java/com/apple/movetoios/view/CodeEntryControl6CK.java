package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import app.pin.model.StorageLevel;

import app.core.DrawableIds;
import app.core.LayoutIds;

/**
 * Digit entry control whose length equals the number of views with ids "etxt6Pin0", "etxt6Pin1", …
 * found in the layout; lookup stops at the first missing index.
 */
public class CodeEntryControl6CK extends PinEntryView {
    CodeEntryListener listener;
    private EditText[] digitFields;
    private int index = 0;
    private Context context;

    Drawable defaultBackground;

    public CodeEntryControl6CK(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.pinEntryLayout, this);
        this.context = context;
        findDigitViews();
    }

    private void resetDigitView(EditText digitField) {
        digitField.setBackgroundResource(DrawableIds.digitBackground);
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        if (listener == null) return;
        StorageLevel state = getCodeState();
        if (state == StorageLevel.Empty || state == StorageLevel.Partial ||
                state == StorageLevel.Full) {
            listener.onCodeStateChanged(state, 0);
        }
    }

    private void findDigitViews() {
        if (isInEditMode()) return;

        final List<EditText> fields = new ArrayList<EditText>();

        // This local index shadows the field, which tracks the next digit slot to fill.
        int id = 0, index = 0;
        final Resources resources = getResources();

        while (true) {
            final String name = "etxt6Pin" + index;
            final String type = "id";
            final String packageName = context.getPackageName();
            id = resources.getIdentifier(name, type, packageName);
            if (id == 0) break;
            fields.add((EditText) findViewById(id));
            index++;
        }

        digitFields = new EditText[fields.size()];
        fields.toArray(digitFields);

        for (EditText field: digitFields) {
            field.setCursorVisible(false);
        }

        // Requires at least one digit view; with none, this index throws.
        defaultBackground = digitFields[0].getBackground();
        clearCode();
    }

    private void setText(EditText digitField) {
        digitField.setBackgroundDrawable(defaultBackground);
        notifyStateChanged();
    }

    @Override
    public void clearCode() {
        for (EditText digitField : digitFields) {
            digitField.setText("");
            digitField.setBackgroundResource(DrawableIds.digitBackground);
        }
        this.index = 0;
        notifyStateChanged();
    }

    @Override
    public void addDigit(int digit) {
        // Codes 0–9 type a digit, 10 confirms a full code and 11 deletes the last digit; other
        // values are ignored.
        if (digit >= 0 && digit < 10) {
            if (this.getCodeState() != StorageLevel.Full) {
                digitFields[index].setText(Integer.toString(digit));
                digitFields[index].requestFocus();
                setText(digitFields[index]);
                index++;
            }
        } else if (digit == 10) {
            // Confirmation is reported as FullOk only when every slot is filled.
            if (this.getCodeState() == StorageLevel.Full && listener != null) {
                listener.onCodeStateChanged(StorageLevel.FullOk, 0);
            }
        } else if (digit == 11) {
            if (this.getCodeState() != StorageLevel.Empty) {
                // Clamped so a delete on an empty position never indexes below zero.
                index--;
                if (index < 0)
                    index = 0;
                digitFields[index].setText("");
                digitFields[index].requestFocus();
                resetDigitView(digitFields[index]);
            }
        }
    }

    @Override
    public void handleKeyEvent(int keyCode, KeyEvent event) {
        if (getVisibility() == View.VISIBLE)
        {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                addDigit(keyCode - KeyEvent.KEYCODE_0);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                addDigit(11);
            }
        }
    }

    @Override
    public int getCharSize() {
        return digitFields.length;
    }

    /**
     * Empty slots are padded with "0", e.g. digits 4 and 2 in a six-slot control give "420000".
     */
    @Override
    public String getCode() {
        String code = "";

        for (EditText digitField : digitFields) {
            String digit = digitField.getText().toString().trim();
            if (digit.isEmpty()) digit = "0";
            code += digit;
        }
        return code;
    }

    @Override
    public int getCodeSize() {
        int size = 0;
        for (EditText digitField : digitFields) {
            size += digitField.getText().toString().trim().length();
        }
        return size;
    }

    @Override
    public StorageLevel getCodeState() {
        StorageLevel state = StorageLevel.Empty;

        int size = getCodeSize();

        if (size == 0) {
            state = StorageLevel.Empty;
        } else if (size > 0 && size < digitFields.length) {
            state = StorageLevel.Partial;
        } else if (size == digitFields.length) {
            state = StorageLevel.Full;
        }
        return state;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setCodeEntryEventListner(CodeEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPinEntryFontSize(float size) {
        for (EditText digitField : digitFields) {
            digitField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }
}
