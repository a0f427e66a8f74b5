package app.files;

/**
 * One entry a file source lists: a file path or document URI, with its size in bytes. An entry
 * made from the location alone (a folder still to be listed) has size -1.
 */
public class FileEntry {
    private final String path;

    private final long size;

    public FileEntry(String path) {
        this(path, -1);
    }

    public FileEntry(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * The same location, named as the URI string the document sources parse.
     */
    public String getUri() {
        return this.path;
    }

    public long getSize() {
        return this.size;
    }
}
