package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apple.movetoios.TransferData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import app.migration2.ContentTypes;
import app.migration2.ProgressCallback;
import app.migration2.TransferProgressTracker;
import gartetix.http.SslSocketProvider;

/** How a migrator cuts its category into uploads, retries a refused one and counts what was sent. */
@RunWith(RobolectricTestRunner.class)
public class MigratorTest {

    private HttpServer server;
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final AtomicInteger refusals = new AtomicInteger();
    private final AtomicInteger attempts = new AtomicInteger();
    private volatile boolean complete;
    private volatile boolean failed;

    @Before
    public void setUp() throws IOException {
        TransferData.install();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                body.write(buffer, 0, n);
            boolean refuse = exchange.getRequestMethod().equals("PUT") && refusals.getAndDecrement() > 0;
            if (exchange.getRequestMethod().equals("PUT"))
                attempts.incrementAndGet();
            if (!refuse && exchange.getRequestMethod().equals("PUT"))
                uploads.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8"));
            byte[] reply = exchange.getRequestURI().getPath().equals("/migrator") ? "{}".getBytes() : new byte[0];
            exchange.sendResponseHeaders(refuse ? 500 : 200, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0)
                exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Migrator contactsMigrator() {
        ContentTypes types = new ContentTypes();
        types.setVcard(true);
        TransferProgressTracker tracker = new TransferProgressTracker(types, new ContentTypes());
        tracker.setListener(new ProgressCallback() {
            @Override
            public void onProgress(float progress, long seconds) {
                if (progress < 0)
                    failed = true;
            }

            @Override
            public void onComplete() {
                complete = true;
            }
        });
        SslSocketProvider plain = new SslSocketProvider() {
            @Override
            public Socket createSocket() {
                return new Socket();
            }
        };
        Migrator[] migrators = MigratorFactory.create(TransferData.context(), InetAddress.getLoopbackAddress(),
                server.getAddress().getPort(), plain, null, false, false, types, new ContentTypes(), null, 0, 0,
                tracker, null);
        assertEquals(1, migrators.length);
        return migrators[0];
    }

    private void runToTheEnd(Migrator migrator) throws InterruptedException {
        migrator.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (!complete && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue("the migrator did not finish", complete);
    }

    /** The cards each upload carried, by name. */
    private List<String> cards() {
        List<String> names = new CopyOnWriteArrayList<>();
        for (String upload : uploads) {
            assertTrue(upload.startsWith("text/vcard\n"));
            for (String line : upload.split("\r\n")) {
                if (line.startsWith("FN:"))
                    names.add(line.substring(3));
            }
        }
        return names;
    }

    @Test
    public void contactsGoInBatchesOfAtMostFiveKibibytesAndARefusedOneIsSentAgainWithTheSameContacts() throws Exception {
        // long names, so that the size cap, not the count cap of 51, ends each batch
        for (int i = 0; i < 70; i++)
            TransferData.addContact("Person" + i + " whose long name fills a batch sooner");
        refusals.set(1);
        Migrator migrator = contactsMigrator();
        runToTheEnd(migrator);

        assertTrue(uploads.size() > 1);
        for (String upload : uploads)
            assertTrue(upload.getBytes(StandardCharsets.UTF_8).length <= 5 * 1024 + 11);
        List<String> cards = cards();
        assertEquals(70, cards.size());
        assertEquals(70, new java.util.HashSet<>(cards).size());
        assertEquals(70, migrator.getState().getTotalCount());
        assertEquals(70, migrator.getState().getCompletedCount());
    }

    @Test
    public void anUploadRefusedForHalfAMinuteFailsTheTransfer() throws Exception {
        TransferData.addContact("Ann");
        refusals.set(Integer.MAX_VALUE);
        Migrator migrator = contactsMigrator();
        migrator.start();
        long deadline = System.currentTimeMillis() + 10000;
        while (attempts.get() < 10 && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        // more than the seven free attempts, all within the half minute: still trying
        assertTrue(attempts.get() >= 10);
        assertTrue(!failed && !complete);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        deadline = System.currentTimeMillis() + 10000;
        while (!failed && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue("gave up", failed);
        assertTrue(!complete);
        assertEquals(0, migrator.getState().getCompletedCount());
    }
}
