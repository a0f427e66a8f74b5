package app.pin.model;

/**
 * Actions from the connecting screen: back (toolbar), retry (the connect button) and skip
 * (toolbar).
 */
public interface ConnectingListener {
    void onBackClicked();
    void onRetryClicked();
    void onSkipClicked();
}
