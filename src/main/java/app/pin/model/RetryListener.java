package app.pin.model;

/**
 * Actions from the retry screen: close (toolbar) or try again (retry button).
 */
public interface RetryListener {
    void onCloseClicked();
    void onRetryClicked();
}
