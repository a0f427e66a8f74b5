package app.res;

import com.apple.movetoios.R;

/**
 * Theme attribute ids read by the widgets and theme helpers.
 */
public abstract class AttributeIds {
    public static int theme = R.attr.theme;
    public static int themeOverlay = R.attr.materialThemeOverlay;
    public static int featureFlag = R.attr.textAppearanceLineHeightEnabled;
    public static int elevationOverlayEnabled = R.attr.elevationOverlayEnabled;
    public static int elevationOverlayBaseColor = R.attr.elevationOverlayColor;
    public static int elevationOverlayColor = R.attr.elevationOverlayAccentColor;
    public static int surfaceColor = R.attr.colorSurface;
}
