/*
 * Attribute id arrays, with int fields that give element positions inside two of them.
 */
package app.resources.ids;

public abstract class StyleableAttrs {
    /**
     * Left unassigned, so 0. The index fields map nameIdTagAttrs as name 0, id 1, tag 2, and
     * nameTagAttrs as name 0, tag 1.
     */
    public static int nameIdTagNameIndex;
    public static int nameIdTagIdIndex = 1;
    public static int nameIdTagTagIndex = 2;
    public static int nameTagNameIndex;
    public static int nameTagTagIndex = 1;

    /**
     * No index fields are given for the arrays from here on.
     */
    public static int[] colorItemAttrs = {16843173, 16843551, 16844359, 2130968620, 2130969154};
    public static int[] customAttrs = {2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065};
    public static int[] fontAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969057, 2130969066, 2130969067, 2130969068, 2130969701};
    public static int[] nameIdTagAttrs = {16842755, 16842960, 16842961};
    public static int[] nameTagAttrs = {16842755, 16842961};
    public static int[] gradientAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] colorOffsetAttrs = {16843173, 16844052};

}
