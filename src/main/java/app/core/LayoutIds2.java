/*
 * Holds one static int identifier, assigned when the class first loads.
 */
package app.core;

public abstract class LayoutIds2 {
	public static int layoutId;

	static {
		layoutId = 2130903040;
	}
}
