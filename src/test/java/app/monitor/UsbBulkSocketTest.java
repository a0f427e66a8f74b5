package app.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import gartetix.http.HttpResponse;
import gartetix.http.HttpResponseReader;
import gartetix.http.HttpResult;
import standin.OtherDevice;
import standin.UsbCableStandIn;

/** HTTP over the bulk endpoints: where a message ends when transfers carry it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCableStandIn.Connection.class, UsbCableStandIn.Manager.class})
public class UsbBulkSocketTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private OtherDevice device;

    @Before
    public void startDevice() {
        device = OtherDevice.start("123456");
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private UsbCableStandIn plugIn(int pairs, UsbCableStandIn.Exchange server) {
        UsbDevice other = UsbCableStandIn.otherDevice(pairs);
        UsbCableStandIn cable = UsbCableStandIn.plugIn(context, other, server);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(other, true);
        return cable;
    }

    private static byte[] filled(int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 'x');
        return bytes;
    }

    /**
     * Answers "GET /length/N" or "GET /plain/N" with a message of N bytes in all, with or without a
     * Content-Length.
     */
    private static void sized(InputStream in, OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
            head.append((char) c);
        }
        if (head.length() == 0) {
            return;
        }
        String[] path = head.toString().split(" ")[1].split("/");
        int total = Integer.parseInt(path[2]);
        String top = "HTTP/1.1 200 OK\r\n";
        if (path[1].equals("length")) {
            String length = "Content-Length: " + (total - top.length() - "Content-Length: 000\r\n\r\n".length());
            top += length + "\r\n";
        }
        top += "\r\n";
        out.write(top.getBytes(StandardCharsets.ISO_8859_1));
        out.write(filled(total - top.length()));
    }

    @Test
    public void everyEndpointPairIsASocketUpToTheLimit() {
        plugIn(3, device::serveExchange);
        UsbBulkSocket[] two = UsbBulkSocket.openAll(context, 2);
        assertEquals(2, two.length);
        // the sockets share one connection: closing one lets the interface be claimed again
        two[0].close();
        assertEquals(3, UsbSocketList.openAll(context).length);
    }

    @Test
    public void aRequestEndingOnAPacketBoundaryStillReachesTheOtherDevice() throws Exception {
        plugIn(1, device::serveExchange);
        UsbBulkSocket socket = UsbBulkSocket.openAll(context, 1)[0];
        String head = "PUT / HTTP/1.1\r\nContent-Type: application/octet-stream\r\nContent-Length: 000\r\n\r\n";
        byte[] body = filled(2 * UsbCableStandIn.PACKET - head.length());
        byte[] request = (head.replace("000", String.valueOf(body.length)) + new String(body, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(2 * UsbCableStandIn.PACKET, request.length);

        socket.getOutputStream().write(request);
        HttpResponse answer = new HttpResponseReader().read(socket.getInputStream(), socket.getReceiveBufferSize());
        assertEquals(200, answer.getHeaders().getStatusCode());
        assertArrayEquals(body, device.getUpload("application/octet-stream").getBodies().get(0));
    }

    @Test
    public void answersEndWhereTheirLastTransferEndsAndLeaveNothingForTheNext() {
        plugIn(1, UsbBulkSocketTest::sized);
        UsbSocketList connection = UsbSocketList.openAll(context)[0];

        // no length: the body ends at the short transfer, or at the zero-length packet after full ones
        assertEquals(1500 - 19, connection.getSync("/plain/1500").getResponse().getBody().length);
        assertEquals(2048 - 19, connection.getSync("/plain/2048").getResponse().getBody().length);
        // with a length that ends on a full transfer, and the answer after it
        assertEquals(1024 - 40, connection.getSync("/length/1024").getResponse().getBody().length);
        HttpResult next = connection.getSync("/length/700");
        assertNotNull(String.valueOf(next.getException()), next.getResponse());
        assertEquals(700 - 40, next.getResponse().getBody().length);
    }

    @Test
    public void aPulledCableFailsTheRequestInsteadOfWaiting() {
        UsbCableStandIn cable = plugIn(1, device::serveExchange);
        UsbSocketList connection = UsbSocketList.openAll(context)[0];
        assertEquals(200, connection.getSync("/status").getResponse().getHeaders().getStatusCode());

        cable.pull(context);
        HttpResult result = connection.getSync("/status");
        assertNull(result.getResponse());
        assertNotNull(result.getException());
    }
}
