package app.pin.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.StringIds;
import app.core.ViewIds;

/** The count and size line of a picker row, from the measured result. */
@RunWith(RobolectricTestRunner.class)
public class DataCategoryAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> slots = new ArrayList<>();

    private DataCategoryAdapter adapter(String... keys) {
        DataCategoryAdapter adapter = new DataCategoryAdapter(new CategoryListener() {
            public void onAddFilesClicked() { }
            public void onItemSelected(DataItem item) { }
            public void onItemPermissionNeeded(DataItem item) { }
            public void onWhatsAppClicked() { }
            public void onSelectionChanged(int slotCount) { slots.add(slotCount); }
        }, app);
        List<DataItem> items = new ArrayList<>();
        for (String key : keys) {
            DataItem item = new DataItem();
            item.setKey(key);
            item.setSized(true);
            items.add(item);
        }
        adapter.setItems(items, false);
        return adapter;
    }

    private String status(DataCategoryAdapter adapter, int position) {
        View row = adapter.getGroupView(position, false, null, new FrameLayout(app));
        TextView status = row.findViewById(ViewIds.status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    @Test
    public void statusShowsCountBelowOneMebibyteAndCountWithSizeFromIt() {
        DataCategoryAdapter adapter = adapter("messages", "cameraroll");
        adapter.markItemDone("messages");
        adapter.markItemDone("cameraroll");
        assertEquals(app.getString(StringIds.statusInProgress), status(adapter, 0));

        adapter.setItemResult("messages", 1024 * 1024 - 1, 40);
        adapter.setItemResult("cameraroll", 1024 * 1024, 2);
        assertEquals("40 items", status(adapter, 0));
        assertEquals("2 items, " + Formatter.formatFileSize(app, 1024 * 1024), status(adapter, 1));
        assertEquals(2, adapter.getSelectedSlots());
    }

    @Test
    public void emptyResultIsUnavailableAndDeselectsWhileSettingsShowNoSize() {
        DataCategoryAdapter adapter = adapter("calendar", "display", "bookmarks");
        adapter.markItemDone("calendar");
        adapter.markItemDone("display");
        adapter.setItemResult("calendar", 0, 0);
        adapter.setItemResult("display", 5 * 1024 * 1024, 3);
        adapter.setItemResult("bookmarks", 2 * 1024 * 1024, 9);

        assertEquals(app.getString(StringIds.statusUnavailable), status(adapter, 0));
        assertEquals("display is measured but shows no size", null, status(adapter, 1));
        assertEquals("unselected rows show only their title", null, status(adapter, 2));
        assertEquals(1, adapter.getSelectedSlots());
        assertEquals(Integer.valueOf(1), slots.get(slots.size() - 1));
        assertEquals("display", ((DataItem) adapter.getSelectedExistingItems().get(0)).getKey());
    }

    @Test
    public void resultForAnUnknownKeyChangesNothing() {
        DataCategoryAdapter adapter = adapter("contacts");
        adapter.markItemDone("contacts");
        adapter.setItemResult("content://elsewhere", 4096, 4);
        adapter.setItemResult(null, 4096, 4);
        assertEquals(app.getString(StringIds.statusInProgress), status(adapter, 0));
        assertEquals(1, adapter.getSelectedCount());
    }
}
