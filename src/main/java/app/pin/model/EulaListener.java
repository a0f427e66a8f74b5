package app.pin.model;

/**
 * The licence screen's listener under the name the activity's handler implements; the actions
 * are those of ScreenListener, which EulaFragment reports to.
 */
public interface EulaListener extends ScreenListener {
}
