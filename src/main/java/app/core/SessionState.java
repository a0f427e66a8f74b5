/*
 * Stages of a transfer session, declared from creation through transferring.
 */
package app.core;

public enum SessionState
{
    Created,
    Connecting,
    Authenticating,
    Preparing,
    Waiting,
    Transferring;
}
