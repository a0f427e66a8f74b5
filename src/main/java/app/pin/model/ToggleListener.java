/*
 * Called with the new on or off state when a toggle changes.
 */
package app.pin.model;

public interface ToggleListener {
    void onToggled(boolean on);
}
