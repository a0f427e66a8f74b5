package app.pin.model;

/**
 * Receives a submitted or cancelled code and accepts a key listener for raw key input.
 */
public interface CodeListener {
    void onCodeSubmitted(String code);
    void onCodeCancelled();
    void setKeyListener(KeyEventListener listener);
}
