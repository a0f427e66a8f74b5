/*
 * Callbacks for a dialog's accept and decline answers.
 */
package app.pin.model;

public interface DialogListener {
    void onAccept();
    void onDecline();
}
