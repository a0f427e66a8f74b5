package app.pin.model;

/**
 * Receives an entered code, and the key listener for raw key input while the code screen is
 * shown (attached when it starts, detached when it stops).
 */
public interface CodeListener {
    void onCodeEntered(String code);
    void onKeyListenerDetached();
    void onKeyListenerAttached(KeyEventListener listener);
}
