package com.elbeno.copymydata.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base class whose methods do nothing and return empty or zero values; subclasses override them
 * for a real input technology.
 */
public class CodeEntryControlBase extends LinearLayout {

	/** Code entry state */
	public enum CodeEntryState {
		/** State when no valid input entered */
		Empty,
		/** State when some but not all required inputs entered */
		Partial,
		/** State when required number of inputs entered */
		Full,
		/** State when required number of inputs entered and OK signalled */
		FullOk
	};

	/**
	 * Constructor
	 * 
	 * @param cxt context of activity containing the control
	 */
	public CodeEntryControlBase(Context cxt) {
		super(cxt);
	}

	/**
	 * Constructor
	 * 
	 * @param cxt
	 *            cxt context of activity containing the control
	 * @param attrs
	 *            list of XML attributes applied to this control via its
	 *            prototype in the associate layout XML resource file
	 */
	public CodeEntryControlBase(Context cxt, AttributeSet attrs) {
		super(cxt, attrs);
	}

	/** Gets count of inputs needed to be entered to fill pin */
	public int getCharSize() {
		return 0;
	}

	public void setCodeEntryEventListner(ICodeEntryEventHandler listner) {
	}

	public void removeCodeEntryEventListner(ICodeEntryEventHandler listner) {
	}

	public void clearCode() {
	}

	public String getCode() {
		return "";
	}

	/**
	 * Number of characters entered so far, compared with getCharSize to work out the state.
	 */
	public int getCodeSize() {
		return 0;
	}

	public CodeEntryState getCodeState() {
		return CodeEntryState.Empty;
	}

	/**
	 * In CodeEntryControlCK, keys 0 to 9 are digits, 10 confirms a full code and 11 deletes the
	 * last digit.
	 */
	public void externalKeyEvent(int key) {
	}

	/** Hides the keyboard (if applicable to the input technology used) */
	public void hideSoftKeyboard() {
	}

	/** Shows the keyboard (if applicable to the input technology used) */
	public void showSoftKeyboard() {
	}

	/** Sets the font size of the code text */
	public void setPinEntryFontSize(float pixelHeight) {
	}

}
