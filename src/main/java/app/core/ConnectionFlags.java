package app.core;

import app.pin.model.HotspotToggleListener;
import app.pin.model.ToggleListener;

/**
 * Keeps the latest authentication and server-started flags pushed by its two listener callbacks.
 */
public class ConnectionFlags implements ToggleListener, HotspotToggleListener {
    private boolean authenticated;
    private boolean serverStarted;

    @Override
    public void onServerStartedChanged(boolean val) {
        this.serverStarted = val;
    }

    @Override
    public void onToggled(boolean val) {
        // The toggle callback drives the authenticated flag, not the server flag.
        this.authenticated = val;
    }

    /**
     * Sets the server-started flag directly; the screens that come before the hotspot screen turn
     * it off, so only a fresh accept there turns it on again.
     */
    public void setEnabled(boolean val) {
        this.serverStarted = val;
    }

    /**
     * Clears only authentication; the server-started flag keeps its last value.
     */
    public void reset() {
        this.authenticated = false;
    }

    public boolean isServerStarted() {
        return this.serverStarted;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }
}
