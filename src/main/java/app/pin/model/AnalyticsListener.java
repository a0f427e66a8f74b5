package app.pin.model;

/**
 * Receives the answer on the analytics consent screen: true when the user accepts sharing, false
 * when they decline.
 */
public interface AnalyticsListener {
    void onChoice(boolean accepted);
}
