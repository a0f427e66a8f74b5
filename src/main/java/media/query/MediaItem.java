/*
 * Holds one media row as the readers build it: id, uri (a content uri or a file path), size in
 * bytes, file name, mime type, bucket and relative path, with no setters.
 */
package media.query;

public class MediaItem {
    private String bucket;
    private String displayName;
    private String id;
    private String mimeType;
    private String path;
    private long size;
    private String uri;

    public MediaItem(String id, String uri, long size, String displayName, String mimeType, String bucket, String path) {
        this.id = id;
        this.uri = uri;
        this.size = size;
        this.displayName = displayName;
        this.mimeType = mimeType;
        // bucket is null for legacy items; path can be null from either reader when storage prefix
        // or columns are missing.
        this.bucket = bucket;
        this.path = path;
    }

    public String getBucket() {
        return this.bucket;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getId() {
        return this.id;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getPath() {
        return this.path;
    }

    public long getSize() {
        return this.size;
    }

    public String getUri() {
        return this.uri;
    }
}
