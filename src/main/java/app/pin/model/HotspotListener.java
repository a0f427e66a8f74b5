package app.pin.model;

/**
 * Actions from the hotspot screen: continue (next button) or skip (decline button).
 */
public interface HotspotListener {
    void onContinueClicked();
    void onSkipClicked();
}
