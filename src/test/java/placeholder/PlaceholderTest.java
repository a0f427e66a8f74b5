package placeholder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The placeholder the other device shows for the chat app while its files move. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderTest {

    @Test
    public void iconIsOneLineOfBase64AndEmptyFieldsAreLeftOut() throws Exception {
        byte[] icon = new byte[300];
        for (int i = 0; i < icon.length; i++)
            icon[i] = (byte) i;

        String text = new String(new Placeholder("net.chat.App", "", icon).toJsonBytes(), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(text);

        assertEquals("net.chat.App", json.getString("id"));
        assertFalse(json.has("name"));
        String encoded = json.getString("icon");
        assertFalse(encoded.contains("\n"));
        assertArrayEquals(icon, Base64.decode(encoded, Base64.DEFAULT));

        assertEquals("{}", new String(new Placeholder(null, null, new byte[0]).toJsonBytes(), StandardCharsets.UTF_8));
    }
}
