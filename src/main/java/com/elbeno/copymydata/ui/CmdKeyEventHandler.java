package com.elbeno.copymydata.ui;

import android.view.KeyEvent;

/**
 * Key Event Listener used to notify the currently displayed fragment of a key event that has occurred.
 * 
 *
 */
interface CmdKeyEventHandler {
	/**
	 * Notifies listener of a key down event.
	 * @param keyCode key code associated with this key event.
	 * @param event KeyEvent object containing full information about the event. 
	 */
	void onKeyDownEvent(int keyCode,KeyEvent event);
}
