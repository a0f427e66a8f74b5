/*
 * A row of single-digit fields that are filled from key events rather than typed into directly.
 * The fields are found by the resource names etxtPin0, etxtPin1 and so on, until one is missing,
 * and a cursor marks the next field to fill. Digit keys fill the field at the cursor and advance
 * it, key 11 clears the previous field, and key 10 reports FullOk once every field is filled.
 * After each change, the state is worked out from the total text length and sent to the registered
 * handler. The context must be a PageViewActivity, which forwards key-down events to this control.
 */
package com.elbeno.copymydata.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.apple.movetoios.R;

import java.util.ArrayList;

public class CodeEntryControlCK extends CodeEntryControlBase implements
		CmdKeyEventHandler {
	private EditText[] editPinArray;

	Drawable originalDrawable;
	private Context cxt;
	/**
	 * Index of the next field to fill. It equals the number of filled fields as long as only
	 * externalKeyEvent and clearCode change the text.
	 */
	private int cursor = 0;
	ICodeEntryEventHandler codeHandler;

	/**
	 * Constructor
	 * 
	 * @param cxt
	 *            cxt context of current activity
	 */
	public CodeEntryControlCK(Context cxt) {
		super(cxt);
		LayoutInflater inflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.code_entry_control_10_ck, this);
		this.cxt = (Context) cxt;
		setupControls();
	}

	public CodeEntryControlCK(Context cxt, AttributeSet attrs) {
		super(cxt, attrs);
		LayoutInflater inflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.code_entry_control_10_ck, this);
		this.cxt = (Context) cxt;
		setupControls();
	}

	@Override
	public void setCodeEntryEventListner(ICodeEntryEventHandler listner) {
		codeHandler = listner;
	}

	@Override
	public void removeCodeEntryEventListner(ICodeEntryEventHandler listner) {
		codeHandler = null;
	}

	@Override
	public CodeEntryState getCodeState() {
		// Counts characters, not fields. With 4 fields, 2 digits give Partial and 4 give Full; a
		// count above the field count falls through to Empty.
		int codeCount = getCodeSize();

		if (codeCount == 0)
			return CodeEntryState.Empty;
		else if (codeCount > 0 && codeCount < editPinArray.length)
			return CodeEntryState.Partial;
		else if (codeCount == editPinArray.length)
			return CodeEntryState.Full;
		else
			return CodeEntryState.Empty;
	}

	private void issueCodeEntryEvent() {
		if (codeHandler != null) {
			CodeEntryState state = getCodeState();

			// FullOk is never sent from here; only key 10 in externalKeyEvent sends it.
			if (state == CodeEntryState.Empty)
				codeHandler.onCodeEntryState(state, 0);
			else if (state == CodeEntryState.Partial)
				codeHandler.onCodeEntryState(state, 0);
			else if (state == CodeEntryState.Full)
				codeHandler.onCodeEntryState(state, 0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		((PageViewActivity) cxt).removeKeyEventListner(this);
	}

	@Override
	public void onKeyDownEvent(int keyCode, KeyEvent event) {

		// Keys are ignored while the control is hidden. KEYCODE_0 to KEYCODE_9 map to 0 to 9, and
		// the back key maps to 11, which externalKeyEvent treats as a delete.
		if (getVisibility() == View.VISIBLE) {
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				externalKeyEvent(keyCode - KeyEvent.KEYCODE_0); // keycode 0-9
			else if (keyCode == KeyEvent.KEYCODE_BACK)
				externalKeyEvent(11);
		}

	}

	public void externalKeyEvent(int key) {

		// Key meanings: 0 to 9 enter a digit, 10 confirms, 11 deletes, and any other value does
		// nothing.
		if (key >= 0 && key < 10) {
			// The Full guard keeps the cursor inside the array: with 4 fields, a fifth digit is
			// dropped.
			if (getCodeState() != CodeEntryState.Full) {
				editPinArray[cursor].setText(Integer.toString(key));
				setText(editPinArray[cursor]);
				cursor++;
			}
		}

		else if (key == 10) {
			if (getCodeState() == CodeEntryState.Full) {
				if (codeHandler != null) {
					codeHandler.onCodeEntryState(CodeEntryState.FullOk, 0);
				}
			}
		} else {
			// The not-Empty check keeps the cursor from going below 0. For example, cursor 2
			// becomes 1 and field 1 is cleared.
			if (key == 11 && getCodeState() != CodeEntryState.Empty) {
				cursor--;
				editPinArray[cursor].setText("");
				clearText(editPinArray[cursor]);
			}
		}
	}

	@Override
	public void clearCode() {
		for (EditText et : editPinArray) {
			et.setText("");
			et.setBackgroundResource(R.drawable.code_background);
		}

		// Resets the cursor together with the text so the two stay in step; the event that follows
		// reports Empty.
		editPinArray[0].requestFocus();
		cursor = 0;
		issueCodeEntryEvent();
	}

	@Override
	public String getCode() {
		String code = "";

		for (EditText et : editPinArray) {
			String rawField = et.getText().toString();
			rawField = rawField.trim();

			// Empty fields read as 0, so a partial entry of "12" in four fields returns "1200".
			if (rawField.isEmpty())
				rawField = "0";

			code += rawField;
		}

		return code;
	}

	/**
	 * Gets the count of digits entered into the control.
	 * 
	 * @return number of input digits ;
	 */
	public int getCodeSize() {
		int inputLenght = 0;

		for (EditText et : editPinArray) {
			String rawField = et.getText().toString();
			rawField = rawField.trim();
			int ln = rawField.length();
			inputLenght += ln;
		}
		return inputLenght;
	}

	private void setupControls() {
		if (!isInEditMode()) {

			((PageViewActivity) cxt).setKeyEventListner(this);
			int resId;
			ArrayList<EditText> l = new ArrayList<EditText>();

			// Stops at the first id that is missing, so the field ids must be numbered without
			// gaps starting from 0.
			for (int i = 0;; i++) {
				resId = getResources().getIdentifier("etxtPin" + i, "id",
						cxt.getPackageName());

				if (resId != 0)
					l.add((EditText) (findViewById(resId)));
				else
					break;
			}

			editPinArray = new EditText[l.size()];
			l.toArray(editPinArray);

			for (EditText et : editPinArray)
				et.setCursorVisible(false);

			// Saves the first field's starting background before clearCode gives every field
			// code_background. setText later puts this saved drawable on each filled field.
			originalDrawable = editPinArray[0].getBackground();
			clearCode();
		}

	}

	@SuppressWarnings("deprecation")
	private void setText(EditText et) {
		et.setBackgroundDrawable(originalDrawable);

		issueCodeEntryEvent();
	}

	@SuppressWarnings("deprecation")
	private void clearText(EditText et) {
		et.setBackgroundResource(R.drawable.code_background);

		issueCodeEntryEvent();
	}

	/** Counts count of inputs needed to be entered to fill pin */
	public int getCharSize() {
		return editPinArray.length;
	}

	/**
	 * The size is in density-independent units and is applied to every field.
	 */
	public void setPinEntryFontSize(float size) {
		for (EditText text : editPinArray)
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

}
