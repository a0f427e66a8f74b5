package app.pin.model;

/**
 * Same constant set as ConnectingStatus, so the two enums should be kept aligned.
 */
public enum ConnectionPhase {
    NONE, PRESSED, CONNECTING, PREPARING, AUTHENTICATING, WAITING
}
