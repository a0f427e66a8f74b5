package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the USB cable, the system's USB permission prompt, and the other device's end of
 * the cable. Each pair of bulk endpoints is a channel: what the app writes to the OUT endpoint is
 * the request stream of the other device's HTTP server ({@link Exchange}, the same code that serves
 * path A on the network), and each answer comes back on the IN endpoint the way a bulk endpoint
 * delivers it: in packets of {@link #PACKET} bytes, a transfer ending when the buffer is full or
 * after a short packet, an answer that fills whole packets followed by a zero-length packet. The
 * other device reads the OUT endpoint the same way, with reads of {@link #DEVICE_READ} bytes (the
 * size after which the app's writer sends no zero-length packet): what the app writes reaches it
 * when a short or zero-length packet ends the transfer, or when a read fills.
 *
 * <p>Tests use it with {@code @Config(shadows = {UsbCableStandIn.Connection.class,
 * UsbCableStandIn.Manager.class})}.
 */
public final class UsbCableStandIn {

    /** The other device's HTTP server: reads one request from request, writes its answer. */
    public interface Exchange {
        void serve(InputStream request, OutputStream answer) throws IOException;
    }

    public static final int VENDOR_ID = 1452;
    public static final int PRODUCT_ID = 6276;
    /** The manufacturer name the other device reports. */
    public static final String MANUFACTURER = "Ap" + "ple Inc.";
    public static final String CONFIGURATION_NAME = "GarteTix";
    public static final String INTERFACE_NAME = "GarteTix Interface";
    public static final int PACKET = 512;
    public static final int DEVICE_READ = 1024 * 1024;

    private static final byte[] END = new byte[0];
    private static final List<PendingIntent> requests = new ArrayList<>();
    private static final List<UsbDevice> requestedDevices = new ArrayList<>();
    private static UsbCableStandIn cable;
    private static Object application;

    private final UsbDevice device;
    private final Map<Integer, Channel> channels = new HashMap<>();
    private final Map<Integer, Object> claims = new HashMap<>();
    private volatile boolean plugged = true;
    private int requestsSeen;

    private UsbCableStandIn(UsbDevice device) {
        this.device = device;
    }

    /**
     * A device as the USB host stack describes it: one configuration holding one interface with
     * the given number of bulk IN/OUT endpoint pairs.
     */
    public static UsbDevice device(String name, int vendorId, int productId, String manufacturer,
                                   String configurationName, String interfaceName, int pairs) {
        UsbEndpoint[] endpoints = new UsbEndpoint[pairs * 2];
        for (int i = 0; i < pairs; i++) {
            endpoints[2 * i] = new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
            endpoints[2 * i + 1] = new UsbEndpoint(UsbConstants.USB_DIR_OUT | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, interfaceName, 0xff, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, configurationName, 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, "device", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** The other device as the app expects it, with the given number of endpoint pairs. */
    public static UsbDevice otherDevice(int pairs) {
        return device("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, MANUFACTURER,
                CONFIGURATION_NAME, INTERFACE_NAME, pairs);
    }

    /**
     * Plugs the cable in with the other device at its end, served by server: the device is listed
     * without permission and the system's attach broadcast goes out.
     */
    public static UsbCableStandIn plugIn(Context context, UsbDevice device, Exchange server) {
        startOfTest();
        if (cable != null) {
            cable.stop();
        }
        cable = new UsbCableStandIn(device);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e + 1 < usbInterface.getEndpointCount(); e += 2) {
                Channel channel = new Channel(server, cable);
                cable.channels.put(usbInterface.getEndpoint(e).getAddress(), channel);
                cable.channels.put(usbInterface.getEndpoint(e + 1).getAddress(), channel);
            }
        }
        attach(context, device);
        return cable;
    }

    /** Attaches a device: listed without permission, attach broadcast sent. */
    private static void attach(Context context, UsbDevice device) {
        startOfTest();
        manager(context).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Detaches a device: unlisted, detach broadcast sent. */
    private static void detach(Context context, UsbDevice device) {
        manager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Pulls the cable: the device is detached and every transfer fails from now on. */
    public void pull(Context context) {
        detach(context, device);
        stop();
    }

    /** The devices the app has asked permission for and the user has not answered yet, in order. */
    public static List<UsbDevice> pendingPermissionRequests() {
        startOfTest();
        return new ArrayList<>(requestedDevices);
    }

    /**
     * The user allows every pending request in the system's prompt: the device gets permission and
     * the request's PendingIntent is sent.
     */
    public static void allowPendingRequests(Context context) throws PendingIntent.CanceledException {
        startOfTest();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (int i = 0; i < requests.size(); i++) {
            UsbDevice device = requestedDevices.get(i);
            manager(context).addOrUpdateUsbDevice(device, true);
            Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, usbManager.hasPermission(device));
            requests.get(i).send(context, 0, result);
        }
        requests.clear();
        requestedDevices.clear();
    }

    /** Each test has its own application: what an earlier test left here is dropped. */
    private static synchronized void startOfTest() {
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        application = RuntimeEnvironment.getApplication();
        requests.clear();
        requestedDevices.clear();
        if (cable != null) {
            cable.stop();
            cable = null;
        }
    }

    /** Number of HTTP exchanges the other device has answered over this cable. */
    public synchronized int exchanges() {
        return requestsSeen;
    }

    private synchronized void counted() {
        requestsSeen++;
    }

    private void stop() {
        plugged = false;
        for (Channel channel : channels.values()) {
            channel.toDevice.offer(END);
            channel.packets.offerFirst(END);
        }
    }

    private static ShadowUsbManager manager(Context context) {
        return org.robolectric.shadow.api.Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /** One endpoint pair: the request bytes going to the device and the answer packets coming back. */
    private static final class Channel implements Runnable {
        final BlockingDeque<byte[]> toDevice = new LinkedBlockingDeque<>();
        final BlockingDeque<byte[]> packets = new LinkedBlockingDeque<>();
        final ByteArrayOutputStream unread = new ByteArrayOutputStream();
        final Exchange server;
        final UsbCableStandIn owner;
        final Thread thread;

        Channel(Exchange server, UsbCableStandIn owner) {
            this.server = server;
            this.owner = owner;
            this.thread = new Thread(this, "usb-cable-channel");
            this.thread.setDaemon(true);
            this.thread.start();
        }

        @Override
        public void run() {
            RequestStream request = new RequestStream(toDevice);
            while (!request.ended) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try {
                    server.serve(request, answer);
                } catch (IOException e) {
                    return;
                }
                if (request.ended && answer.size() == 0) {
                    return;
                }
                byte[] bytes = answer.toByteArray();
                for (int at = 0; at < bytes.length; at += PACKET) {
                    packets.offer(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + PACKET)));
                }
                if (bytes.length % PACKET == 0) {
                    packets.offer(new byte[0]);
                }
                owner.counted();
            }
        }

        /** A bulk OUT transfer: its bytes reach the device when one of the device's reads ends. */
        synchronized void write(byte[] buffer, int offset, int length) {
            if (length > 0) {
                unread.write(buffer, offset, length);
            }
            byte[] bytes = unread.toByteArray();
            int at = 0;
            for (; bytes.length - at >= DEVICE_READ; at += DEVICE_READ) {
                toDevice.offer(Arrays.copyOfRange(bytes, at, at + DEVICE_READ));
            }
            boolean shortPacket = length % PACKET != 0 || length == 0;
            if (shortPacket && at < bytes.length) {
                toDevice.offer(Arrays.copyOfRange(bytes, at, bytes.length));
                at = bytes.length;
            }
            unread.reset();
            unread.write(bytes, at, bytes.length - at);
        }

        /** A bulk IN transfer of up to length bytes; -1 on timeout or a pulled cable. */
        int readInto(byte[] buffer, int offset, int length, int timeout) throws InterruptedException {
            int read = 0;
            while (read < length) {
                byte[] packet = packets.poll(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                if (packet == null || packet == END) {
                    if (packet == END) {
                        packets.offerFirst(END);
                    }
                    return -1;
                }
                int take = Math.min(packet.length, length - read);
                System.arraycopy(packet, 0, buffer, offset + read, take);
                read += take;
                if (take < packet.length) {
                    // The packet overflows the buffer: the rest stays for the next transfer.
                    packets.offerFirst(Arrays.copyOfRange(packet, take, packet.length));
                    break;
                }
                if (packet.length < PACKET) {
                    break;
                }
            }
            return read;
        }
    }

    /** The other device's view of an OUT endpoint: the bytes of successive transfers. */
    private static final class RequestStream extends InputStream {
        private final BlockingDeque<byte[]> transfers;
        private byte[] current = new byte[0];
        private int position;
        boolean ended;

        RequestStream(BlockingDeque<byte[]> transfers) {
            this.transfers = transfers;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            while (!ended && position == current.length) {
                try {
                    current = transfers.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                position = 0;
                ended = current == END;
            }
            if (ended) {
                return -1;
            }
            int count = Math.min(length, current.length - position);
            System.arraycopy(current, position, buffer, offset, count);
            position += count;
            return count;
        }
    }

    /** The connection the app opens on the device: configuration, interface claim, bulk transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection realConnection;
        private boolean closed;

        private UsbCableStandIn live() {
            UsbCableStandIn current = cable;
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            boolean ours = current != null && device != null && current.device.getDeviceName().equals(device.getDeviceName());
            return (!closed && ours && current.plugged) ? current : null;
        }

        @Implementation
        protected boolean setConfiguration(UsbConfiguration configuration) {
            UsbCableStandIn current = live();
            return current != null && current.device.getConfiguration(0).getId() == configuration.getId();
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            UsbCableStandIn current = live();
            if (current == null) {
                return false;
            }
            synchronized (current.claims) {
                // As in the kernel, an interface another open connection holds cannot be claimed.
                Object holder = current.claims.get(usbInterface.getId());
                if (holder != null && holder != this && !force) {
                    return false;
                }
                current.claims.put(usbInterface.getId(), this);
                return true;
            }
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            UsbCableStandIn current = live();
            if (current == null) {
                return false;
            }
            synchronized (current.claims) {
                return current.claims.remove(usbInterface.getId(), this);
            }
        }

        @Implementation
        protected boolean setInterface(UsbInterface usbInterface) {
            UsbCableStandIn current = live();
            if (current == null) {
                return false;
            }
            synchronized (current.claims) {
                return current.claims.get(usbInterface.getId()) == this;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbCableStandIn current = live();
            Channel channel = current == null ? null : current.channels.get(endpoint.getAddress());
            if (channel == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                channel.write(buffer, offset, length);
                return length;
            }
            try {
                return channel.readInto(buffer, offset, length, timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Implementation
        protected void close() {
            UsbCableStandIn current = cable;
            if (current != null) {
                synchronized (current.claims) {
                    current.claims.values().remove(this);
                }
            }
            closed = true;
        }
    }

    /** The system's USB service, with the permission prompt the app's request opens. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            startOfTest();
            requestedDevices.add(device);
            requests.add(pendingIntent);
        }
    }
}
