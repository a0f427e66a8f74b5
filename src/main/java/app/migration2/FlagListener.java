package app.migration2;

/**
 * Receives callbacks when a flag changes.
 */
public interface FlagListener {
    /**
     * Called with the new flag value.
     */
    void onResult(boolean value);
}
