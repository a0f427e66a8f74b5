/*
 * Two callbacks, one for a confirm action and one for a cancel action.
 */
package app.pin.model;

public interface ButtonListener {
    void onConfirm();
    void onCancel();
}
