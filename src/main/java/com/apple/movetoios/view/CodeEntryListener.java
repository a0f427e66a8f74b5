/*
 * Callback interface reporting a code entry's storage level and digit count.
 */
package com.apple.movetoios.view;

import app.pin.model.StorageLevel;

interface CodeEntryListener {
    void onCodeStateChanged(StorageLevel state, int numDigits);
}
