package gartetix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseReaderTest {

    /** A stream handing out the given pieces one per read, as TLS records or USB transfers arrive. */
    private static InputStream pieces(String... pieces) {
        Deque<byte[]> queue = new ArrayDeque<>();
        for (String piece : pieces) {
            queue.add(piece.getBytes(StandardCharsets.US_ASCII));
        }
        return new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                byte[] piece = queue.poll();
                if (piece == null) {
                    return -1;
                }
                if (piece.length > length) {
                    queue.push(Arrays.copyOfRange(piece, length, piece.length));
                    piece = Arrays.copyOf(piece, length);
                }
                System.arraycopy(piece, 0, buffer, offset, piece.length);
                return piece.length;
            }
        };
    }

    @Test
    public void aBodyArrivingInPiecesIsReadUpToItsLength() {
        HttpResponse response = new HttpResponseReader().read(
                pieces("HTTP/1.1 200 OK\r\nContent-Le", "ngth: 12\r\n\r\nsalt", "=ab", "cd,pu"), 4096);
        assertEquals(200, response.getHeaders().getStatusCode());
        assertEquals(12, response.getHeaders().getContentLength());
        assertArrayEquals("salt=abcd,pu".getBytes(StandardCharsets.US_ASCII), response.getBody());
    }

    @Test
    public void withoutALengthTheBodyEndsAtTheFirstReadShorterThanTheBuffer() {
        String head = "HTTP/1.1 200 OK\r\n\r\n";
        String full = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
        char[] rest = new char[32 - head.length()];
        Arrays.fill(rest, 'a');
        HttpResponse response = new HttpResponseReader().read(
                pieces(head + new String(rest), full, "cc", "next message"), 32);
        assertEquals(new String(rest) + full + "cc", new String(response.getBody(), StandardCharsets.US_ASCII));
    }
}
