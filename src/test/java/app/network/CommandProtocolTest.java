package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.Dataset;

/** The legacy command channel: message parsing, length-framed packets, the DATASETSAVAILABLE exchange. */
@RunWith(RobolectricTestRunner.class)
public class CommandProtocolTest {

    @Test
    public void parsesPlainCommandsAndRejectsIncompleteJsonMessages() {
        assertEquals("DATASETSAVAILABLE", ((CommandMessage) Message.parse("DATASETSAVAILABLE\r\n".getBytes())).getCommand());
        assertEquals("QUIT", ((CommandMessage) Message.parse("{\"type\":1,\"command\":\"QUIT\"}".getBytes())).getCommand());
        assertTrue(Message.parse("{\"type\":2,\"version\":3}".getBytes()) instanceof VersionMessage);
        assertNull(Message.parse(new byte[0]));
        assertNull(Message.parse("{\"command\":\"QUIT\"}".getBytes()));
        assertNull(Message.parse("{\"type\":1,\"command\":\"\"}".getBytes()));
        assertNull(Message.parse("{\"type\":2,\"version\":0}".getBytes()));
        assertNull(Message.parse("{\"type\":\"one\",\"command\":\"QUIT\"}".getBytes()));
        assertNull(Message.parse("{\"type\":9}".getBytes()));
    }

    @Test
    public void framesPacketsWithAFourDigitLengthAndFailsOnWhatDoesNotFit() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            SocketConnection connection = new SocketConnection(accepted, new SocketCallback() {
                public void onFailed() { events.add("failure"); }
                public void onRead(Message message) { events.add("message"); }
                public void onReadBytes(byte[] bytes) { events.add("bytes:" + new String(bytes, StandardCharsets.UTF_8)); }
                public void onReadText(String text) { events.add("text:" + text); }
                public void onSent() { events.add("sent"); }
            });
            InputStream fromApp = peer.getInputStream();
            OutputStream toApp = peer.getOutputStream();

            connection.sendData("hello".getBytes(StandardCharsets.UTF_8), true);
            assertEquals("sent", events.poll(5, TimeUnit.SECONDS));
            assertArrayEquals("0005hello".getBytes(StandardCharsets.UTF_8), fromApp.readNBytes(9));
            // A body the four digits cannot count, or none at all, is never sent.
            connection.sendData(new byte[10000], true);
            assertEquals("failure", events.poll(5, TimeUnit.SECONDS));
            connection.sendData(new byte[0], true);
            assertEquals("failure", events.poll(5, TimeUnit.SECONDS));

            toApp.write("0003abc".getBytes(StandardCharsets.UTF_8));
            toApp.flush();
            connection.readData();
            assertEquals("bytes:abc", events.poll(5, TimeUnit.SECONDS));
            toApp.write("00x3abc".getBytes(StandardCharsets.UTF_8));
            toApp.flush();
            connection.readData();
            assertEquals("failure", events.poll(5, TimeUnit.SECONDS));
            connection.close();
        }
    }

    /** A channel that records what the command sends and completes with. */
    private static final class Channel implements CommandChannel {
        final List<String> calls = new ArrayList<>();
        public void sendCommand(String command) { calls.add("send:" + command); }
        public void sendBytes(byte[] data, boolean xml) { calls.add("bytes"); }
        public void awaitCommand() { calls.add("awaitCommand"); }
        public void awaitResponse() { calls.add("await"); }
        public void awaitData() { calls.add("awaitData"); }
        public void complete(boolean success) { calls.add("complete:" + success); }
    }

    private static Dataset[][] offer(Channel channel, String xml) {
        Dataset[][] result = new Dataset[1][];
        CommandDatasetDisplayResponder responder = new CommandDatasetDisplayResponder();
        responder.setListener((passed, datasets) -> {
            channel.calls.add("result:" + passed);
            result[0] = datasets;
        });
        assertTrue(responder.handlesCommand("DATASETSAVAILABLE"));
        responder.start(channel);
        responder.onSent();
        responder.onReadText(xml);
        responder.onSent();
        return result;
    }

    @Test
    public void answersAnOfferOfDatasetsAndReadsTheirIdsAndSizes() {
        Channel channel = new Channel();
        Dataset[] datasets = offer(channel, "<?xml version='1.0' encoding='UTF-8' ?>\n<root>\n"
                + "  <dataset>\n    <datasetid>contacts</datasetid>\n    <datasetsize>12</datasetsize>\n  </dataset>\n"
                + "  <dataset>\n    <datasetid>messages</datasetid>\n    <datasetsize>3</datasetsize>\n  </dataset>\n</root>\r\n")[0];
        assertEquals("[send:OK, await, send:OK, complete:true, result:true]", channel.calls.toString());
        assertEquals(2, datasets.length);
        assertEquals("contacts", datasets[0].getDatasetId());
        assertEquals(12, datasets[0].getSize());
        assertEquals("messages", datasets[1].getDatasetId());

        // A size that is no number loses the whole offer, though the exchange still ends well.
        Channel second = new Channel();
        assertNull(offer(second, "<root>\n<dataset>\n<datasetid>contacts</datasetid>\n<datasetsize>many</datasetsize>\n</dataset>\n</root>\r\n")[0]);
        assertEquals("[send:OK, await, send:OK, complete:true, result:true]", second.calls.toString());

        // Text before the command was answered breaks the exchange.
        Channel third = new Channel();
        CommandDatasetDisplayResponder early = new CommandDatasetDisplayResponder();
        early.start(third);
        early.onReadText("<root/>");
        assertEquals("[send:OK, complete:false]", third.calls.toString());
    }
}
