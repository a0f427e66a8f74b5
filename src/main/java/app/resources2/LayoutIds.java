/*
 * Three layout resource ids held as public static ints; they are not final, so callers can
 * reassign them.
 */
package app.resources2;

/**
 * Resource ids.
 */
public abstract class LayoutIds {
    public static int mainLayout = 0x7F04002C;

    public static int listLayout = 0x7F040242;

    public static int dialogLayout = 0x7F04031F;
}
