/*
 * Counts integer samples in fixed, contiguous ranges chosen per metric, and serializes the nonzero
 * ones to JSON for AnalyticsManager.submitHistogram. create picks a bucket table for the metric,
 * and the package-private constructor checks the table and turns each one- or two-value row into a
 * Bucket. add and setCount find the bucket holding a value and change its count. toJson names the
 * metric and writes each bucket's range as text, using PlainBucketFormatter for the three size
 * distributions and the grouped English numbers of LocaleBucketFormatter for the others.
 */
package app.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.logging.Logger;
import app.util.ValueFormatter;

public class Histogram {
    /**
     * Chooses both the JSON key and the formatter in toJson.
     */
    private final HistogramMetric metric;
    /**
     * Ascending, non-overlapping and gap-free, as the constructor enforces, so any value falls
     * into at most one bucket.
     */
    private final Bucket[] buckets;

    /**
     * Checks each row in order: it must hold 1 or 2 values, the previous row's last value must be
     * below this row's first, the gap must be exactly 1, and a pair needs lower < upper. Example:
     * {0},{1,2},{3,4} passes; {0,10},{12,20} fails as not contiguous; {0,10},{10,20} fails the
     * ascending check first.
     */
    Histogram(HistogramMetric metric, int[][] buckets) throws Exception {
        List<Bucket> edges = new ArrayList<>();
        int[] lastBucket = null;

        for (int[] bucket : buckets) {
            if (bucket.length == 0 || bucket.length > 2) {
                throw new Exception("Buckets must contain between 1 and 2 values.");
            }

            if (lastBucket != null) {
                // This runs before the contiguity check, which also keeps bucket[0] minus the last
                // value from overflowing when the previous row ends at Integer.MAX_VALUE.
                if (lastBucket[lastBucket.length - 1] >= bucket[0]) {
                    throw new Exception("Buckets must be provided in ascending order and cannot overlap.");
                }
                if (bucket[0] - lastBucket[lastBucket.length - 1] != 1) {
                    throw new Exception("Buckets must be contiguous.");
                }
            }

            if (bucket.length == 2) {
                int lower_value = bucket[0];
                int upper_value = bucket[1];
                if (lower_value >= upper_value) {
                    throw new Exception("Upper bucket value must be greater than lower bucket value.");
                }
                edges.add(new Bucket(lower_value, upper_value));
            } else {
                int value = bucket[0];
                // Lower and upper bounds are equal, so this bucket matches exactly one value.
                edges.add(new Bucket(value, value));
            }
            lastBucket = bucket;
        }

        this.metric = metric;
        this.buckets = edges.toArray(new Bucket[0]);
    }

    /**
     * Creates a histogram out of a metric type.
     *
     * @param metric the metric that this histogram will record.
     */
    public static Histogram create(HistogramMetric metric) throws Exception {
        // Every table's top bucket ends at Integer.MAX_VALUE, so only values below the first lower
        // bound fit nowhere: negatives, or also 0 for FilesCountPerFolder and FilesFolderDepth.
        switch (metric) {
            case MessagesCountPerThread:
                return new Histogram(metric, new int[][]{
                        {0, 10},
                        {11, 50},
                        {51, 100},
                        {101, 500},
                        {501, 1000},
                        {1001, 2500},
                        {2501, 5000},
                        {5001, 7500},
                        {7501, 10000},
                        {10001, 15000},
                        {15001, 20000},
                        {20001, 30000},
                        {30001, 40000},
                        {40001, 50000},
                        {50001, Integer.MAX_VALUE}
                });
            case MessagesParticipantsPerThread:
                return new Histogram(metric, new int[][]{
                        {0},
                        {1, 2},
                        {3, 4},
                        {5, 6},
                        {7, 8},
                        {9, 10},
                        {11, 15},
                        {16, 20},
                        {21, Integer.MAX_VALUE}
                });
            case PhotoLibraryAssetsPerAlbum:
                return new Histogram(metric, new int[][]{
                        {0, 50},
                        {51, 100},
                        {101, 500},
                        {501, 1000},
                        {1001, 2000},
                        {2001, 3000},
                        {3001, 4000},
                        {4001, 5000},
                        {5001, 7500},
                        {7501, 10000},
                        {10001, Integer.MAX_VALUE}
                });
            case PhotoSizeDistribution:
                // The first boundary is 512 * 1000 = 512000 while later ones use 1024, so the
                // second bucket covers 512001 to 1048576.
                return new Histogram(metric, new int[][]{
                        {0},
                        {1, 512 * 1000},
                        {512 * 1000 + 1, 1024 * 1024},
                        {1024 * 1024 + 1, 2048 * 1024},
                        {2048 * 1024 + 1, 3072 * 1024},
                        {3072 * 1024 + 1, 4096 * 1024},
                        {4096 * 1024 + 1, 5120 * 1024},
                        {5120 * 1024 + 1, 6144 * 1024},
                        {6144 * 1024 + 1, 7168 * 1024},
                        {7168 * 1024 + 1, 8192 * 1024},
                        {8192 * 1024 + 1, 9216 * 1024},
                        {9216 * 1024 + 1, 10240 * 1024},
                        {10240 * 1024 + 1, 15360 * 1024},
                        {15360 * 1024 + 1, 20480 * 1024},
                        {20480 * 1024 + 1, Integer.MAX_VALUE}
                });
            case VideoSizeDistribution:
                return new Histogram(metric, new int[][]{
                        {0},
                        {1, 512 * 1000},
                        {512 * 1000 + 1, 1024 * 1024},
                        {1024 * 1024 + 1, 5120 * 1024},
                        {5120 * 1024 + 1, 10240 * 1024},
                        {10240 * 1024 + 1, 20480 * 1024},
                        {20480 * 1024 + 1, 30720 * 1024},
                        {30720 * 1024 + 1, 40960 * 1024},
                        {40960 * 1024 + 1, 51200 * 1024},
                        {51200 * 1024 + 1, 76800 * 1024},
                        {76800 * 1024 + 1, 102400 * 1024},
                        {102400 * 1024 + 1, 256000 * 1024},
                        {256000 * 1024 + 1, 512000 * 1024},
                        {512000 * 1024 + 1, 1048576 * 1024},
                        {1048576 * 1024 + 1, Integer.MAX_VALUE}
                });
            case FilesSizeDistribution:
                // The largest finite bound, 1024 * 1024 * 1024 = 1073741824, still fits in an int,
                // leaving 1073741825 up to Integer.MAX_VALUE for the top bucket.
                return new Histogram(metric, new int[][]{
                        {0, 512 * 1000},
                        {512 * 1000 + 1, 1024 * 1024},
                        {1024 * 1024 + 1, 2048 * 1024},
                        {2048 * 1024 + 1, 3072 * 1024},
                        {3072 * 1024 + 1, 4096 * 1024},
                        {4096 * 1024 + 1, 5120 * 1024},
                        {5120 * 1024 + 1, 10240 * 1024},
                        {10240 * 1024 + 1, 20480 * 1024},
                        {20480 * 1024 + 1, 30720 * 1024},
                        {30720 * 1024 + 1, 40960 * 1024},
                        {40960 * 1024 + 1, 51200 * 1024},
                        {51200 * 1024 + 1, 102400 * 1024},
                        {102400 * 1024 + 1, 512000 * 1024},
                        {512000 * 1024 + 1, 1024 * 1024 * 1024},
                        {1024 * 1024 * 1024 + 1, Integer.MAX_VALUE}
                });
            case FilesCountPerFolder:
                // Starts at 1, so a value of 0 is logged as out of range rather than counted.
                return new Histogram(metric, new int[][]{
                        {1, 5},
                        {6, 10},
                        {11, 20},
                        {21, 30},
                        {31, 40},
                        {41, 50},
                        {51, 100},
                        {101, 200},
                        {201, 300},
                        {301, 400},
                        {401, 500},
                        {501, 1000},
                        {1001, 2000},
                        {2001, 3000},
                        {3001, 4000},
                        {4001, 5000},
                        {5001, 10000},
                        {10001, Integer.MAX_VALUE}
                });
            case FilesFolderDepth:
                return new Histogram(metric, new int[][]{
                        {1},
                        {2},
                        {3, 4},
                        {5, 6},
                        {7, 8},
                        {9, 10},
                        {11, 15},
                        {16, 20},
                        {21, 30},
                        {31, 40},
                        {41, 50},
                        {51, 100},
                        {101, Integer.MAX_VALUE}
                });
        }

        // Reached only by a HistogramMetric constant with no case above, because the switch has no
        // default.
        throw new Exception("Invalid histogram metric");
    }

    /**
     * Adds data to the histogram.
     *
     * @param value the value to be added to the bucket. Exceeding values will be ignored.
     */
    public void add(int value) {
        // Linear scan; with contiguous buckets the first match is the only match. For
        // MessagesCountPerThread, 75 misses {0,10} and {11,50} and increments {51,100}.
        for (int i = 0; i < buckets.length; ++i) {
            if (buckets[i].contains(value)) {
                buckets[i].increment();
                return;
            }
        }

        // Out-of-range values are dropped with a warning instead of an exception.
        Logger.warn("m2ios", String.format("Value (%d) is out of range and was not added to the histogram", value));
    }

    /**
     * Sets the count of a bucket.
     *
     * @param value a value inside the bucket whose count is set. Exceeding values will be ignored.
     * @param count the count to be set for that bucket.
     */
    public void setCount(int value, int count) {
        for (int i = 0; i < buckets.length; ++i) {
            if (buckets[i].contains(value)) {
                // Replaces the count rather than adding to it; a count of 0 makes toJson leave
                // this bucket out.
                buckets[i].count = count;
                return;
            }
        }

        Logger.warn("m2ios", String.format("Value (%d) is out of range and its count was not set on the histogram", value));
    }

    public String toJson() throws Exception {
        boolean isPlainFormat = false;
        String normalMetricName;

        switch (metric) {
            case MessagesCountPerThread:
                normalMetricName = "messages_count_per_thread";
                break;
            case MessagesParticipantsPerThread:
                normalMetricName = "messages_participants_per_thread";
                break;
            case PhotoLibraryAssetsPerAlbum:
                normalMetricName = "photo_library_assets_per_album";
                break;
            case PhotoSizeDistribution:
                normalMetricName = "photos_size_distribution";
                isPlainFormat = true;
                break;
            case VideoSizeDistribution:
                normalMetricName = "videos_size_distribution";
                isPlainFormat = true;
                break;
            case FilesSizeDistribution:
                normalMetricName = "files_size_distribution";
                isPlainFormat = true;
                break;
            case FilesCountPerFolder:
                normalMetricName = "files_count_per_folder";
                break;
            case FilesFolderDepth:
                normalMetricName = "files_folder_depth";
                break;
            default:
                throw new Exception("Invalid histogram metric");
        }

        // Builds {"events":[{metric_name:[{"value":range,"count":n},...]}]}, with one entry per
        // nonzero bucket in ascending order.
        final JSONObject jsonPayload = new JSONObject();
        final JSONArray jsonLines = new JSONArray();
        final JSONObject jsonNormalMetric = new JSONObject();
        final JSONArray jsonBucketLines = new JSONArray();

        jsonPayload.put("events", jsonLines);
        jsonLines.put(jsonNormalMetric);
        jsonNormalMetric.put(normalMetricName, jsonBucketLines);

        for (Bucket bucket : buckets) {
            if (bucket.getCount() != 0) {
                final JSONObject bucketLine = new JSONObject();
                // For MessagesCountPerThread, the bucket {1001, 2500} with 3 samples becomes
                // {"value":"1,001 - 2,500","count":3}.
                bucketLine.put("value", bucket.format(isPlainFormat ? new PlainBucketFormatter() : new LocaleBucketFormatter()));
                bucketLine.put("count", bucket.getCount());
                jsonBucketLines.put(bucketLine);
            }
        }

        // null means nothing was recorded; submitHistogram skips sending in that case.
        if (jsonBucketLines.length() == 0) {
            return null;
        }
        return jsonPayload.toString();
    }

    public enum HistogramMetric {
        MessagesCountPerThread,
        MessagesParticipantsPerThread,
        PhotoLibraryAssetsPerAlbum,
        PhotoSizeDistribution,
        VideoSizeDistribution,
        FilesSizeDistribution,
        FilesCountPerFolder,
        FilesFolderDepth,
    }

    interface BucketFormatter {
        String format(Bucket bucket);
    }

    /**
     * Both bounds are inclusive. The count starts at 0 and changes through increment or setCount's
     * direct write.
     */
    static class Bucket {
        private final int lower;
        private final int upper;
        private int count;

        public Bucket(int lower, int upper) {
            this.lower = lower;
            this.upper = upper;
        }

        public boolean contains(int value) {
            return lower <= value && value <= upper;
        }

        public int getCount() {
            return count;
        }

        public String format(BucketFormatter formatter) {
            return formatter.format(this);
        }

        public int getLower() {
            return lower;
        }

        public int getUpper() {
            return upper;
        }

        public void increment() {
            ++count;
        }
    }

    /**
     * Handles the same four cases as LocaleBucketFormatter, but renders the numbers with
     * ValueFormatter.
     */
    static class PlainBucketFormatter implements BucketFormatter {
        @Override
        public String format(Bucket bucket) {
            ValueFormatter formatter = new ValueFormatter();
            int lower = bucket.getLower();
            int upper = bucket.getUpper();

            // Integer.MIN_VALUE marks an open lower end and Integer.MAX_VALUE an open upper end.
            // The tables in create use only the upper one, so a top bucket prints as ">= "
            // followed by its formatted lower bound.
            if (lower == Integer.MIN_VALUE) {
                return String.format("<= %s", formatter.format(upper));
            } else if (upper == Integer.MAX_VALUE) {
                return String.format(">= %s", formatter.format(lower));
            } else if (lower == upper) {
                return String.format("%s", formatter.format(lower));
            } else {
                return String.format("%s - %s", formatter.format(lower), formatter.format(upper));
            }
        }
    }

    static class LocaleBucketFormatter implements BucketFormatter {
        @Override
        public String format(Bucket bucket) {
            int lower = bucket.getLower();
            int upper = bucket.getUpper();
            // Locale.ENGLISH fixes comma grouping whatever the device locale: {50001, MAX} gives
            // ">= 50,001", and {0} gives "0".
            if (lower == Integer.MIN_VALUE) {
                return String.format(Locale.ENGLISH, "<= %,d", upper);
            } else if (upper == Integer.MAX_VALUE) {
                return String.format(Locale.ENGLISH, ">= %,d", lower);
            } else if (lower == upper) {
                return String.format(Locale.ENGLISH, "%,d", lower);
            } else {
                return String.format(Locale.ENGLISH, "%,d - %,d", lower, upper);
            }
        }
    }
}
