/*
 * Keeps a process-wide registry of document files keyed by URI string, lets callers pick some of
 * them as roots, and expands those roots into a flat list of file items. add fills the registry,
 * setRoots chooses roots from it, getFiles walks them, and openStream reopens an item by its id.
 * clearInstance empties both the registry and the selection. Item ids are URL-encoded URIs, which
 * openStream decodes before opening.
 */
package app.storage;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import app.analytics.AnalyticsManager;
import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.documentfile.DocumentFile;
import app.io.BoundedInputStream;
import app.logging.Logger;
import app.path.PathValidator;
import app.transfer.DataItem;

public class ScopedFileStore {
    private static ScopedFileStore instance;
    /**
     * Maps URI strings to registered files. Only setRoots reads it, and only add and clearEntries
     * change it.
     */
    private Map entries = new HashMap();
    private List selected = new ArrayList();

    private void clearEntries() {
        this.selected.clear();
        this.entries.clear();
    }

    public static ScopedFileStore getInstance() {
        if (instance == null) {
            synchronized (ScopedFileStore.class) {
                if (instance == null) {
                    instance = new ScopedFileStore();
                }
            }
        }
        return instance;
    }

    /**
     * Walks the selected roots depth first with an explicit stack, so deep trees do not grow the
     * call stack. Items are deduplicated by encoded URI. Only readable entries with a positive
     * length and a valid bucket become items.
     */
    private DataItem[] buildFileList() {
        if (!new PermissionChecker().hasStorageAccess() || this.selected.size() == 0) {
            return new DataItem[0];
        }
        Stack stack = new Stack();
        Set seenIds = new HashSet();
        List items = new ArrayList();
        for (DocumentFile entry : (List<DocumentFile>) this.selected) {
            stack.push(entry);
        }
        long total = 0;
        PathValidator pathValidator = new PathValidator();
        while (stack.size() != 0) {
            DocumentFile current = (DocumentFile) stack.pop();
            if (current.canRead()) {
                Uri uri = current.getUri();
                String itemId = null;
                try {
                    // The id is the whole URI, URL-encoded as UTF-8; openStream decodes it back.
                    itemId = URLEncoder.encode(uri.toString(), StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                }
                if (itemId != null && !seenIds.contains(itemId)) {
                    seenIds.add(itemId);
                    long length = current.length();
                    if (length > 0) {
                        // The bucket is the third ':'-separated piece of the path. For example,
                        // "/tree/primary:DCIM/document/primary:DCIM/a.jpg" gives "DCIM/a.jpg". A
                        // path with fewer than two colons has no bucket and is skipped.
                        String[] pathParts = uri.getPath().split(":");
                        String bucket = pathParts.length > 2 ? pathParts[2] : null;
                        if (bucket != null && pathValidator.isValidPath(bucket)) {
                            DataItem file = new DataItem();
                            file.setItemId(itemId);
                            file.setItemSize(String.valueOf(length));
                            file.setDataType(18);
                            file.setBucket(bucket);
                            items.add(file);
                            total += length;
                        }
                    }
                }
            }
            // Children are pushed whether or not the directory itself was readable or already
            // seen, so duplicates are caught only by the id check.
            if (current.isDirectory()) {
                for (DocumentFile child : current.listFiles()) {
                    stack.push(child);
                }
            }
        }
        AnalyticsManager.DataCategory dataCategory = AnalyticsManager.DataCategory.Files;
        // The count and byte total reported to analytics cover only the items returned.
        AnalyticsManager.recordCategoryCount(dataCategory, items.size());
        AnalyticsManager.addCategoryTotal(dataCategory, total);
        return (DataItem[]) items.toArray(new DataItem[items.size()]);
    }

    public static void clearInstance() {
        getInstance().clearEntries();
    }

    /**
     * A null argument keeps the current selection. Otherwise the selection is replaced, and ids
     * not registered through add are dropped silently.
     */
    public void setRoots(String[] entriesToSelect) {
        if (entriesToSelect == null) {
            return;
        }
        this.selected = new ArrayList();
        for (String id : entriesToSelect) {
            DocumentFile entry = (DocumentFile) this.entries.get(id);
            if (entry != null) {
                this.selected.add(entry);
            }
        }
    }

    /**
     * The first file registered under a URI wins; a later add with the same key is ignored.
     */
    public void add(String uriStr, DocumentFile fileInfo) {
        if (contains(uriStr)) {
            return;
        }
        this.entries.put(uriStr, fileInfo);
    }

    public boolean contains(String uriStr) {
        return this.entries.containsKey(uriStr);
    }

    public InputStream openStream(String encodedUri, long size, int batchSize) {
        String strDecodedUri;
        try {
            strDecodedUri = URLDecoder.decode(encodedUri, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        ContentResolver contentResolver = AppContextHolder.getContext().getContentResolver();
        Uri uri = Uri.parse(strDecodedUri);
        try {
            // A negative size returns the raw stream; otherwise the stream is wrapped in
            // BoundedInputStream. A failure to open is logged and returns null.
            if (size < 0) {
                return contentResolver.openInputStream(uri);
            }
            return new BoundedInputStream(contentResolver.openInputStream(uri), size, batchSize);
        } catch (IOException ex) {
            Logger.e("ContentResolverFiles", "could not open an input stream");
            return null;
        }
    }

    public String getMimeType() {
        return "application/octet-stream";
    }

    public DataItem[] getFiles() {
        try {
            return buildFileList();
        } catch (UnsupportedOperationException e) {
            return new DataItem[0];
        }
    }
}
