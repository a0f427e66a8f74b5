package app.pin.model;

/**
 * Flow lifecycle callbacks; the 2 suffix keeps names apart from similar methods.
 */
public interface FlowListener {
    void onStart();

    void onStop();

    void onPause2();

    void onResume2();
}
