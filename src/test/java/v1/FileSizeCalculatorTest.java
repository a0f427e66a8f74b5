package v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pin.model.DataItem;

/** The totals of the picked folders handed to the file migrator. */
@RunWith(RobolectricTestRunner.class)
public class FileSizeCalculatorTest {

    private static List<DataItem> folders(String... keys) {
        List<DataItem> items = new ArrayList<>();
        for (String key : keys) {
            DataItem item = new DataItem();
            item.setKey(key);
            item.setItemCount(key.length());
            item.setSizeBytes(key.length() * 1000L);
            items.add(item);
        }
        return items;
    }

    @Test
    public void foldersAreTotalledOnceEachIntoCountAndBytes() {
        List<DataItem> folders = folders("content://tree/a", "content://tree/bb", "content://tree/a", "");
        long[] count = new long[1];
        long[] bytes = new long[1];
        String[] locations = new FileSizeCalculator().calculate(folders, count, bytes);
        assertArrayEquals(new String[]{"content://tree/a", "content://tree/bb"}, locations);
        assertEquals(16 + 17, count[0]);
        assertEquals((16 + 17) * 1000L, bytes[0]);
        assertEquals(0, new FileSizeCalculator().calculate(null, count, bytes).length);
        assertEquals(0, count[0]);
        assertEquals(0, bytes[0]);
    }
}
