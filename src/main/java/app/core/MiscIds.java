package app.core;

/**
 * Holds a raw resource id; the value must match the generated resource table or lookups fail.
 */
public abstract class MiscIds {
    public static int miscA = 2131034115;
}
