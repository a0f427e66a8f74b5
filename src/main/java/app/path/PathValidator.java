/*
 * Accepts a path of at least two segments after dropping one leading slash, and rejects any empty,
 * ".", ".." or "~" segment.
 */
package app.path;

public class PathValidator {
    public PathValidator() {
    }

    public boolean isValidPath(String path) {
        if (path == null) return false;
        if (path.length() == 0) return false;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // split drops trailing empty strings, so "a/b/" passes while "a//b" fails.
        String[] segments = path.split("/");
        if (segments.length < 2)
            return false;
        for (String segment : segments) {
            if (segment.length() == 0)
                return false;
            if (segment.equals("."))
                return false;
            if (segment.equals(".."))
                return false;
            if (segment.equals("~"))
                return false;
        }
        return true;
    }
}
