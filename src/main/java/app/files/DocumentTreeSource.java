/*
 * Walks one or more Storage Access Framework document trees depth-first and returns their files in
 * batches sized by a byte limit. init dedupes the root URIs and pushes them on the pending stack.
 * nextBatch pops a directory and queries its children into the shared cursor and treeUri fields.
 * readCursorBatch drains that cursor, pushing subdirectories back on the stack and returning file
 * entries, and an unfinished cursor is kept so the next nextBatch resumes it before popping
 * another directory. countFiles and countTree do a separate full walk from a copy of the stack to
 * total files and bytes without consuming it.
 */
package app.files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import content.ContentResolverWrapper;
import app.documentfile.DocumentFile;
import app.logging.Logger;

public class DocumentTreeSource implements FileSource {
  /**
   * Directories still to list, as FileEntry objects holding a URI; popped last-in first-out, so
   * the most recently found directory is listed next.
   */
  private Stack pending;
  /**
   * Open child listing of the current directory, or null when no directory is in progress; kept
   * across nextBatch calls so a batch cut short by the limit resumes at the right row.
   */
  private Cursor cursor;
  /**
   * URI of the directory the cursor lists, used as the base when building document and child URIs
   * for its rows; cleared together with cursor.
   */
  private Uri treeUri;
  /**
   * Byte budget per batch: 0 means one file per batch, and a positive value fills a batch until
   * the running total reaches it.
   */
  private long limit;

  private final String directoryMime = Document.MIME_TYPE_DIR;

  /**
   * Reads rows from the current cursor position onward and returns one batch of files, or null
   * when no row was left, in which case the cursor is closed and both fields cleared. Needs cursor
   * and treeUri set for the same directory. An empty array can come back only after the cursor has
   * been exhausted and closed, because every early break leaves at least one file in the list.
   */
  private FileEntry[] readCursorBatch() {
    if (!cursor.moveToNext()) {
      cursor.close();

      cursor = null;
      treeUri = null;

      return null;
    }
    
    // Column indices are looked up on each call because each directory gets its own cursor; the
    // first row is already current after the moveToNext above, hence the do-while.
    int documentId = cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
    int name = cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
    int size = cursor.getColumnIndex(Document.COLUMN_SIZE);
    int mimeType = cursor.getColumnIndex(Document.COLUMN_MIME_TYPE);

    List list = new ArrayList();
    long byteCount = 0;

    do {
      long fileBytes = cursor.getLong(size);
      String nextDocumentId = cursor.getString(documentId);
      String nextMimeType = cursor.getString(mimeType);
      String nextName = cursor.getString(name);

      // Rows without an id or name, and dot-prefixed names, are skipped before the directory test,
      // so hidden subtrees are never descended; continue jumps to the moveToNext condition.
      if (nextDocumentId == null || nextName == null || nextName.startsWith(".")) {
        continue;
      } else if (nextMimeType != null && nextMimeType.equals(directoryMime)) {
        // Subdirectories are not read now but pushed as child-listing URIs for a later nextBatch
        // to query.
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, nextDocumentId);
        FileEntry next = new FileEntry(uri.toString());

        pending.push(next);
      } else {
        // The size is added before the limit test, so the test asks whether taking this file would
        // reach the budget.
        byteCount += fileBytes;

        // The first file always goes in, even when it is larger than the limit. Example with limit
        // 100 and files of 60 and 50: 60 is added, then the total of 110 reaches 100 with one
        // entry listed, so the batch holds only the 60 file.
        if (limit > 0 && list.size() > 0 && byteCount >= limit) {
          // Step back so this entry is read again by the next batch
          cursor.moveToPrevious();
          break;
        }

        Uri nextUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, nextDocumentId);

        FileEntry next = new FileEntry(nextUri.toString(), fileBytes);

        list.add(next);

        // With a limit of 0 each batch holds one file, and the cursor stays on that row for the
        // next call.
        if (limit == 0) break;
      }
    } while (cursor.moveToNext());

    // Only a cursor that ran past its last row is closed; after a break it stays open for the next
    // nextBatch.
    if (cursor.isAfterLast()) {
      cursor.close();

      cursor = null;
      treeUri = null;
    }

    return (FileEntry[]) list.toArray(new FileEntry[0]);
  }

  @Override
  public void init(Context context, String[] paths) {
    // Nested roots are dropped first so no directory is walked twice.
    String[] dedupedPaths = dedupePaths(paths);

    pending = new Stack();

    for (String path : dedupedPaths) {
      FileEntry entry = new FileEntry(path);
      pending.push(entry);
    }
  }

  @Override
  public InputStream openStream(Context context, String filename) {
    // Parses the name back into the document URI built by readCursorBatch and opens it through the
    // ContentResolver; each caught failure returns null instead of throwing, and the caller must
    // close a returned stream.
    ContentResolver resolver = context.getContentResolver();
    InputStream stream = null;
    Uri uri = Uri.parse(filename);

    try {
      stream = resolver.openInputStream(uri);
    } catch (FileNotFoundException e) {
      return null;
    } catch (IllegalArgumentException | IllegalStateException e) {
      new StringBuilder()
        .append("could not get an input stream due to an unknown system error. ")
        .append("filename=")
        .append(filename);

      return null;
    } catch (SecurityException e) {
      // Only the permission failure is written to the log.
      Logger.e("m2ios", "could not open a file stream. error=" + e.toString());
      return null;
    }

    return stream;
  }

  @Override
  public void setLimit(long size) {
    limit = size;
  }

  @Override
  public FileEntry[] nextBatch(Context context) {
    // Without a Context nothing can be queried, so null is returned and the walk state is left as
    // it was.
    if (context == null) return null;

    ContentResolver resolver = context.getContentResolver();

    ContentResolverWrapper wrapper = new ContentResolverWrapper(resolver);

    // Resume a directory whose listing was cut short by the limit before popping a new one; a null
    // or empty result means that cursor is now closed.
    if (cursor != null) {
      FileEntry[] result = readCursorBatch();

      if (result != null && result.length > 0) {
        return result;
      }
    }

    String[] projection = new String[]{
      Document.COLUMN_DOCUMENT_ID,
      Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_SIZE,
      Document.COLUMN_MIME_TYPE
    };

    // Pops directories until one yields files; a directory that fails, or holds only
    // subdirectories or skipped rows, falls through to the next pop, so null at the end means the
    // whole walk is done.
    while (pending.size() != 0) {
      FileEntry fileEntry = (FileEntry) pending.pop();
      String currentFilename = fileEntry.getUri();
      Uri fileUri = null;
      Uri queryUri = null;
      Cursor queryCursor = null;
      String logMessage;

      if (currentFilename == null) {
        logMessage = "did receive an invalid file uri.";
        Logger.e("file", logMessage);
        continue;
      }

      fileUri = Uri.parse(currentFilename);
      // The same code serves both the tree roots from init and the child-listing URIs pushed by
      // readCursorBatch, reading the document id from the URI in both cases.
      String documentId = DocumentsContract.getDocumentId(fileUri);

      queryUri = DocumentsContract.buildChildDocumentsUriUsingTree(fileUri, documentId);

      if (queryUri != null) {
        try {
          // A query that throws or returns no cursor drops this directory and everything under it.
          queryCursor = wrapper.query(queryUri, projection, null, null, null);
        } catch (IllegalArgumentException | SecurityException e) {
          logMessage = new StringBuilder()
            .append("could not query file contents and will drop a directory. ")
            .append("uri=")
            .append(queryUri)
            .append(", ")
            .append("error=")
            .append(e.toString())
            .toString();

          Logger.e("file", logMessage);
        }

        if (queryCursor == null) continue;
      } else {
        logMessage = new StringBuilder()
          .append("could not build a document uri. ")
          .append("file=")
          .append(fileUri)
          .append(", ")
          .append("id=")
          .append(documentId)
          .toString();

        Logger.e("file", logMessage);

        continue;
      }

      // Both fields must point at the same directory before readCursorBatch runs, since it builds
      // child URIs from treeUri.
      cursor = queryCursor;
      treeUri = fileUri;

      FileEntry[] result = readCursorBatch();

      if (result != null && result.length > 0) {
        return result;
      }
    }

    return null;
  }

  @Override
  public String toRelativePath(String path) {
    // Takes the text after the second ':' in the URI path and gives it a leading '/'. Example: a
    // path of /tree/primary:DCIM/document/primary:DCIM/a.jpg splits into /tree/primary,
    // DCIM/document/primary and DCIM/a.jpg, giving /DCIM/a.jpg; fewer than three pieces gives
    // null.
    Uri uri = Uri.parse(path);
    String[] segments = uri.getPath().split(":");
    String relativePath;

    if (segments != null && segments.length >= 3) {
      relativePath = segments[2];

      if (!relativePath.startsWith("/")) {
        relativePath = "/" + relativePath;
      }

      return relativePath;
    } else {
      return null;
    }
  }

  @Override
  public long countFiles(Context context, long[] outLimits) {
    // Walks a copy so the pending stack that nextBatch consumes is left intact; entries are
    // iterated bottom to top and each root is totalled by countTree.
    Stack stackClone = (Stack) pending.clone();
    long fileCount = 0;

    for (FileEntry entry : (Stack<FileEntry>) stackClone) {
      Uri uri = Uri.parse(entry.getUri());
      DocumentFile file = DocumentFile.fromTreeUri(context, uri);

      long fileSize = countTree(context, file, outLimits);

      fileCount += fileSize;
    }

    return fileCount;
  }

  public long countTree(Context context, DocumentFile tree, long[] outLimits) {
    // Counts files under one tree with its own stack of child-listing URIs, leaving the batch walk
    // state alone. Bytes are added to outLimits[0] rather than written over it, so totals from
    // several roots accumulate.
    if (context == null) return 0;

    ContentResolver resolver = context.getContentResolver();

    if (resolver == null) return 0;

    String[] projection = new String[]{
      Document.COLUMN_DOCUMENT_ID,
      Document.COLUMN_SIZE,
      Document.COLUMN_MIME_TYPE,
      Document.COLUMN_DISPLAY_NAME
    };

    Uri treeUri = tree.getUri();
    String documentId = DocumentsContract.getDocumentId(treeUri);
    Uri fullUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);

    Stack pending = new Stack();
    pending.add(fullUri);

    long fileCount = 0;
    long byteCount = 0;

    while (pending.size() != 0) {
      Uri currentUri = (Uri) pending.pop();
      Cursor cursor = null;
      String currentLog;

      try {
        cursor = resolver.query(currentUri, projection, null, null, null);
      } catch (SecurityException e) {
        currentLog = new StringBuilder()
          .append("could not receive a cursor. ")
          .append("error=")
          .append(e.toString())
          .toString();

        Logger.e("file", currentLog);
        continue;
      }

      if (cursor == null) continue;
      // moveToFirst both positions the cursor on the first row and detects an empty listing, whose
      // cursor is closed before moving on.
      if (!cursor.moveToFirst()) {
        cursor.close();
        continue;
      }

      int documentIdCol = cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
      int sizeCol = cursor.getColumnIndex(Document.COLUMN_SIZE);
      int mimeTypeCol = cursor.getColumnIndex(Document.COLUMN_MIME_TYPE);
      int nameCol = cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME);

      while (true) {
        long fileBytes = cursor.getLong(sizeCol);
        String nextDocumentId = cursor.getString(documentIdCol);
        String nextMimeType = cursor.getString(mimeTypeCol);
        String nextName = cursor.getString(nameCol);

        // Directories are descended whatever their name; only files are filtered, and zero-byte or
        // dot-named files are left out of both totals.
        if (nextMimeType != null && nextMimeType.equals(directoryMime)) {
          Uri nextUri = DocumentsContract.buildChildDocumentsUriUsingTree(currentUri, nextDocumentId);

          pending.add(nextUri);
        } else if (fileBytes != 0 && !nextName.startsWith(".")) {
          byteCount += fileBytes;
          fileCount++;
        }

        if (!cursor.moveToNext()) {
          break;
        }
      }

      cursor.close();
    }

    if (outLimits != null) {
      outLimits[0] += byteCount;
    }

    return fileCount;
  }

  // Drops every path that lies inside another of the given paths
  public String[] dedupePaths(String[] paths) {
    // Groups paths by the text after the last ':' in their URI path, then drops each group whose
    // key has another key as a leading run of its '/' segments. Example: with keys DCIM and
    // DCIM/Camera/Sub, the first segment DCIM is already a key, so the DCIM/Camera/Sub group goes.
    // Null paths are skipped and exact duplicates kept once.
    if (paths == null || paths.length == 0) return new String[0];

    Map nodes = new HashMap();

    for (String path : paths) {
      if (path == null) continue;

      Uri uri = Uri.parse(path);
      String[] pathSegments = uri.getPath().split(":");
      String name = pathSegments[pathSegments.length - 1];

      // Keyed by the text after the last ':', so paths sharing that tail are kept together under
      // one key.
      List sameName = (List) nodes.get(name);

      if (sameName == null) {
        sameName = new ArrayList();
        nodes.put(name, sameName);
      }

      if (!sameName.contains(path)) sameName.add(path);
    }

    List subcandidates = new ArrayList();

    for (Object key : nodes.keySet()) {
      Uri uri = Uri.parse((String) key);
      List segments = uri.getPathSegments();

      // A key that yields no path segments is removed.
      if (segments == null || segments.size() == 0) {
        subcandidates.add(key);
        continue;
      }

      uri = Uri.parse((String) segments.get(0));

      String path = uri.getPath();

      if (!key.equals(path) && nodes.containsKey(path)) {
        subcandidates.add(key);
        continue;
      }

      boolean match = false;

      // Only proper prefixes are tried: the loop stops before the last segment, since the full
      // path is the key itself.
      for (int i = 1; i < segments.size() - 1; i++) {
        uri = Uri.withAppendedPath(uri, (String) segments.get(i));
        path = uri.getPath();

        if (!key.equals(path) && nodes.containsKey(path)) {
          match = true;
          break;
        }
      }

      if (match) {
        subcandidates.add(key);
        continue;
      }
    }

    // Removal waits until the keySet loop is done, as removing keys during that iteration would
    // throw ConcurrentModificationException; a removed key takes all its paths with it.
    for (Object key : subcandidates) {
      nodes.remove(key);
    }

    List result = new ArrayList();

    // Result order follows HashMap iteration, not the input order.
    for (Object group : nodes.values()) {
      result.addAll((List) group);
    }

    return (String[]) result.toArray(new String[result.size()]);
  }
}
