/*
 * Callback that delivers one integer key value per keyboard key event.
 */
package com.elbeno.copymydata.ui;

interface KeyEventInterface {
	void onKeyEvent(int aKeyEvent);
}
