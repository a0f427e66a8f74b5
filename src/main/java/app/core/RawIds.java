/*
 * Holds one literal ID and main, which refers to a menu resource.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class RawIds {
    public static int rawA = 2131689472;
    public static int main = R.menu.main;
}
