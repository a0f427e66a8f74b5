package app.core;

/**
 * Raw theme resource ids; values must match the packaged resource table.
 */
public abstract class ThemeIds {
    public static int themeA = 2131820544;
    public static int themeB = 2131820545;
    public static int themeC = 2131820546;
    public static int themeD = 2131820547;
    public static int themeE = 2131820548;
    public static int themeF = 2131820550;
}
