package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContextHolder;

/** The legacy data server's request routing, its error answers and the progress it takes by PUT. */
@RunWith(RobolectricTestRunner.class)
public class TransferHttpServerTest {

    private final BlockingQueue<String> updates = new LinkedBlockingQueue<>();
    private TransferHttpServer server;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        server = new TransferHttpServer((progress, remaining, done) -> updates.add(progress + "/" + remaining + "/" + done), 0);
        server.startServer();
    }

    @After
    public void tearDown() {
        server.stopServer();
    }

    @Test
    public void routesByMethodAndPathAndRejectsWhatItCannotServe() throws Exception {
        assertEquals("200:OK", call("GET", "/ping"));
        assertEquals(405, status("POST", "/ping"));
        assertEquals(400, status("DELETE", "/ping"));
        // Too few path parts, a dataset the server does not know, and neither "accounts" nor "files".
        assertEquals(400, status("GET", "/cmd/1/contacts"));
        assertEquals(400, status("GET", "/cmd/1/bogus/accounts"));
        assertEquals(400, status("GET", "/cmd/1/contacts/items"));
        // A file request for a file that does not exist is not found.
        assertEquals(404, status("GET", "/cmd/1/files/photo/no/such/file.jpg"));
        // Message accounts are served without any provider rows.
        String accounts = call("GET", "/cmd/1/messages/accounts");
        assertTrue(accounts, accounts.startsWith("200:") && accounts.contains("\"itemID\":\"__SMS\""));
        // A PUT only goes to /transfer.
        assertEquals(400, status("PUT", "/progress?status=done"));
        assertTrue(updates.isEmpty());
    }

    @Test
    public void takesProgressOnlyWithAKnownStatusAndAValue() throws Exception {
        assertEquals(400, status("PUT", "/transfer"));
        assertEquals(400, status("PUT", "/transfer?status=paused&progress=5"));
        // "active" with neither value is accepted but reports nothing.
        assertEquals(200, status("PUT", "/transfer?status=active"));
        assertEquals(200, status("PUT", "/transfer?status=active&progress=40"));
        assertEquals("40/-1/false", updates.poll(5, TimeUnit.SECONDS));
        assertEquals(200, status("PUT", "/transfer?status=active&progress=x&remaining_time=90"));
        assertEquals("-1/90/false", updates.poll(5, TimeUnit.SECONDS));
        // "done" always reports the whole transfer, whatever values come with it.
        assertEquals(200, status("PUT", "/transfer?status=done&progress=10&remaining_time=5"));
        assertEquals("100/0/true", updates.poll(5, TimeUnit.SECONDS));
        assertTrue(updates.isEmpty());
    }

    private int status(String method, String path) throws Exception {
        return Integer.parseInt(call(method, path).split(":", 2)[0]);
    }

    private String call(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (method.equals("PUT") || method.equals("POST")) {
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        int status = connection.getResponseCode();
        InputStream body = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
        String text = (body == null) ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return status + ":" + text;
    }
}
