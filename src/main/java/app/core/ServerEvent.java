/*
 * Names three server events: command server started, authentication completed and command client
 * connected.
 */
package app.core;

public enum ServerEvent {
    COMMAND_SERVER_STARTED,
    AUTHENTICATION_COMPLETED,
    COMMAND_CLIENT_CONNECTED
}
