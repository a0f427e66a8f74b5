package app.pin.model;

/**
 * Screen outcome callbacks for ready, retry and dismiss.
 */
public interface ScreenListener {
    void onReady();
    void onRetry();
    void onDismiss2();
}
