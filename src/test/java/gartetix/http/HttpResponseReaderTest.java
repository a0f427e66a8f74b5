package gartetix.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseReaderTest {

    @Test
    public void readsStatusHeadersAndBody() {
        byte[] raw = ("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: keep-alive\r\n\r\nhello")
                .getBytes(StandardCharsets.US_ASCII);
        HttpResponse response = new HttpResponseReader().read(new ByteArrayInputStream(raw), 4096);
        assertEquals(200, response.getHeaders().getStatusCode());
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), response.getBody());
    }
}
