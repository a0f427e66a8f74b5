package gartetix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client rules pairing and uploads rest on: status codes, request framing, kept connections. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    /** A loopback server giving every request the same raw answer; it records each raw request. */
    private static final class Peer implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger connections = new AtomicInteger();

        Peer(String answer) throws IOException {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            connections.incrementAndGet();
                            String request;
                            while ((request = readRequest(socket.getInputStream())) != null) {
                                requests.add(request);
                                socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                                socket.getOutputStream().flush();
                                if (!answer.contains("keep-alive")) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        HttpConnection connection() {
            return new HttpConnection(InetAddress.getLoopbackAddress(), server.getLocalPort());
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** Head and body of one request as text, the body read by its length or to its last chunk. */
    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int c;
        while (!raw.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            if ((c = in.read()) < 0) {
                return null;
            }
            raw.write(c);
        }
        String head = raw.toString("ISO-8859-1");
        if (head.contains("Transfer-Encoding: chunked")) {
            while (!raw.toString("ISO-8859-1").endsWith("\r\n0\r\n\r\n")) {
                raw.write(in.read());
            }
        } else {
            int length = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
            for (int i = 0; i < length; i++) {
                raw.write(in.read());
            }
        }
        return raw.toString("ISO-8859-1");
    }

    @Test
    public void onlyA2xxStatusCountsAsAResponse() throws Exception {
        try (Peer refusing = new Peer("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n");
             Peer empty = new Peer("HTTP/1.1 204 NoContent\r\nContent-Length: 0\r\n\r\n")) {
            HttpResult refused = refusing.connection().getSync("/srp");
            assertNull(refused.getResponse());
            assertTrue(refused.getException().getMessage().contains("401"));

            HttpResult answered = empty.connection().getSync("/ping");
            assertNull(answered.getException());
            assertEquals(204, answered.getResponse().getHeaders().getStatusCode());
        }
    }

    @Test
    public void aStreamWithoutARangeGoesOutInChunksAndBytesWithTheirLength() throws Exception {
        try (Peer peer = new Peer("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")) {
            byte[] data = "hello world".getBytes(StandardCharsets.US_ASCII);
            assertNotNull(peer.connection().putStreamSync("/", "text/vcard", null, null, null, null, null, null,
                    new ByteArrayInputStream(data)).getResponse());
            assertNotNull(peer.connection().putBytesSync("/", "text/calendar", data).getResponse());

            String chunked = peer.requests.get(0);
            assertTrue(chunked.startsWith("PUT / HTTP/1.1\r\n"));
            assertTrue(chunked.contains("Transfer-Encoding: chunked\r\n"));
            assertTrue(chunked.endsWith("\r\n\r\nb\r\nhello world\r\n0\r\n\r\n"));
            String sized = peer.requests.get(1);
            assertTrue(sized.contains("Content-Type: text/calendar\r\n"));
            assertTrue(sized.contains("Content-Length: 11\r\n"));
            assertTrue(sized.endsWith("\r\n\r\nhello world"));
        }
    }

    @Test
    public void aKeepAliveAnswerKeepsTheConnectionForTheNextRequestAndCloseDropsIt() throws Exception {
        try (Peer keeping = new Peer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: keep-alive\r\n\r\nok");
             Peer closing = new Peer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok")) {
            HttpConnection kept = keeping.connection();
            kept.setKeepAlive(false);
            assertArrayEquals("ok".getBytes(StandardCharsets.US_ASCII), kept.getSync("/status").getResponse().getBody());
            assertArrayEquals("ok".getBytes(StandardCharsets.US_ASCII), kept.getSync("/migrator").getResponse().getBody());
            assertEquals(1, keeping.connections.get());
            assertTrue(keeping.requests.get(0).contains("Connection: keep-alive\r\n"));

            HttpConnection dropped = closing.connection();
            assertNotNull(dropped.getSync("/status").getResponse());
            assertNotNull(dropped.getSync("/status").getResponse());
            assertEquals(2, closing.connections.get());
            assertTrue(closing.requests.get(0).contains("Connection: close\r\n"));
        }
    }
}
