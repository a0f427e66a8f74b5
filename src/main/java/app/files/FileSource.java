/*
 * Contract for a batched file walk: init with root paths, set a byte limit, then pull batches,
 * open, relativize and count files.
 */
package app.files;

import android.content.Context;

import java.io.InputStream;

public interface FileSource {
  void init(Context context, String[] paths);
  InputStream openStream(Context context, String filename);
  void setLimit(long size);
  FileEntry[] nextBatch(Context context);
  String toRelativePath(String path);
  long countFiles(Context context, long[] outLimits);
}
