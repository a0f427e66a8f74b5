package v1;

import java.util.ArrayList;
import java.util.List;

import app.pin.model.DataItem;

/**
 * Totals the folders picked for the transfer.
 */
public class FileSizeCalculator {

    /**
     * Returns the folder locations (the items' keys) to send. outCount[0] receives the number of
     * files in them and outBytes[0] their bytes, as measured for the picker; the caller hands the
     * two on to the file migrator as its preset count and size.
     */
    public String[] calculate(List folders, long[] outCount, long[] outBytes) {
        List<String> locations = new ArrayList<String>();
        long count = 0;
        long bytes = 0;
        if (folders != null) {
            for (Object element : folders) {
                DataItem folder = (DataItem) element;
                String key = folder.getKey();
                if (key == null || key.isEmpty() || locations.contains(key))
                    continue;
                locations.add(key);
                count += folder.getItemCount();
                bytes += folder.getSizeBytes();
            }
        }
        if (outCount != null && outCount.length > 0)
            outCount[0] = count;
        if (outBytes != null && outBytes.length > 0)
            outBytes[0] = bytes;
        return locations.toArray(new String[0]);
    }
}
