/*
 * Holds one literal resource ID and is_land, a boolean resource ID.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class MiscIds {
    public static int miscA = 2131034115;
    public static int is_land = R.bool.is_land;
}
