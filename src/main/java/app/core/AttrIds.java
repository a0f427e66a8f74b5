/*
 * Holds four static int identifiers with consecutive values, assigned once when the class loads.
 */
package app.core;

public abstract class AttrIds {
	public static int attrIdFirst;
	public static int attrIdSecond;
	public static int attrIdThird;
	public static int attrIdFourth;

	static {
		attrIdFirst = 2130771996;
		attrIdSecond = 2130771997;
		attrIdThird = 2130771998;
		attrIdFourth = 2130771999;
	}
}
