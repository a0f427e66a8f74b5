package app.pin.model;

/**
 * The transferring screen's toolbar actions: back, cancel and skip.
 */
public interface ConnectionListener {
    void onBack();

    void onCancel();

    void onSkip();
}
