package com.apple.movetoios.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apple.movetoios.PickerDriver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: the service answers a local "calculate" broadcast with "calculated", until stopped. */
@RunWith(RobolectricTestRunner.class)
public class CalculationServiceTest {

    @Test
    public void calculateIsAnsweredWithCalculatedUntilStop() throws Exception {
        String authority = "com.android.externalstorage.documents";
        PickerDriver.providers(authority);
        Uri tree = DocumentsContract.buildTreeDocumentUri(authority, "primary:Docs");
        PickerDriver.put(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:Docs"),
                new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
                        Document.COLUMN_SIZE},
                new Object[]{"primary:Docs/a.pdf", "a.pdf", "application/pdf", 2000L},
                new Object[]{"primary:Docs/b.txt", "b.txt", "text/plain", 500L});
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        List<Intent> replies = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        broadcasts.registerReceiver(receiver, new IntentFilter("calculated"));

        CalculationService service = Robolectric.buildService(CalculationService.class,
                new Intent(app, CalculationService.class).setAction("calculate")).create().startCommand(0, 1).get();
        String folder = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Docs").toString();
        assertTrue(broadcasts.sendBroadcast(new Intent("calculate").putExtra("event", "calculate").putExtra("id", folder)));
        long deadline = System.currentTimeMillis() + 10000;
        while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent reply = replies.get(0);
        assertEquals("calculated", reply.getStringExtra("event"));
        assertEquals(folder, reply.getStringExtra("id"));
        assertEquals(2500L, reply.getLongExtra("size", -1));
        assertEquals(2L, reply.getLongExtra("count", -1));

        broadcasts.sendBroadcast(new Intent("calculate").putExtra("event", "stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(broadcasts.sendBroadcast(new Intent("calculate").putExtra("event", "calculate").putExtra("id", folder)));
        broadcasts.unregisterReceiver(receiver);
    }
}
