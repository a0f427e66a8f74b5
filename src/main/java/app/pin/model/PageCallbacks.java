package app.pin.model;

/**
 * Actions from the cable screen: show the nearby devices (previous button) or go on to find the
 * code (next button).
 */
public interface PageCallbacks {
    void onDeviceListClicked();
    void onFindCodeClicked();
}
