/*
 * Fixed integer resource ids for the content, empty and list views.
 */
package app.resources.ids;

public abstract class ViewIds {
    public static int contentViewId = 2131362009;
    public static int emptyViewId = 2131362326;
    public static int listViewId = 2131362241;
}
