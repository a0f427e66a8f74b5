/*
 * Callback for code entry state changes, each with an int value.
 */
package com.elbeno.copymydata.ui;

interface ICodeEntryEventHandler {
	void onCodeEntryState(CodeEntryControlBase.CodeEntryState aState, int aCode);
}
