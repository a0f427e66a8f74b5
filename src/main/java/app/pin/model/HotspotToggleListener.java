package app.pin.model;

/**
 * Told whether the user confirmed on the hotspot screen that the other device's hotspot is on
 * (true on accept, false on decline).
 */
public interface HotspotToggleListener {
    void onServerStartedChanged(boolean started);
}
