/*
 * Immutable record of one row from the files listing. It holds an id, a path, a size in bytes and
 * two flags, all set once by the constructor and only read afterwards through the getters.
 */
package app.migration;

public class FileEntry
{
    private String fileId;
    private String path;
    private long originalSize;
    private boolean required;
    private boolean includeInBackups;

    /**
     * Arguments are stored exactly as given, with no null or range checks.
     */
    public FileEntry(String id, String path, long size, boolean required, boolean inc)
    {
        this.fileId = id;
        this.path = path;
        this.originalSize = size;
        this.required = required;
        this.includeInBackups = inc;
    }

    public String getFileId()
    {
        return this.fileId;
    }

    public String getPath()
    {
        return this.path;
    }

    public long getOriginalSize()
    {
        return this.originalSize;
    }

    public boolean isIncludeInBackups()
    {
        return this.includeInBackups;
    }

    public boolean isRequired()
    {
        return this.required;
    }
}
