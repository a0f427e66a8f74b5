/*
 * Wraps one TCP socket with two single-thread executors, one for reads and one for writes, so each
 * public read or send call only queues a task and returns. The constructors call setUp to set the
 * read timeout and create the executors. The address-based constructor then queues the connect on
 * the write executor, so sends issued right after construction wait for the connect attempt. Reads
 * take three forms: a four-character length header plus body, a chunk ending in CRLF, or text
 * ending with a root closing tag. Results and failures go to the listener on the worker thread
 * that produced them.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import packet.PacketHeader;

public class SocketConnection {

    private Socket socket;
    private int port;
    private InetAddress address;
    private SocketCallback listener;

    //thread机制
    private ExecutorService readExecutor;
    private ExecutorService writeExecutor;

    /**
     * setUp applies this as SO_TIMEOUT, so a blocking read that waits longer than 10000 ms throws
     * SocketTimeoutException, an IOException that each read path turns into a failure or an early
     * stop.
     */
    private final int timeoutMillis = 1000 * 10;

    /**
     * setUp must run before connectAsync, because connectAsync does nothing when the write
     * executor was never created.
     */
    public SocketConnection(InetAddress address, int port, SocketCallback l) {
        this.address = address;
        this.port = port;
        this.listener = l;
        this.socket = new Socket();

        setUp();
        connectAsync();
    }

    /**
     * No connect is queued here, so the given socket is expected to be usable as it is.
     */
    public SocketConnection(Socket socket, SocketCallback l) {
        this.socket = socket;
        this.listener = l;

        setUp();
    }

    /**
     * Uses the write executor so that its single thread holds back any queued send until the
     * connect has finished or failed.
     */
    private void connectAsync() {
        if (writeExecutor == null) {
            return;
        }
        if (writeExecutor.isShutdown() || writeExecutor.isTerminated()) {
            return;
        }

        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectSocket();
            }
        });
    }

    private void setUp() {
        try {
            socket.setSoTimeout(timeoutMillis);
        } catch (SocketException e) {
            // Failure here is reported through onFailed, the same callback notifyFailure uses, and
            // the executors are never created, so every public read and send call becomes a
            // no-op.
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        readExecutor = Executors.newSingleThreadExecutor();
        writeExecutor = Executors.newSingleThreadExecutor();

        // Each executor's first task raises the priority of its only thread, and that thread runs
        // every later task of the same executor.
        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            }
        });
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            }
        });
    }

    /**
     * Callbacks run synchronously on the worker thread, so a slow listener delays the next queued
     * task of that executor.
     */
    private void runCallback(Runnable r) {
        r.run();
    }

    private void connectSocket() {
        if (address == null || port == 0) {
            notifyFailure();
            return;
        }

        InetSocketAddress endpoint = new InetSocketAddress(address, port);

        // The loop repeats only while connect returns without the socket reporting connected. Any
        // IOException, such as a refused connection, reports one failure and ends the attempt.
        // Because connect is called without a timeout argument, it can block until the operating
        // system gives up.
        while (!socket.isConnected()) {
            try {
                socket.connect(endpoint); // blocking
            } catch (IOException e) {
                notifyFailure();
                break;
            }
        }
    }

    private void notifyFailure() {
        runCallback(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onFailed();
            }
        });
    }

    /**
     * Takes a header such as "0012", for which readHeaderLength gives 12, and then has readBytes
     * collect exactly 12 bytes before onReadBytes receives them.
     */
    private void readFramed() {
        int bodyLength = readHeaderLength();

        // A header of "0000", a non-numeric header or a short header read, giving 0 or -1, ends
        // here with one onFailed call.
        if (bodyLength <= 0) {
            notifyFailure();
            return;
        }

        final byte[] body = readBytes(bodyLength);

        if (body == null) {
            notifyFailure();
            return;
        }

        runCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReadBytes(body);
                }
            }
        });
    }

    /**
     * Collects bytes until a read either returns fewer than 1024 bytes or ends with CRLF. The
     * result, without that trailing CRLF, then goes to Message.parse.
     */
    private void readDelimitedMessage() {
        int bufferSize = 1024;

        byte[] bufferArray = new byte[bufferSize];
        byte[] delimiter = "\r\n".getBytes();
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        boolean reachedEOF = false;

        while (!reachedEOF) {
            try {
                int bytesRead = this.socket.getInputStream().read(bufferArray, 0, bufferSize);
                if (bytesRead < 0) {
                    break;
                }
                int bytesToWrite = bytesRead; //write until delimiter if deteced

                // For example, a read of 14 bytes ending in CR LF gives start 12, so only the
                // first 12 bytes are kept and the loop stops.
                if (bytesRead >= delimiter.length) {
                    //check if tail match delimiter, then write tail - delimiter.lenght
                    int start = bytesRead - delimiter.length;
                    reachedEOF = true;
                    for (int i = 0; i < delimiter.length; i++) {
                        if (delimiter[i] != bufferArray[start + i]) {
                            reachedEOF = false;
                            break;
                        }
                    }

                    if (reachedEOF) {
                        bytesToWrite = start;
                    }
                }

                byteOutput.write(bufferArray, 0, bytesToWrite);
                // A read shorter than the buffer ends the loop whether or not the CRLF was found.
                // A full 1024-byte read without a CRLF at its end makes the loop read again.
                if (bytesRead < bufferSize) {
                    reachedEOF = true;
                }
            } catch (IOException e) {
                break;
            }
        }

        if (!reachedEOF) {
            notifyFailure();
            return;
        }

        final Message message = Message.parse(byteOutput.toByteArray());
        runCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRead(message);
                }
            }
        });
    }

    /**
     * Works like readDelimitedMessage but keeps every byte read, trailing CRLF included, and
     * delivers the bytes as text through onReadText.
     */
    private void readXmlUntilRoot() {
        int bufferSize = 1024;

        byte[] bufferArray = new byte[bufferSize];
        byte[] rootEnding = "</root>".getBytes();
        byte[] delimiter = "\r\n".getBytes();
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        boolean reachedEOF = false;

        while (!reachedEOF) {
            try {
                int bytesRead = this.socket.getInputStream().read(bufferArray, 0, bufferSize);
                if (bytesRead < 0) {
                    break;
                }

                // For a 40-byte read, start is 40 - 7 - 2 = 31, so bytes 31 to 37 are compared
                // with the closing tag and the last two bytes are not compared.
                if (bytesRead >= rootEnding.length + delimiter.length) {
                    //check if the root ending comes right before the trailing delimiter
                    int start = bytesRead - rootEnding.length - delimiter.length;
                    reachedEOF = true;
                    for (int i = 0; i < rootEnding.length; i++) {
                        if (rootEnding[i] != bufferArray[start + i]) {
                            reachedEOF = false;
                            break;
                        }
                    }
                }

                byteOutput.write(bufferArray, 0, bytesRead);
                if (bytesRead < bufferSize) {
                    reachedEOF = true;
                }
            } catch (IOException e) {
                break;
            }
        }

        if (!reachedEOF) {
            notifyFailure();
            return;
        }

        // Decodes with the platform default charset, the same charset that getBytes used for the
        // markers above.
        final String xml = new String(byteOutput.toByteArray());

        runCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReadText(xml);
                }
            }
        });
    }

    private void writeData(byte[] data, boolean withHeader) {
        // the length header holds at most four digits
        if (data.length == 0 || data.length > 9999) {
            notifyFailure();
            return;
        }

        if (withHeader) {
            try {
                // The header is written in its own call before the body, so a failed header write
                // means the body is never sent.
                byte[] packetLengthBytes = new PacketHeader(data.length, 4).toString().getBytes();
                this.socket.getOutputStream().write(packetLengthBytes, 0, packetLengthBytes.length);
            } catch (IOException e) {
                notifyFailure();
                return;
            }
        }

        try {
            this.socket.getOutputStream().write(data, 0, data.length);
        } catch (IOException e) {
            notifyFailure();
            return;
        }

        // onSent means the bytes were handed to the socket stream without an exception, not that
        // the peer received them.
        runCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSent();
                }
            }
        });
    }

    private void writeText(String text) {
        // add \r\n
        if (!socket.isConnected()) {
            notifyFailure();
            return;
        }

        // CRLF is the terminator that readDelimitedMessage looks for at the end of a chunk. The
        // text is encoded with the platform default charset.
        byte[] data = (text + "\r\n").getBytes();

        try {
            this.socket.getOutputStream().write(data, 0, data.length);
        } catch (IOException e) {
            notifyFailure();
            return;
        }

        runCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSent();
                }
            }
        });
    }

    /**
     * Fills a buffer of exactly bodyLength bytes, reading at most 1024 bytes per call. For 2500
     * bytes that takes at least three reads, and more when the stream returns fewer bytes than
     * asked.
     */
    private byte[] readBytes(int bodyLength) {
        int maxRead = 1024;
        byte[] body = new byte[bodyLength];
        int offset = 0;
        int remain = bodyLength;
        int bytesRead;

        int bytesToRead;
        while (remain > 0) {
            bytesToRead = Math.min(maxRead, remain);
            try {
                bytesRead = this.socket.getInputStream().read(body, offset, bytesToRead);
                if (bytesRead < 0) {
                    break;
                }
                // Advancing offset by the count actually read lets a short read resume where it
                // stopped.
                remain -= bytesRead;
                offset += bytesRead;
            } catch (IOException e) {
                break;
            }
        }

        // A stream end or an IOException leaves remain above zero, so the caller gets null and
        // reports failure, and a partly filled buffer is never returned.
        if (remain == 0) {
            return body;
        }

        return null;
    }

    // the header is the body length written as four characters
    private int readHeaderLength() {
        // Makes a single read call. If it returns fewer than four bytes, whether from a stream end
        // (-1) or an IOException that leaves bytesRead at 0, the result is -1.
        byte[] headerBytes = new byte[4];

        int bytesRead = 0;
        try {
            bytesRead = this.socket.getInputStream().read(headerBytes, 0, 4);
        } catch (IOException e) {
        }
        if (bytesRead != 4) {
            return -1;
        }

        String lenStr = new String(headerBytes, StandardCharsets.UTF_8);
        int result = -1;
        try {
            // "0042" parses to 42, and text that parseInt rejects leaves result at -1. "-012"
            // gives -12, which readFramed also treats as a failure.
            result = Integer.parseInt(lenStr);
        } catch (NumberFormatException ignored) {}
        return result;
    }

    // MARK: PUBLIC

    public void close() {
        // shutdownNow drops queued tasks and interrupts the running one. A socket read does not
        // respond to interruption, but closing the socket below makes a blocked read throw.
        if (readExecutor != null && !readExecutor.isShutdown() && !readExecutor.isTerminated()) {
            readExecutor.shutdownNow();
        }
        if (writeExecutor != null && !writeExecutor.isShutdown() && !writeExecutor.isTerminated()) {
            writeExecutor.shutdownNow();
        }
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (IOException ignored) {

            }
        }

        this.port = 0;
        this.address = null;
        // With the listener cleared, a task still running after close finds it null and reports
        // nothing.
        this.listener = null;
    }

    /**
     * Each call queues exactly one frame read, so a caller wanting several frames calls again
     * after each result. The single read thread keeps reads in call order.
     */
    public void readData() {
        if (readExecutor == null || readExecutor.isShutdown() || readExecutor.isTerminated()) {
            return;
        }
        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readFramed();
            }
        });
    }

    public void readMessage() {
        if (readExecutor == null || readExecutor.isShutdown() || readExecutor.isTerminated()) {
            return;
        }

        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readDelimitedMessage();
            }
        });
    }

    public void readXml() {
        if (readExecutor == null || readExecutor.isShutdown() || readExecutor.isTerminated()) {
            return;
        }
        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readXmlUntilRoot();
            }
        });
    }

    /**
     * Sends run on the one write thread, so they reach the socket in call order, and one frame's
     * header and body are never split by another send.
     */
    public void sendData(final byte[] data, final boolean withHeader) {
        if (writeExecutor == null || writeExecutor.isShutdown() || writeExecutor.isTerminated()) {
            return;
        }
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeData(data, withHeader);
            }
        });
    }

    /**
     * After close or a failed setUp nothing is queued, and no callback fires.
     */
    public void sendText(final String text) {
        if (writeExecutor == null || writeExecutor.isShutdown() || writeExecutor.isTerminated()) {
            return;
        }
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeText(text);
            }
        });
    }
}
