/*
 * Callbacks for when a phase starts and when it stops.
 */
package app.pin.model;

public interface LifecycleListener {
    void onStartPhase();
    void onStopPhase();
}
