/*
 * Outcomes an operation can end with instead of success.
 */
package app.pin.model;

public enum FailureReason {
    Canceled,
    Failed,
    Rejected,
    NotFound,
    SystemFailed
}
