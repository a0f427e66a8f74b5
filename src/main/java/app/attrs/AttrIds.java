/*
 * Groups attribute resource ids into public static arrays by purpose, plus one shared int. The
 * arrays are mutable, so a write to any element is seen by every reader.
 */
package app.attrs;

public abstract class AttrIds {
    public static int[] baseAttrs = {16843173, 16843551, 16844359, 2130968620, 2130969154};
    public static int[] colorAttrs = {2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065};
    public static int[] fontAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969057, 2130969066, 2130969067, 2130969068, 2130969701};
    public static int[] dimenAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] marginAttrs = {16843173, 16844052};
    public static int[] paddingAttrs = {16842948, 16842987, 16842993, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969164, 2130969442, 2130969495, 2130969501};
    public static int[] textAttrs = {16842948};
    /**
     * With no initializer, this static field starts at 0 until some caller assigns it.
     */
    public static int defaultValue;
}
