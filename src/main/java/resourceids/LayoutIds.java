/*
 * Holds one public static int field set to a fixed value, which any code can read or reassign.
 */
package resourceids;

public abstract class LayoutIds {

    static public int layoutId = 2130969436;
}
