package app.pin.model;

/**
 * Back action (toolbar) from the SIM screen.
 */
public interface SimListener {
    void onBackClicked();
}
