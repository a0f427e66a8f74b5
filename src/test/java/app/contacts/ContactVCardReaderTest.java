package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apple.movetoios.TransferData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the contacts upload rests on: vCard batches, skipped records and resuming. */
@RunWith(RobolectricTestRunner.class)
public class ContactVCardReaderTest {

    @Before
    public void setUp() {
        TransferData.install();
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        int n;
        while ((n = stream.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static ContactVCardReader reader(long maxBytes) {
        ContactVCardReader reader = new ContactVCardReader();
        reader.initialize(TransferData.context(), "account");
        reader.setMaxBytes(maxBytes);
        return reader;
    }

    @Test
    public void batchesStayUnderTheByteCapButAlwaysTakeOneCard() throws IOException {
        TransferData.addContact("Ann");
        TransferData.addContact("Bob");
        TransferData.addContact("Cid");
        ContactVCardReader reader = reader(200);

        int[] position = {0};
        int[] count = new int[1];
        InputStream first = reader.openVCardStream(TransferData.context(), position, count);
        assertEquals(2, count[0]);
        int length = first.available();
        String text = read(first);
        // available() is the length of the whole batch, which the upload sends as its range
        assertEquals(text.getBytes("UTF-8").length, length);
        assertTrue(text.contains("FN:Ann") && text.contains("FN:Bob") && !text.contains("FN:Cid"));
        assertEquals(2, position[0]);

        InputStream second = reader.openVCardStream(TransferData.context(), position, count);
        assertEquals(1, count[0]);
        assertTrue(read(second).contains("FN:Cid"));
        assertNull(reader.openVCardStream(TransferData.context(), position, count));

        // a card bigger than the cap still goes, alone
        ContactVCardReader tiny = reader(10);
        int[] start = {0};
        tiny.openVCardStream(TransferData.context(), start, count);
        assertEquals(1, count[0]);
        assertEquals(1, start[0]);
    }

    @Test
    public void unreadableCardsAreSkippedAndADoneBatchIsNotSentAgain() throws IOException {
        TransferData.addContact("Ann");
        // a contact whose vCard cannot be opened reads as an empty card and is skipped
        TransferData.insert(android.provider.ContactsContract.Contacts.CONTENT_URI,
                android.provider.ContactsContract.Contacts.LOOKUP_KEY, "key-missing");
        TransferData.addContact("Cid");
        ContactVCardReader reader = reader(60);

        int[] position = {0};
        int[] count = new int[1];
        assertTrue(read(reader.openVCardStream(TransferData.context(), position, count)).contains("FN:Ann"));
        InputStream second = reader.openVCardStream(TransferData.context(), position, count);
        assertEquals(1, count[0]);
        assertTrue(read(second).contains("FN:Cid"));

        // asking for the second batch recorded the first as done: a new run resumes after Ann
        ContactVCardReader again = reader(60);
        assertEquals(2, again.countContacts(TransferData.context()));
        int[] restart = {0};
        assertTrue(read(again.openVCardStream(TransferData.context(), restart, count)).contains("FN:Cid"));
    }
}
