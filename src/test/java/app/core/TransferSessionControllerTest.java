package app.core;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DataCount;
import app.init.CertificateManager;
import app.migration2.TransferState;
import app.storage.Dataset;
import standin.AndroidKeyStoreStandIn;
import standin.LegacyPeer;

/** The legacy session's error paths after authentication: what the peer offers on the command channel. */
@RunWith(RobolectricTestRunner.class)
public class TransferSessionControllerTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final TransferSessionController session = new TransferSessionController();
    private LegacyPeer peer;

    private final TransferCallback recorder = new TransferCallback() {
        public void onEvent(ServerEvent event) { events.add("event:" + event); }
        public void onClientInfo(String name, boolean selecting, boolean files, boolean display, boolean accessibility) { events.add("client:" + name); }
        public void onItemsRequested(Dataset[] items) { events.add("items:" + (items == null ? "null" : items.length)); }
        public void onProgress(int progress, long remaining, boolean done, DataCount[] counts) { events.add("progress:" + progress); }
        public void onStateChanged(TransferState state, DataCount[] counts) { events.add("state:" + state); }
        public void onFailure() { events.add("failure"); }
        public void onStopped() { events.add("stopped"); }
    };

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        new CertificateManager().generateCertificate2(RuntimeEnvironment.getApplication());
        peer = new LegacyPeer("movetoios", "471234", false, false);
        System.setProperty("peer.host", "127.0.0.1");
        System.setProperty("peer.port", String.valueOf(peer.getPort()));
        session.startHandshake("471234", recorder);
        assertEquals("event:COMMAND_SERVER_STARTED", events.poll(15, TimeUnit.SECONDS));
        assertEquals("event:AUTHENTICATION_COMPLETED", events.poll(15, TimeUnit.SECONDS));
        assertEquals("client:Peer", events.poll(15, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        session.shutdown();
        peer.close();
        System.clearProperty("peer.host");
        System.clearProperty("peer.port");
    }

    @Test
    public void anEmptyOfferIsPassedOnForThePickerToShowNothing() throws Exception {
        peer.offerXml("<root>\n</root>");
        assertEquals("event:COMMAND_CLIENT_CONNECTED", events.poll(15, TimeUnit.SECONDS));
        assertEquals("items:0", events.poll(15, TimeUnit.SECONDS));
    }
}
