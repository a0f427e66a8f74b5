package app.core;

/**
 * Raw dimension resource ids; values must match the packaged resource table.
 */
public abstract class DimenIds {
    public static int dimenA = 2131166017;
    public static int dimenB = 2131166021;
}
