/*
 * Holds one audio record's id, content URI, title, extension, capture time, MIME type and size,
 * and opens the record's content through the ContentResolver on demand.
 */
package garvibex;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

import app.logging.Logger;

public class GarviBex {
    private long id;
    private Uri uri;
    private String title;
    private String extension;
    private long dateTaken;
    private String mimeType;
    private long size;

    public GarviBex(long id, Uri uri, String title, String extension, long dateTaken, String mimeType, long size) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.extension = extension;
        this.dateTaken = dateTaken;
        this.mimeType = mimeType;
        this.size = size;
    }

    public Date getDate() {
        // dateTaken is taken as milliseconds since the epoch, which is what Date expects.
        return new Date(this.dateTaken);
    }

    public String getFileName() {
        // Built from the numeric id rather than the title, so names are unique per record: id 42
        // with extension m4a gives 42.m4a.
        return this.id + "." + this.extension;
    }

    public String getIdString() {
        return String.valueOf(this.id);
    }

    /**
     * Returns null after logging when the content is not found; the caller owns the returned
     * stream and closes it.
     */
    public InputStream openInputStream(Context cxt) {
        ContentResolver resolver = cxt.getContentResolver();
        try {
            return resolver.openInputStream(this.uri);

        } catch (FileNotFoundException e) {
            Logger.error("voice_meno", "could not find a file. error=" + e);
            return null;
        }
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getTitle() {
        return this.title;
    }

    public long getSize() { return this.size; }
}
