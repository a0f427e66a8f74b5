package app.core;

/**
 * Raw resource id for a file under the raw resources.
 */
public abstract class RawIds {
    public static int rawA = 2131689472;
}
