/*
 * Three status values that AsyncResult carries alongside its payload.
 */
package app.core;

public enum AuthStatus {
    None,
    Error,
    Rejected
}
