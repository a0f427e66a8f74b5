package app.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AsyncResult;
import app.core.AuthStatus;
import standin.ChatExportProvider;

/** How the app reads the chat app's export: absent provider, paging by offset, totals. */
@RunWith(RobolectricTestRunner.class)
public class MigrationProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTheChatAppsProviderThereIsNothingToReadAndTheExportMustRun() {
        MigrationProvider provider = new MigrationProvider();
        assertFalse(provider.hasFiles(context));
        assertEquals(-1, provider.getTotalSize(context, new long[1]));
        String[] error = new String[1];
        assertNull(provider.listFiles(context, error));
        assertEquals("/files returned a null cursor.", error[0]);
        assertEquals("WhatsApp", provider.getLabel(context, "en", "US", null));
        assertNull(provider.fetchIcon(context, 180));
    }

    @Test
    public void filesArePagedByOffsetAndTotalled() {
        ChatExportProvider chats = ChatExportProvider.register();
        chats.addFile("a.db", "12345".getBytes(StandardCharsets.US_ASCII), true, true);
        chats.addFile("b.jpg", "1234567".getBytes(StandardCharsets.US_ASCII), false, true);
        MigrationProvider provider = new MigrationProvider();

        long[] size = new long[1];
        assertEquals(2, provider.getTotalSize(context, size));
        assertEquals(12, size[0]);
        FileEntry second = (FileEntry) provider.getFirstFile(context, 1).getPayload();
        assertEquals("b.jpg", second.getPath());
        assertFalse(second.isRequired());
        assertTrue(((FileEntry) provider.getFirstFile(context, 0).getPayload()).isRequired());
        AsyncResult past = provider.getFirstFile(context, 2);
        assertNull(past.getPayload());
        assertEquals(AuthStatus.None, past.getStatus());
        assertEquals(AuthStatus.Error, provider.openFile(context, "9").getStatus());
    }
}
