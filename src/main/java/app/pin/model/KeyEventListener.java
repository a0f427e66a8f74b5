/*
 * Receives a raw key code together with its Android KeyEvent.
 */
package app.pin.model;

import android.view.KeyEvent;

public interface KeyEventListener {
    void onKey(int code, KeyEvent event);
}
