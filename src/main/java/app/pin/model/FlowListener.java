package app.pin.model;

/**
 * Intro screen actions: back, continue, the "learn more" link, and the diagnostics run that the
 * continue button starts when the log is shown.
 */
public interface FlowListener {
    void onBackClicked();

    void onContinueClicked();

    void onLinkClicked();

    void onDiagnosticsClicked();
}
