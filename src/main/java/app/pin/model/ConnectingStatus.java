/*
 * Connection status values, running from NONE through PRESSED and CONNECTING up to WAITING.
 */
package app.pin.model;

public enum ConnectingStatus {
    NONE, PRESSED, CONNECTING, PREPARING, AUTHENTICATING, WAITING
}
