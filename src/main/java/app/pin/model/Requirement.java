/*
 * Setup conditions and permissions that RequirementsChecker can report as missing.
 */
package app.pin.model;

public enum Requirement {
    Battery,
    AirplaneMode,
    VPN,
    WorkProfile,
    WiFi,
    Location,
    LocationPermission,
    NotificationPermission,
    ForegroundPermission
}
