/*
 * Fill states: Empty, Partial, Full and FullOk.
 */
package app.pin.model;

public enum StorageLevel {
    Empty,
    Partial,
    Full,
    FullOk
}
