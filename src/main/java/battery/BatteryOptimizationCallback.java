package battery;

/**
 * Told when this app's exemption from battery optimisation changes; true means the app is exempt.
 */
public interface BatteryOptimizationCallback {
    void onStateChanged(boolean whitelisted);
}
