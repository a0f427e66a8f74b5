package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.apple.movetoios.TransferData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the messages upload rests on: participants, normalised numbers, dropped rows, batches. */
@RunWith(RobolectricTestRunner.class)
public class MessageReaderTest {

    @Before
    public void setUp() {
        TransferData.install();
        TelephonyManager telephony = (TelephonyManager) TransferData.context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("fr");
    }

    private static JSONObject json(InputStream stream) throws Exception {
        byte[] data = new byte[stream.available()];
        assertEquals(data.length, stream.read(data));
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private static MessageReader reader(long maxBytes) {
        return reader(maxBytes, "account");
    }

    private static MessageReader reader(long maxBytes, String account) {
        MessageReader reader = new MessageReader(false);
        reader.initialize(TransferData.context(), account);
        reader.setMaxBytes(maxBytes);
        return reader;
    }

    @Test
    public void aThreadsNumbersBecomeOneParticipantAndRowsWithoutAddressAreDropped() throws Exception {
        TransferData.addSms(7, "06 12 34 56 78", 1, "hello");
        TransferData.addSms(7, "+33612345678", 2, "hi back");
        TransferData.addSms(9, null, 1, "nobody sent this");
        MessageReader reader = reader(0);
        assertEquals(3, reader.totalCount(TransferData.context()));

        JSONObject received = json(reader.readBatch(TransferData.context())[0]);
        assertEquals("+33612345678", received.getString("sender"));
        assertEquals(0, received.getJSONArray("recipients").length());
        assertFalse(received.getBoolean("is_from_me"));
        assertEquals("sms", received.getString("type"));
        assertEquals("7", received.getString("thread_id"));

        JSONObject sent = json(reader.readBatch(TransferData.context())[0]);
        assertFalse(sent.has("sender"));
        assertEquals("+33612345678", sent.getJSONArray("recipients").getString(0));
        assertTrue(sent.getBoolean("is_from_me"));

        // the third row has no address at all: it is left out and the reader ends
        assertEquals(0, reader.readBatch(TransferData.context()).length);
    }

    @Test
    public void withoutACapEachBatchIsOneMessageAndSeekingBackReadsItAgain() throws Exception {
        for (int i = 0; i < 3; i++)
            TransferData.addSms(7, "+33612345678", 1, "message " + i);
        MessageReader reader = reader(0);

        assertEquals(0, reader.getPosition());
        assertEquals("message 0", json(reader.readBatch(TransferData.context())[0]).getString("body"));
        assertEquals(1, reader.getPosition());
        assertEquals("message 1", json(reader.readBatch(TransferData.context())[0]).getString("body"));

        // a failed upload reads its batch again from the position it started at
        assertTrue(reader.seek(1));
        assertEquals("message 1", json(reader.readBatch(TransferData.context())[0]).getString("body"));

        // the batches asked for before were recorded as done: a new run goes on after them
        assertEquals(1, reader(0).totalCount(TransferData.context()));

        // with a cap, messages share a batch until the next one would pass it
        MessageReader capped = reader(1000, "another");
        assertEquals(3, capped.readBatch(TransferData.context()).length);
    }

    @Test
    public void theNormaliserKeepsEachKindOfAddressComparable() {
        PhoneNumberNormalizer normalizer = new PhoneNumberNormalizer(TransferData.context());
        assertEquals("+33612345678", normalizer.normalize(" 06 12 34 56 78 "));
        assertEquals("+33612345678", normalizer.normalize("+33 6-12-34-56-78"));
        assertEquals("ann@example.org", normalizer.normalize("Ann@Example.ORG"));
        assertEquals("Bank", normalizer.normalize(" Bank "));
        assertEquals(null, normalizer.normalize(null));
    }
}
