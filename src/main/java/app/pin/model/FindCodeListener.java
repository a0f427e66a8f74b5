package app.pin.model;

/**
 * Actions from the find-your-code screen: back (toolbar), enter the code (next button) and open
 * the help link (help button).
 */
public interface FindCodeListener {
    void onBackClicked();
    void onEnterCodeClicked();
    void onHelpClicked();
}
