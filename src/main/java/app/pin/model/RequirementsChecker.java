package app.pin.model;

/**
 * Drives the setup checks screen: reports the first unmet Requirement (null when all are met),
 * opens the settings page or requests the permission for one, and goes back or on.
 */
public interface RequirementsChecker {
    void onBackClicked();
    void onContinueClicked();
    Requirement getMissingRequirement();
    void onOpenSettingsClicked(Requirement requirement);
    void onRequestPermissionClicked(Requirement requirement);
}
