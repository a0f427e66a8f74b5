/*
 * Walks local directories depth-first with java.io.File and returns non-empty, non-hidden files in
 * batches bounded by a byte limit. pending holds files and directories still to visit, and a file
 * that would push a batch past the limit is kept in carryOver to start the next batch. countFiles
 * repeats the walk over a copy of the stack to total files and bytes.
 */
package app.files;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileSystemSource implements FileSource {
  private Stack pending;
  /**
   * File already taken off the stack but left out of the previous batch because it would have
   * exceeded the limit.
   */
  private FileEntry carryOver;
  private long limit;

  @Override
  public void init(Context context, String[] paths) {
    pending = new Stack();

    for (String path : paths) {
      File root = new File(path);
      pending.push(root);
    }
  }

  @Override
  public InputStream openStream(Context context, String filename) {
    File file = new File(filename);

    try {
      return new FileInputStream(file);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override
  public void setLimit(long size) {
    limit = size;
  }

  @Override
  public FileEntry[] nextBatch(Context context) {
    List resultList = new ArrayList();
    long bytes = 0;

    // The carried file opens the batch; with limit 0, or when it alone reaches the limit, it is
    // the whole batch.
    if (carryOver != null) {
      resultList.add(carryOver);

      bytes += carryOver.getSize();
      carryOver = null;

      if (bytes >= limit) {
        return (FileEntry[]) resultList.toArray(new FileEntry[0]);
      }
    }

    while (pending.size() != 0) {
      File file = (File) pending.pop();

      if (file.isDirectory()) {
        File[] children = file.listFiles();

        // A directory that cannot be listed yields null and is skipped.
        if (children == null) {
          continue;
        }

        for (File child : children) {
          pending.push(child);
        }
      } else if (file.isFile() && !file.isHidden()) {
        long fileSize = file.length();
        // Zero-byte files are skipped and never count toward the limit.
        if (fileSize < 1) continue;

        bytes += fileSize;
        String filename = file.getAbsolutePath();

        // The file that would exceed the limit is kept for the next batch
        if (limit > 0 && bytes > limit && resultList.size() > 0) {
          // Example with limit 100 and files of 60 and 50: after the 60 file the total becomes
          // 110, which exceeds 100 with one entry listed, so the 50 file is carried over.
          carryOver = new FileEntry(filename, fileSize);
          break;
        }

        resultList.add(new FileEntry(filename, fileSize));

        if (limit == 0) break;
      }
    }

    // Once nothing is pending or carried, an empty array comes back, not null.
    return (FileEntry[]) resultList.toArray(new FileEntry[resultList.size()]);
  }

  @Override
  public String toRelativePath(String path) {
    // Strips as many leading characters as the external storage path has; for a root of /sdcard,
    // /sdcard/DCIM/a.jpg gives /DCIM/a.jpg.
    return path.substring(String.valueOf(Environment.getExternalStorageDirectory()).length());
  }

  @Override
  public long countFiles(Context context, long[] outLimits) {
    Stack stackClone = (Stack) pending.clone();
    long fileBytes = 0;
    long fileCount = 0;

    while (true) {
      if (stackClone.size() == 0) {
        if (outLimits != null) {
          // outLimits[0] is written over with the byte total here, not added to.
          outLimits[0] = fileBytes;
        }

        return fileCount;
      }

      File file = (File) stackClone.pop();

      if (file.isDirectory()) {
        File[] children = file.listFiles();

        if (children == null) {
          continue;
        }

        for (File child : children) {
          stackClone.push(child);
        }

        continue;
      }

      long currentFileBytes = file.length();

      if (!file.isFile() || file.isHidden() || currentFileBytes < 1) {
        continue;
      }

      fileBytes += currentFileBytes;
      fileCount += 1;
    }
  }
}
