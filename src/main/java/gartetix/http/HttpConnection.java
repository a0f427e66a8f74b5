package gartetix.http;

import urlpath.PathEncoder;
import app.logging.Logger;
import app.metrics.Stopwatch;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.ProviderException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

/**
 * Connect to a server to handle HTTP requests.
 */
public class HttpConnection {
    /**
     * Left null by the default and socket-only constructors, so requests that need to open a new
     * socket fail unless one is supplied.
     */
    private InetAddress address;
    private ProgressListener listener;
    /**
     * Passed to setConnectionClose as is, so true asks the server to close after each request.
     */
    protected boolean keepAlive;
    private int port;
    private int timeout;
    protected int sendBufferSize;
    protected int receiveBufferSize;
    protected Socket socket;
    private boolean closed;
    private ExecutorService executor;

    /**
     * Default constructor.
     */
    public HttpConnection() {
        this.keepAlive = true;
        this.sendBufferSize = 16384;
        this.receiveBufferSize = 1024;
    }

    /**
     * Initialize client with an IP address and port.
     *
     * @param address   An IP address
     * @param port      A port
     */
    public HttpConnection(InetAddress address, int port) {
        this.address = address;
        this.port = port;
        // Read timeout for non-chunked requests, in milliseconds: 20 * 1000 = 20000.
        this.timeout = 20 * 1000; // 20 seconds
        this.keepAlive = true;
        this.sendBufferSize = 16384;
        this.receiveBufferSize = 1024;
    }

    /**
     * Initialize connection with a socket.
     *
     * @param socket    An opened socket.
     */
    public HttpConnection(Socket socket) {
        this.socket = socket;
        this.keepAlive = false;
        try {
            this.sendBufferSize = socket.getSendBufferSize();
            this.receiveBufferSize = socket.getReceiveBufferSize();
        } catch (SocketException e) {}
    }

    /**
     * Run the request on the executor if one is set, otherwise on the calling thread.
     *
     * @param method                An HTTP method
     * @param path                  An HTTP path
     * @param contentType           An HTTP content type
     * @param contentName           An HTTP content name
     * @param contentRange          An HTTP content range
     * @param disposition           An HTTP content disposition
     * @param contentPayload        An HTTP content payload
     * @param contentDate           An HTTP content date
     * @param proxyAuthorization    A proxy authorization header
     * @param body                  An HTTP request body
     * @param inputStream           An input stream.
     * @param callback              A callback for the response
     */
    private void dispatch(
            final String method,
            final String path,
            final String contentType,
            final String contentName,
            final ContentRange contentRange,
            final ContentDisposition disposition,
            final ContentPayload contentPayload,
            final HttpDateHeader contentDate,
            final TokenAuthorization proxyAuthorization,
            final byte[] body,
            final InputStream inputStream,
            final ResponseCallback callback) {
        // With an executor the call returns at once and the callback runs on a pool thread.
        // Without one, the callback runs before this method returns.
        if (executor != null) {
            dispatchAsync(
                    method,
                    path,
                    contentType,
                    contentName,
                    contentRange,
                    disposition,
                    contentPayload,
                    contentDate,
                    proxyAuthorization,
                    body,
                    inputStream,
                    callback
            );
        } else {
            performRequest(
                    method,
                    path,
                    contentType,
                    contentName,
                    contentRange,
                    disposition,
                    contentPayload,
                    contentDate,
                    proxyAuthorization,
                    body,
                    inputStream,
                    callback
            );
        }
    }

    /**
     * Run the request on the executor.
     *
     * @param method                An HTTP method
     * @param path                  An HTTP path
     * @param contentType           An HTTP content type
     * @param contentName           An HTTP content name
     * @param contentRange          An HTTP content range
     * @param disposition           An HTTP content disposition
     * @param contentPayload        An HTTP content payload
     * @param contentDate           An HTTP content date
     * @param proxyAuthorization    A proxy authorization
     * @param body                  An HTTP request body
     * @param inputStream           An input stream
     * @param callback              A callback for the response
     */
    private void dispatchAsync(
            final String method,
            final String path,
            final String contentType,
            final String contentName,
            final ContentRange contentRange,
            final ContentDisposition disposition,
            final ContentPayload contentPayload,
            final HttpDateHeader contentDate,
            final TokenAuthorization proxyAuthorization,
            final byte[] body,
            final InputStream inputStream,
            final ResponseCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                performRequest(
                        method,
                        path,
                        contentType,
                        contentName,
                        contentRange,
                        disposition,
                        contentPayload,
                        contentDate,
                        proxyAuthorization,
                        body,
                        inputStream,
                        callback
                );
            }
        });
    }

    /**
     * Send transfer request synchronously.
     *
     * @param method                An HTTP method
     * @param path                  An HTTP path
     * @param contentType           An HTTP content type
     * @param contentName           An HTTP content name
     * @param contentRange          An HTTP content range
     * @param disposition           An HTTP content disposition
     * @param contentPayload        An HTTP content payload
     * @param contentDate           An HTTP content date
     * @param proxyAuthorization    A proxy authorization
     * @param body                  An HTTP request body
     * @param inputStream           An input stream
     *
     * @return                      A result object
     */
    private HttpResult executeSync(
            final String method,
            final String path,
            final String contentType,
            final String contentName,
            final ContentRange contentRange,
            final ContentDisposition disposition,
            final ContentPayload contentPayload,
            final HttpDateHeader contentDate,
            final TokenAuthorization proxyAuthorization,
            final byte[] body,
            final InputStream inputStream) {
        // The semaphore starts with one permit, so tryAcquire succeeds at once and never waits.
        // The result is complete only because performRequest runs on this thread and invokes the
        // callback before returning.
        final Semaphore semaphore = new Semaphore(1);
        final HttpResponse[] responses = new HttpResponse[1];
        final Exception[] exceptions = new Exception[1];
        performRequest(
                method,
                path,
                contentType,
                contentName,
                contentRange,
                disposition,
                contentPayload,
                contentDate,
                proxyAuthorization,
                body,
                inputStream,
                new ResponseCallback() {
                    @Override
                    public void onResponse(HttpConnection transfer, HttpResponse response) {
                        responses[0] = response;
                        semaphore.release();
                    }

                    @Override
                    public void onError(HttpConnection transfer, Exception exception) {
                        exceptions[0] = exception;
                        semaphore.release();
                    }
                }
        );

        // If no callback fired, for example because the socket never connected, both fields of the
        // result are null.
        semaphore.tryAcquire();
        return new HttpResult(responses[0], exceptions[0]);
    }

    /**
     * Transfer a request and handle the response with a callback.
     *
     * @param method                An HTTP method
     * @param path                  An HTTP path
     * @param contentType           An HTTP content type
     * @param contentName           An HTTP content name
     * @param contentRange          An HTTP content range
     * @param disposition           An HTTP content disposition
     * @param contentPayload        An HTTP content payload
     * @param contentDate           An HTTP content date
     * @param proxyAuthorization    A proxy authorization
     * @param body                  An HTTP request body
     * @param inputStream           An input stream.
     * @param callback              A callback for the response
     */
    private synchronized void performRequest(
            String method,
            String path,
            String contentType,
            String contentName,
            ContentRange contentRange,
            ContentDisposition disposition,
            ContentPayload contentPayload,
            HttpDateHeader contentDate,
            TokenAuthorization proxyAuthorization,
            byte[] body,
            InputStream inputStream,
            ResponseCallback callback
    ) {
        // Only IOException and ProviderException are turned into onError. Any other runtime
        // exception reaches the caller, or the executor thread.
        try {
            sendRequest(
                    method,
                    path,
                    contentType,
                    contentName,
                    contentRange,
                    disposition,
                    contentPayload,
                    contentDate,
                    proxyAuthorization,
                    body,
                    inputStream,
                    callback
            );
        } catch (IOException | ProviderException e) {
            final String message = "Connection could not connect. error=" + e.toString();

            // The caller's stream is closed on failure, so a retry needs a fresh stream.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    final String error1 = "could not close an input stream. error=" + e2.toString();
                    Logger.error("m2ios", error1);
                }
            }

            // Close the socket so that the next request opens a new one.
            try {
                closeSocket(true);
            } catch (IOException e2) {
                final String error2 = "could not close socket. error=" + e2.toString();
                Logger.error("network", error2);
            }
            if (callback != null) {
                // The connection argument is null because the socket has just been closed and this
                // instance should not be reused as is.
                callback.onError(null, e);
            }
        }
    }

    /**
     * Set the flag that decides the Connection header of requests.
     *
     * @param keepAlive     If true, the Connection header is close; otherwise keep-alive
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Close the connection socket.
     *
     * @param force     Force the closing of connection
     */
    protected void closeSocket(final boolean force) throws IOException {
        // A false force leaves the socket open and closed unchanged, which is how keep-alive
        // responses keep the connection.
        if (socket != null && force) {
            socket.close();
            socket = null;
            this.closed = true;
        }
    }

    /**
     * Delete from the server.
     *
     * @param path          A path
     * @param callback      A response callback
     */
    public void delete(
            final String path,
            final ResponseCallback callback) {
        dispatch(
                "DELETE", // method
                path,
                null, // contentType
                null, // contentName
                null, // contentRange
                null, // disposition
                null, // contentPayload
                null, // contentDate
                null, // proxyAuthorization
                null, // body
                null, // inputStream
                callback
        );
    }

    /**
     * Delete from the server synchronously.
     *
     * @param path      A path
     *
     * @return          A result
     */
    public HttpResult deleteSync(final String path) {
        return executeSync(
                "DELETE", // method
                path,
                null, // contentType
                null, // contentName
                null, // contentRange
                null, // disposition
                null, // contentPayload
                null, // contentDate
                null, // proxyAuthorization
                null, // body
                null  // inputStream
        );
    }

    /**
     * Get from server.
     *
     * @param path      A path
     * @param callback  A response callback
     */
    public void get(
            final String path,
            final ResponseCallback callback) {
        dispatch(
                "GET", // method
                path,
                null, // contentType
                null, // contentName
                null, // contentRange
                null, // disposition
                null, // contentPayload
                null, // contentDate
                null, // proxyAuthorization
                null, // body
                null, // inputStream
                callback
        );
    }

    /**
     * Get from server synchronously.
     *
     * @param path      A path
     *
     * @return          A result
     */
    public HttpResult getSync(final String path) {
        return executeSync(
                "GET", // method
                path,
                null, // contentType
                null, // contentName
                null, // contentRange
                null, // disposition
                null, // contentPayload
                null, // contentDate
                null, // proxyAuthorization
                null, // body
                null // inputStream
        );
    }

    /**
     * Get the send buffer size.
     *
     * @return      A buffer size in bytes
     */
    public int getSendBufferSize() {
        return this.sendBufferSize;
    }

    /**
     * Check if connection is closed.
     *
     * @return      boolean
     */
    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Transfer a request and handle the response.
     *
     * @param method                An HTTP method
     * @param path                  An HTTP path.
     * @param contentType           An HTTP content type.
     * @param contentName           An HTTP content name.
     * @param contentRange          An HTTP content range
     * @param disposition           An HTTP content disposition
     * @param contentPayload        An HTTP content payload
     * @param contentDate           An HTTP content date
     * @param proxyAuthorization    A proxy authorization
     * @param body                  An HTTP request body. An input stream must be null.
     * @param inputStream           An input stream. The body must be null.
     * @param callback              A callback for the response
     */
    protected void sendRequest(
            String method,
            String path,
            String contentType,
            String contentName,
            ContentRange contentRange,
            ContentDisposition disposition,
            ContentPayload contentPayload,
            HttpDateHeader contentDate,
            TokenAuthorization proxyAuthorization,
            byte[] body,
            InputStream inputStream,
            ResponseCallback callback
    ) throws IOException {
        // Time from the start of this method until the body has been flushed, in seconds. It stays
        // 0.0 when no header bytes are sent.
        double startDelta = 0.0;
        final Stopwatch startWatch = new Stopwatch();
        startWatch.start();

        // Encode path.
        if (path == null) {
            // A null path becomes the root, and a relative path gets a leading slash, before
            // encoding.
            path = "/";
        } else if (!path.startsWith("/")) {
            path = "/" + path;
        }

        final PathEncoder encoder = new PathEncoder(path);
        path = encoder.normalize();

        // Handle chunks.
        boolean isChunkedTransfer = contentRange == null && inputStream != null;

        // Chunked transfers use no read timeout.
        int socketTimeout = isChunkedTransfer ? 0 : timeout;

        // Use given address and port.
        InetSocketAddress socketAddress = new InetSocketAddress(this.address, this.port);

        // Connect socket to the server.
        if (socket == null) {
            // An existing socket is reused across requests until closeSocket drops it.
            socket = new Socket();
        }

        if (!socket.isConnected()) {
            // These fixed sizes replace the socket's defaults for newly connected sockets only,
            // and are independent of the sendBufferSize and receiveBufferSize fields.
            socket.setSendBufferSize(4210688);
            socket.setReceiveBufferSize(16384);
            socket.setSoTimeout(socketTimeout);
            socket.connect(socketAddress);
        }

        // Check if socket is connected or return.
        if (!socket.isConnected()) {
            // Returning here invokes no callback, so an asynchronous caller would never hear back.
            return;
        }

        // Set up OutputStream.
        OutputStream os = new BufferedOutputStream(socket.getOutputStream(), sendBufferSize);
        HeadersHolder holder = new HeadersHolder();
        HttpMessage header = holder.getHeaders();

        // Populate header with given values.
        header.setMethod(method);
        // keepAlive true produces "Connection: close" (see setKeepAlive).
        header.setConnectionClose(this.keepAlive);

        if (contentType != null) {
            header.setContentType(contentType);
        }

        // An empty body gets no Content-Length from this method, so the header keeps its default
        // of 0.
        if (body != null && body.length > 0) {
            header.setContentLength(body.length);
        } else if (contentRange != null){
            header.setContentLength(contentRange.getLength());
        }

        header.setRange(contentRange);
        header.setDisposition(disposition);
        header.setPayload(contentPayload);
        header.setDate(contentDate);
        header.setProxyAuthorization(proxyAuthorization);
        if (isChunkedTransfer) {
            header.setTransferEncoding(new TransferEncoding(TransferEncoding.CHUNKED));
        }

        // Set path.
        header.setPath(path);

        // Convert the header into bytes.
        final byte[] bytes = header.toBytes();
        // Whether the connection is closed after the response.
        boolean shouldClose = true;
        // Whether a 2xx response was received.
        boolean succeeded = false;
        int statusCode = 0;
        double writeWatchSeconds = 0.0;
        double readWatchSeconds = 0.0;
        double responseMedian = 0.0;
        double responseImport = 0.0;
        long totalWrittenBytes = 0;
        // The input stream is closed at the end if finished is true.
        boolean finished = false;
        InputStream is = null;
        HttpResponse response = null;

        // Send header to the server.
        if (bytes != null) {
            os.write(bytes);

            // Send body to the server.
            if (body != null && body.length > 0) {
                // Writes the body in slices of at most sendBufferSize. For example, 40000 bytes
                // with a 16384 buffer go out as 16384, 16384 and 7232.
                int bufferSize = sendBufferSize;
                int totalBytesLeft = body.length;
                int writeSize = Math.min(body.length, bufferSize);
                int position = 0;

                while (totalBytesLeft > 0) {
                    os.write(body, position, writeSize);
                    position += writeSize;
                    totalBytesLeft -= writeSize;
                    // Set size for the next chunk, or write the rest.
                    writeSize = Math.min(totalBytesLeft, bufferSize);
                }
                totalWrittenBytes = body.length;
            } else if (contentRange != null && inputStream != null) {
                int bufferSize = sendBufferSize;
                byte[] buffer = new byte[bufferSize];
                // The stream is closed afterwards only if this range reaches the total. For
                // example, start 0, length 100 and total 100 closes it; total 300 leaves it open
                // for the next range.
                long maximumBytes = contentRange.getStart() + contentRange.getLength();
                finished = maximumBytes == contentRange.getTotal();
                // The cast limits a single range to Integer.MAX_VALUE bytes.
                int totalBytesLeft = (int) contentRange.getLength();
                int chunkBytesLeft = Math.min(totalBytesLeft, bufferSize);
                final Stopwatch watch = new Stopwatch();

                // Read and write bytes from the input stream.
                while (totalBytesLeft > 0) {
                    watch.start();
                    // A read returning -1 before the range is filled fails the request.
                    final int readBytes = inputStream.read(buffer, 0, chunkBytesLeft);
                    readWatchSeconds += watch.getElapsedSeconds();
                    if (readBytes < 0) {
                        throw new IOException("input stream ended before the range was read");
                    }
                    watch.start();
                    os.write(buffer, 0, readBytes);
                    writeWatchSeconds += watch.getElapsedSeconds();
                    totalBytesLeft -= readBytes;
                    chunkBytesLeft = Math.min(totalBytesLeft, bufferSize);
                }

                totalWrittenBytes = contentRange.getLength();
            } else if (isChunkedTransfer) {
                int chunkBufferSize = sendBufferSize;
                byte[] chunkBuffer = new byte[chunkBufferSize];
                long totalBytesToProgress = 0;
                // Progress is reported after more than 4 * 1024 * 1024 = 4194304 bytes have
                // accumulated since the last report.
                final long safeDifference = 4 * 1024 * 1024; // 4MB
                double totalWriteSeconds = 0;
                double totalReadSeconds = 0;
                Exception failure = null;
                final Stopwatch stopwatch = new Stopwatch();
                // Flush writer.
                os.flush();

                try {
                    // Read chunk into buffer.
                    stopwatch.start();
                    int readBytes = inputStream.read(chunkBuffer);
                    totalReadSeconds += stopwatch.getElapsedSeconds();

                    // Loop chunks insofar as there are available bytes.
                    while (readBytes >= 0) {
                        totalWrittenBytes += readBytes;
                        totalBytesToProgress += readBytes;

                        if (readBytes > 0) {
                            stopwatch.start();
                            // Get the length and convert it to a hexadecimal string.
                            long chunkLength = (long) readBytes;
                            // Each chunk is framed as hex length, CRLF, data, CRLF. For example,
                            // 4096 bytes are written as "1000\r\n" followed by the data and
                            // "\r\n".
                            os.write(Integer.toHexString((int) chunkLength).getBytes());
                            os.write("\r\n".getBytes());

                            // Write buffer to the stream.
                            os.write(chunkBuffer, 0, readBytes);
                            os.write("\r\n".getBytes());

                            // Flush after each chunk.
                            os.flush();
                            totalWriteSeconds += stopwatch.getElapsedSeconds();
                        }

                        if (totalBytesToProgress > safeDifference) {
                            if (listener != null) {
                                listener.onProgress(totalBytesToProgress);
                            }
                            // Reset total.
                            totalBytesToProgress = 0;
                        }

                        // Read the next set of bytes.
                        stopwatch.start();
                        readBytes = inputStream.read(chunkBuffer);
                        totalReadSeconds += stopwatch.getElapsedSeconds();
                    }
                } catch (Exception e) {
                    // A failure stops the transfer without sending the terminating chunk, so the
                    // server does not see a well-formed but truncated body.
                    Logger.error("io", "failed to read input stream. error=" + e.toString());
                    throw new IOException("failed to read input stream. error=" + e.toString(), e);
                }
                if (failure == null) {
                    try {
                        // Reports the bytes left over since the last threshold report, which may
                        // be zero.
                        if (listener != null) {
                            listener.onProgress(totalBytesToProgress);
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    final String message = "failed to read input stream. error=" + failure.toString();
                    Logger.error("io", message);
                }
                stopwatch.start();
                // Send terminating zero string.
                final String terminatingString = Integer.toHexString(0);
                // The "0" chunk followed by two CRLFs ends a chunked body that has no trailers.
                os.write(terminatingString.getBytes());
                final String message = "\r\n" + "\r\n";
                os.write(message.getBytes());
                totalWriteSeconds += stopwatch.getElapsedSeconds();
                writeWatchSeconds = totalWriteSeconds;
                readWatchSeconds = totalReadSeconds;
                finished = true;
            }
            // Ensure the body was sent to the server.
            os.flush();
            startDelta = startWatch.getElapsedSeconds();

            // Set up InputStream.
            startWatch.start();
            is = socket.getInputStream();

            // Read headers and body.
            final HttpResponseReader responseReader = new HttpResponseReader();
            response = responseReader.read(is, receiveBufferSize);

            if (response != null) {
                final HttpMessage responseHeader = response.getHeaders();

                if (responseHeader != null) {
                    // The name is misleading: this is true when the response is not keep-alive,
                    // meaning the streams and socket are closed.
                    shouldClose = responseHeader.isKeepAlive();
                    statusCode = responseHeader.getStatusCode();
                    // Only 2xx statuses count as success. For example, 204 / 100 == 2 but 304 /
                    // 100 == 3.
                    if (statusCode / 100 == 2) {
                        final ServerTiming timing = responseHeader.getServerTiming();
                        if (timing != null) {
                            // Get response median seconds.
                            final ServerTimingMetric responseMetric = timing.getResponse();
                            if (responseMetric != null) {
                                responseMedian += responseMetric.getDuration();
                            }

                            final ServerTimingMetric importMetric = timing.getImport();
                            if (importMetric != null) {
                                responseImport += importMetric.getDuration();
                            }
                        }
                        succeeded = true;
                    }
                }
            }
        }

        // Close the streams and socket.
        if (shouldClose) {
            // On keep-alive, the streams and socket stay open for the next request on this
            // connection.
            os.close();
        }
        if (is != null && shouldClose) {
            is.close();
        }
        if (inputStream != null && finished) {
            inputStream.close();
        }
        // Measures from the start of the response read to after the cleanup, in seconds.
        this.closeSocket(shouldClose);
        double finishDelta = startWatch.getElapsedSeconds();

        if (callback != null) {
            if (succeeded) {
                // Pass the response to the final callback.
                response.setMinimum(startDelta);
                response.setMaximum(finishDelta);
                response.setMean(writeWatchSeconds);
                response.setStdDev(readWatchSeconds);
                response.setVariance(responseImport);
                response.setMedian(responseMedian);
                response.setLength(totalWrittenBytes);
                // Hands back this connection only when it is still open, so the callback can reuse
                // it.
                callback.onResponse(shouldClose ? null : this, response);
            } else {
                callback.onError(shouldClose ? null : this,
                        new Exception("server returned an unexpected code. code=" + statusCode));
            }
        }
    }

    /**
     * Send a post request to the server.
     *
     * @param path          A path
     * @param body          A request body
     * @param callback      A response callback
     */
    public void post(
            String path,
            byte[] body,
            ResponseCallback callback) {
        dispatch(
                "POST",     // method
                path,
                null,       // contentType
                null,       // contentName
                null,       // contentRange
                null,       // disposition
                null,       // contentPayload
                null,       // contentDate
                null,       // tokenAuthorization
                body,
                null,       // inputStream
                callback
        );
    }

    /**
     * Replace a resource on the server with an stream.
     *
     * @param path                  A path
     * @param contentType           A content type
     * @param contentName           A content name
     * @param contentRange          A content range
     * @param disposition           A content disposition
     * @param contentPayload        A content payload
     * @param contentDate           A content date
     * @param proxyAuthorization    A proxy authorization object
     * @param inputStream           An input stream
     * @param callback              A callback
     */
    public void putStream(
            String path,
            String contentType,
            String contentName,
            ContentRange contentRange,
            ContentDisposition disposition,
            ContentPayload contentPayload,
            HttpDateHeader contentDate,
            TokenAuthorization proxyAuthorization,
            InputStream inputStream,
            ResponseCallback callback
    ) {
        dispatch(
                "PUT", // method
                path,
                contentType,
                contentName,
                contentRange,
                disposition,
                contentPayload,
                contentDate,
                proxyAuthorization,
                null, // body
                inputStream,
                callback
        );
    }

    /**
     * Replace a resource on the server with a byte array.
     *
     * @param path          A path
     * @param contentType   A content type
     * @param body          A request body
     * @param callback      A response callback
     */
    public void putBytes(
            String path,
            String contentType,
            byte[] body,
            ResponseCallback callback) {
        dispatch(
                "PUT", // method
                path,
                contentType,
                null, // contentName
                null, // contentRange
                null, // disposition
                null, // contentPayload
                null, // contentDate
                null, // proxyAuthorization
                body,
                null, // inputStream
                callback
        );
    }

    /**
     * Replace a resource on the server with an stream synchronously.
     *
     * @param path                  A path
     * @param contentType           A content type
     * @param contentName           A content name
     * @param contentRange          A content range
     * @param disposition           A content disposition
     * @param contentPayload        A content payload
     * @param contentDate           A content date
     * @param proxyAuthorization    A proxy authorization object
     * @param inputStream           An input stream

     * @return                      A result
     */
    public HttpResult putStreamSync(
            String path,
            String contentType,
            String contentName,
            ContentRange contentRange,
            ContentDisposition disposition,
            ContentPayload contentPayload,
            HttpDateHeader contentDate,
            TokenAuthorization proxyAuthorization,
            InputStream inputStream) {
        return executeSync(
                "PUT", // method
                path,
                contentType,
                contentName,
                contentRange,
                disposition,
                contentPayload,
                contentDate,
                proxyAuthorization,
                null, // body
                inputStream
        );
    }

    /**
     * Replace a resource on the server with a byte array synchronously.
     *
     * @param path          A path
     * @param contentType   A content type
     * @param body          A request body

     * @return              A result
     */
    public HttpResult putBytesSync(
            String path,
            String contentType,
            byte[] body) {
        return executeSync(
                "PUT", // method
                path,
                contentType,
                null, // contentName
                null, // contentRange
                null, // disposition
                null, // contentPayload
                null, // contentDate
                null, // proxyAuthorization
                body,
                null  // inputStream
        );
    }

    /**
     * Set upload listener to notify progress.
     *
     * @param listener      An upload listener
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * A thread pool executor for non-blocking requests.
     *
     * @param executor      An ExecutorService object.
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Use an opened socket.
     *
     * @param socket        Opened socket.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }
}
