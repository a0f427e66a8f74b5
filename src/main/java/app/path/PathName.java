/*
 * Gives the last segment of a slash-separated path, so "a/b.txt" gives "b.txt"; null and all-slash
 * paths give an empty string.
 */
package app.path;

public class PathName {
    private String path;

    public PathName(String path) {
        this.path = path;
    }

    public String lastSegment() {
        if (path == null) return "";
        String[] first = path.split("/");
        if (first == null || first.length == 0) return "";
        String[] segments = first;
        String last = segments[segments.length - 1];
        return last;
    }
}
