/*
 * Six literal resource IDs plus three R references; despite the class name, itemCount,
 * itemCountWithSize and itemProgress point to plural string resources, not themes.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class ThemeIds {
    public static int themeA = 2131820544;
    public static int themeB = 2131820545;
    public static int themeC = 2131820546;
    public static int themeD = 2131820547;
    public static int themeE = 2131820548;
    public static int themeF = 2131820550;
    public static int itemCount = R.plurals.itemCount;
    public static int itemCountWithSize = R.plurals.itemCountWithSize;
    public static int itemProgress = R.plurals.itemProgress;
}
