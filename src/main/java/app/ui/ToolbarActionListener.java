/*
 * Callbacks for the three toolbar buttons, invoked by ToolbarButtonsController's click handlers.
 */
package app.ui;

public interface ToolbarActionListener {
    void onFirstAction();
    void onSecondAction();
    void onThirdAction();
}
