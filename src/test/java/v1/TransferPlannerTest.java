package v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.migration2.ContentTypes;
import app.pin.model.DataItem;

/** What the picked categories and folders turn into for the transfer. */
@RunWith(RobolectricTestRunner.class)
public class TransferPlannerTest {

    private static List<DataItem> items(String... keys) {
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
    public void onlyPickedTypesTheOtherDeviceAcceptsAreSent() {
        ContentTypes accepted = new ContentTypes();
        accepted.setMessage(true);
        accepted.setCalendar(true);
        accepted.setImage(true);
        accepted.setOctetStream(true);
        accepted.setContainer(true);

        ContentTypes types = new TransferPlanner().plan(null, items("messages", "contacts", "cameraroll", "whatsapp"),
                items("content://tree/a"), accepted);
        assertTrue(types.getMessage());
        assertFalse("not accepted", types.getVcard());
        assertFalse("not picked", types.getCalendar());
        assertFalse("photos need videos accepted too", types.getImage() || types.getVideo());
        assertTrue(types.getWhatsapp() && types.getContainer());
        assertTrue(types.getOctetStream());

        accepted.setVideo(true);
        types = new TransferPlanner().plan(null, items("cameraroll"), new ArrayList<>(), accepted);
        assertTrue(types.getImage() && types.getVideo());
        assertFalse("no folder picked", types.getOctetStream());
        assertFalse(types.getWhatsapp());
    }
}
