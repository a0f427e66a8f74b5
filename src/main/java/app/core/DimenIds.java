/*
 * Holds two literal dimension resource IDs and two taken from R.dimen, as static ints.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class DimenIds {
    public static int dimenA = 2131166017;
    public static int dimenB = 2131166021;
    public static int stopexploited_width = R.dimen.stopexploited_width;
    public static int cornerRadius = R.dimen.cornerRadius;
}
