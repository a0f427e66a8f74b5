/*
 * Fronts a FileSource and also gathers folder and size statistics from the batches it lists. init
 * picks the document-tree source on SDK 29 and later and the plain file source before that, so it
 * must run before any other call. While enabled, listFiles records a count per folder and each
 * file size in pending buffers, and flush moves the folder counts into filesPerFolder and the
 * sizes into the size histogram. The count and depth histograms are built from filesPerFolder
 * only, so they reflect files listed up to the last flush.
 */
package app.files;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.analytics.Histogram;
import app.logging.Logger;
import util.MapMerger;

public class FileStatsCollector {
  FileSource source;

  /**
   * Sizes waiting for flush, narrowed to int when recorded.
   */
  private final ArrayList sizes = new ArrayList();
  private final Histogram histogram;
  /**
   * Per-folder totals over all flushes; folderCounts holds only the counts since the last flush.
   */
  private final Map filesPerFolder = new HashMap();
  private final Map folderCounts = new HashMap();
  private final boolean enabled;

  public FileStatsCollector(boolean enabled) {
    this.enabled = enabled;

    histogram = createHistogram();
  }

  private Histogram createHistogram() {
    // A failure is logged and leaves the histogram null; flush then skips adding sizes but still
    // clears them.
    try {
      return Histogram.create(Histogram.HistogramMetric.FilesSizeDistribution);
    } catch (Exception e) {
      Logger.e("m2ios", "Failed to create file size distribution histogram: " + e);
      return null;
    }
  }

  private void countFolder(String folder) {
    Integer currentValue = (Integer) folderCounts.get(folder);

    if (currentValue == null) currentValue = 0;

    folderCounts.put(folder, currentValue + 1);
  }

  private static Integer sum(Integer a, Integer b) {
    return a + b;
  }

  public void flush() {
    if (!enabled) return;

    // Counts for a folder already in filesPerFolder are combined with sum.
    MapMerger.merge(filesPerFolder, folderCounts, (a, b) -> sum((Integer) a, (Integer) b));

    folderCounts.clear();

    if (histogram != null) {
      for (Integer size : (ArrayList<Integer>) sizes) {
        histogram.add(size);
      }
    }

    sizes.clear();
  }

  public long countFiles(Context context, long[] outLimits) {
    return source.countFiles(context, outLimits);
  }

  public Histogram getFilesCountHistogram() throws Exception {
    Histogram histogram = Histogram.create(Histogram.HistogramMetric.FilesCountPerFolder);

    for (Integer count : (Collection<Integer>) filesPerFolder.values()) {
      histogram.add(count);
    }

    return histogram;
  }

  public Histogram getFolderDepthHistogram() throws Exception {
    Histogram histogram = Histogram.create(Histogram.HistogramMetric.FilesFolderDepth);

    // Example: a folder of /DCIM/Camera has two slashes, so it is added at depth 2.
    for (String folder : (Set<String>) filesPerFolder.keySet()) {
      // Calculate how deep the folder is by counting slash symbols in "folder"
      int slashCount = 0;

      for (int i = 0; i < folder.length(); i++) {
        if (folder.charAt(i) == '/') {
          slashCount++;
        }
      }

      histogram.add(slashCount);
    }

    return histogram;
  }

  public InputStream openStream(Context context, String filename) {
    return source.openStream(context, filename);
  }

  public FileEntry[] listFiles(Context context) {
    FileEntry[] files = source.nextBatch(context);

    if (!enabled || files == null) return files;

    for (FileEntry entry : files) {
      // Folder and size are recorded only for entries whose relative path can be worked out.
      String filename = toRelativePath(entry.getPath());

      if (filename == null) continue;

      // Assume the filename is like ".../foo/bar.jpg"
      String folder = filename.substring(0, filename.lastIndexOf('/')); // ".../foo"

      countFolder(folder);
      sizes.add((int) entry.getSize());
    }

    return files;
  }

  public String toRelativePath(String path) {
    return source.toRelativePath(path);
  }

  public Histogram getSizeHistogram() {
    return histogram;
  }

  public void init(Context context, String[] paths) {
    source = (Build.VERSION.SDK_INT >= 29)
      ? new DocumentTreeSource()
      : new FileSystemSource();

    source.init(context, paths);
  }

  public void setLimit(long size) {
    source.setLimit(size);
  }
}
