/*
 * Static logger that writes every message to the debug log under one tag and, once a view is set,
 * also appends it as a new line on screen.
 */
package com.elbeno.copymydata.testui;

import android.util.Log;
import android.widget.TextView;

class Logger {

	private static final String TAG = "TestUI";
	private static TextView mLoggingView = null;
	
	public static void logToScreen(String aMessage) {
		logit(aMessage);
		if(mLoggingView != null) {
			mLoggingView.append(aMessage + "\n");
		}
	}
	
	public static void setLoggingView(TextView aView) {
		mLoggingView = aView;
	}
	
	/**
	 * Requires setLoggingView to have been called first. With no view set, mLoggingView is null
	 * and this call throws.
	 */
	public static void clearScreen() {
		mLoggingView.setText("");
	}
	
	

	private static void logit(String aText) {
		Log.d(TAG, aText);
	}
	
	
}
