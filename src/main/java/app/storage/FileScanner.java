/*
 * Walks directory trees on external storage with an explicit stack instead of recursion, collects
 * non-empty regular files as transfer items, and opens streams back to those files. A shared
 * instance keeps the roots to scan: setRoots fills them, getFiles scans them and reports the file
 * count and byte total to analytics, and clearInstance empties the state. Each item id is the
 * URL-encoded absolute path, which openStream decodes to reopen the file. measureDirectory and
 * listStorageRoots are separate walks that never touch the stored roots.
 */
package app.storage;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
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

import app.io.BoundedInputStream;
import app.core.PermissionChecker;
import app.analytics.AnalyticsManager;
import app.logging.Logger;
import app.path.PathValidator;
import app.transfer.DataItem;

public class FileScanner {

    // recursive directory scanner
    private static FileScanner instance;
    private Map pathSizes;
    private List roots;

    public FileScanner() {
        this.pathSizes = new HashMap();
        this.roots = new ArrayList();
    }

    private void clearAll() {
        this.roots.clear();
        this.pathSizes.clear();
    }

    /**
     * Lazily creates the shared instance, checking again under the class lock after the unlocked
     * check.
     */
    public static FileScanner getInstance() {
        if (instance == null) {
            synchronized (FileScanner.class) {
                if (instance == null) {
                    instance = new FileScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Decodes the UTF-8 URL-encoded path and opens that file. A negative n returns the plain file
     * stream; otherwise the stream is wrapped in BoundedInputStream with n and bufferSize. Returns
     * null if decoding fails or the file cannot be opened, and only the open failure is logged.
     */
    public static InputStream openStream(final String encodedPath, final long n, final int bufferSize) {
        InputStream is = null;
        String decoded;
        File file;
        try {
            decoded = URLDecoder.decode(encodedPath, StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException ex) {
            return is;
        }
        file = new File(decoded);
        try {
            if (n < 0) {
                is = new FileInputStream(file);
            } else {
                final FileInputStream in = new FileInputStream(file);
                is = new BoundedInputStream(in, n, bufferSize);
            }
        } catch (final IOException ex2) {
            Logger.error("FileManager", "could not open an input stream");
        }
        return is;
    }

    public static String getMimeType() {
        return "application/octet-stream";
    }

    // collect regular files as data item
    private DataItem[] collectFiles() {
        // With no storage access or no roots set, nothing is scanned and an empty array is
        // returned.
        final PermissionChecker checker = new PermissionChecker();
        if (!checker.hasStorageAccess()) {
            return new DataItem[0];
        }
        if (this.roots.size() == 0) {
            return new DataItem[0];
        }
        final String baseStoragePath = String.valueOf(Environment.getExternalStorageDirectory());
        File dir;
        // All roots are pushed first. Each pop takes the most recently pushed entry, so the walk
        // is depth-first and needs no recursion.
        final Stack fileStack = new Stack();
        for (final File dir2 : (List<File>) this.roots) {
            fileStack.push(dir2);
        }
        String encodedPath;
        final List<DataItem> items = new ArrayList<DataItem>();
        final PathValidator validator = new PathValidator();
        long totalSize = 0L;
        while (fileStack.size() != 0) {
            dir = (File) fileStack.pop();
            if (dir.exists()) {
                // Hidden entries are skipped, so the contents of a hidden directory are never
                // visited.
                if (!dir.isHidden()) {
                    if (dir.isDirectory()) {
                        final File[] listFiles = dir.listFiles();
                        // listFiles returns null when a directory cannot be read, and such a
                        // directory is passed over.
                        if (listFiles == null) {
                            continue;
                        }
                        for (int length = listFiles.length, i = 0; i < length; ++i) {
                            fileStack.push(listFiles[i]);
                        }
                    } else {
                        if (dir.isFile()) {
                            final String absolutePath = dir.getAbsolutePath();
                            try {
                                // A file whose path cannot be encoded is skipped. The encoded form
                                // becomes the item id that openStream later decodes.
                                encodedPath = URLEncoder.encode(absolutePath, StandardCharsets.UTF_8.name());
                            } catch (final UnsupportedEncodingException unsupportedEncodingException) {
                                continue;
                            }
                            final long length2 = dir.length();
                            // Empty files are left out.
                            if (length2 >= 1L) {
                                // Strips the external storage prefix and assumes the file lies
                                // under it. With base /storage/emulated/0, the path
                                // /storage/emulated/0/Docs/a.txt becomes /Docs/a.txt, which must
                                // pass the validator and is then stored as the bucket.
                                final String substring = absolutePath.substring(baseStoragePath.length());
                                if (validator.isValidPath(substring)) {
                                    final DataItem dataItem = new DataItem();
                                    dataItem.setItemId(encodedPath);
                                    dataItem.setTimestamp(length2);
                                    dataItem.setItemSize(String.valueOf(length2));
                                    dataItem.setDataType(18);
                                    dataItem.setBucket(substring);
                                    items.add(dataItem);
                                    totalSize += length2;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Analytics are recorded only after the whole walk, with the number of kept items and the
        // sum of their lengths.
        AnalyticsManager.recordCategoryCount(AnalyticsManager.DataCategory.Files, items.size());
        AnalyticsManager.addCategoryTotal(AnalyticsManager.DataCategory.Files, totalSize);
        return items.toArray(new DataItem[items.size()]);
    }

    public static void clearInstance() {
        // Creates the shared instance if it does not exist yet, then empties its roots and stored
        // sizes.
        getInstance().clearAll();
    }

    /**
     * Counts every regular file under path, hidden ones included, and returns their total bytes;
     * when array is not null, slot 0 receives the file count. For example, a folder holding files
     * of 100 and 50 bytes returns 150 and sets array[0] to 2.
     */
    public long measureDirectory(final String path, final long[] array) {
        final Stack fileStack = new Stack();
        fileStack.push(new File(path));
        long totalBytes = 0L;
        long fileCount = 0L;
        while (fileStack.size() != 0) {
            final File dir = (File) fileStack.pop();
            if (dir.isDirectory()) {
                final File[] listFiles = dir.listFiles();
                if (listFiles == null) {
                    continue;
                }
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    fileStack.push(listFiles[i]);
                }
            } else if (dir.isFile()) {
                totalBytes += dir.length();
                ++fileCount;
            }
        }
        if (array != null) {
            array[0] = fileCount;
        }
        return totalBytes;
    }

    // list the immediate children of external storage, skipping the DCIM and Android folders
    public List listStorageRoots() {
        final String baseStoragePath = String.valueOf(Environment.getExternalStorageDirectory());
        final File baseDir = new File(baseStoragePath);
        final Set skipSet = new HashSet();
        // Both excluded folders are matched by exact absolute path.
        skipSet.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
        skipSet.add(baseStoragePath + "/Android");
        final Stack fileStack = new Stack();
        // Only the base directory is ever pushed and no children are pushed, so the loop runs
        // once. The result is one level deep: every visible, non-excluded child, whether file or
        // folder.
        fileStack.push(baseDir);
        final List<File> roots = new ArrayList<File>();
        while (fileStack.size() != 0) {
            final File dir = (File) fileStack.pop();
            if (dir.exists()) {
                if (!dir.isHidden()) {
                    if (!skipSet.contains(dir.getAbsolutePath())) {
                        if (dir.isDirectory()) {
                            final File[] listFiles = dir.listFiles();
                            if (listFiles == null) {
                                continue;
                            }
                            for (final File child : listFiles) {
                                if (!child.isHidden() && !skipSet.contains(child.getAbsolutePath())) {
                                    roots.add(child);
                                }
                            }
                        }
                    }
                }
            }
        }
        return roots;
    }

    public DataItem[] getFiles() {
        try {
            // An UnsupportedOperationException raised during the scan becomes an empty result.
            return this.collectFiles();
        } catch (final UnsupportedOperationException ex) {
            return new DataItem[0];
        }
    }

    // explicitly set the paths to be scanned
    public void setRoots(final String[] array) {
        // A null array leaves the current roots as they are. Otherwise the list is replaced rather
        // than appended to, and duplicate paths stay in it, so their files would be collected
        // twice.
        if (array == null) {
            return;
        }
        this.roots = new ArrayList();
        for (final String s : array) {
            this.roots.add(new File(s));
        }
    }
}
