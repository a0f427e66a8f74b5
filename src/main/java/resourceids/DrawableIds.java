/*
 * Holds three public static int fields set to fixed values, which any code can read or reassign.
 */
package resourceids;

public abstract class DrawableIds {

    static public int drawableId1 = 2131165342;
    static public int drawableId2 = 2131165343;
    static public int drawableId3 = 2131165344;
}
