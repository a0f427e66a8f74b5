package app.pin.model;

/**
 * Step navigation callbacks for moving backward or forward one page.
 */
public interface PageCallbacks {
    void onPrevious();
    void onNextStep();
}
