/*
 * Callbacks for open, close and refresh actions.
 */
package app.pin.model;

public interface NavigationListener {
    void onOpen();
    void onClose();
    void onRefresh();
}
