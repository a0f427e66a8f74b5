/*
 * Exposes color resource IDs as static ints; the first four are fixed integer literals, and the
 * rest come from R.color and so follow the generated IDs.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class ColorIds {
    public static int colorA = 2131099677;
    public static int colorB = 2131099678;
    public static int colorC = 2131099760;
    public static int colorD = 2131100432;
    public static int toolbarBackground = R.color.toolbarBackground;
    public static int addFilesText = R.color.addFilesText;
    public static int categoryText = R.color.categoryText;
    public static int disabledBackground = R.color.disabledBackground;
}
