package app.pin.model;

/**
 * Licence screen actions: agree, send feedback and back.
 */
public interface ScreenListener {
    void onAgreeClicked();
    void onSendFeedbackClicked();
    void onBackClicked();
}
