/*
 * View resource ids held as public static, non-final ints, in two families named by letter.
 */
package app.resources2;

/**
 * Resource ids.
 */
public abstract class ViewIds {
    /**
     * secondaryViewA to G take the seven values directly after primaryViewZ, so primary A through
     * secondary G form one unbroken run.
     */
    public static int secondaryViewA = 0x7F0A0029;
    public static int secondaryViewB = 0x7F0A002A;
    public static int secondaryViewC = 0x7F0A002B;
    public static int secondaryViewD = 0x7F0A002C;
    public static int secondaryViewE = 0x7F0A002D;
    public static int secondaryViewF = 0x7F0A002E;
    public static int secondaryViewG = 0x7F0A002F;

    /**
     * H to S are one apart, except that Q skips a value, so an id past P cannot be computed as an
     * offset from H.
     */
    public static int secondaryViewH = 0x7F0A01D8;
    public static int secondaryViewI = 0x7F0A01D9;
    public static int secondaryViewJ = 0x7F0A01DA;
    public static int secondaryViewK = 0x7F0A01DB;
    public static int secondaryViewL = 0x7F0A01DC;
    public static int secondaryViewM = 0x7F0A01DD;
    public static int secondaryViewN = 0x7F0A01DE;
    public static int secondaryViewO = 0x7F0A01DF;
    public static int secondaryViewP = 0x7F0A01E0;
    public static int secondaryViewQ = 0x7F0A01E2;
    public static int secondaryViewR = 0x7F0A01E3;
    public static int secondaryViewS = 0x7F0A01E4;

    /**
     * A to Z take twenty-six consecutive values.
     */
    public static int primaryViewA = 0x7F0A000F;
    public static int primaryViewB = 0x7F0A0010;
    public static int primaryViewC = 0x7F0A0011;
    public static int primaryViewD = 0x7F0A0012;
    public static int primaryViewE = 0x7F0A0013;
    public static int primaryViewF = 0x7F0A0014;
    public static int primaryViewG = 0x7F0A0015;
    public static int primaryViewH = 0x7F0A0016;
    public static int primaryViewI = 0x7F0A0017;
    public static int primaryViewJ = 0x7F0A0018;
    public static int primaryViewK = 0x7F0A0019;
    public static int primaryViewL = 0x7F0A001A;
    public static int primaryViewM = 0x7F0A001B;
    public static int primaryViewN = 0x7F0A001C;
    public static int primaryViewO = 0x7F0A001D;
    public static int primaryViewP = 0x7F0A001E;
    public static int primaryViewQ = 0x7F0A001F;
    public static int primaryViewR = 0x7F0A0020;
    public static int primaryViewS = 0x7F0A0021;
    public static int primaryViewT = 0x7F0A0022;
    public static int primaryViewU = 0x7F0A0023;
    public static int primaryViewV = 0x7F0A0024;
    public static int primaryViewW = 0x7F0A0025;
    public static int primaryViewX = 0x7F0A0026;
    public static int primaryViewY = 0x7F0A0027;
    public static int primaryViewZ = 0x7F0A0028;
}
