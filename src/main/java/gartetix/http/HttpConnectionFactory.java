package gartetix.http;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates instances of HttpConnection objects with a thread pool executor.
 */
public class HttpConnectionFactory {
    /**
     * One pool is shared by every connection this factory creates. The factory never shuts the
     * pool down.
     */
    private final ExecutorService executor;
    /**
     * A connection returned instead of a new one, if set.
     */
    private HttpConnection connection;

    /**
     * Constructor.
     *
     * @param threadPoolSize    Number of threads in the pool
     */
    public HttpConnectionFactory(int threadPoolSize) {
        this.executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * Create an instance of HttpConnection.
     *
     * @param address   An IP address
     * @param port      A port
     *
     * @return      HttpConnection
     */
    public HttpConnection createConnection(
            InetAddress address,
            int port
    ) {
        // Once a connection is set, the address and port are ignored and every caller gets that
        // same instance.
        if (connection != null) {
            return connection;
        } else {
            // New connections are given the pool, so their non-sync calls run asynchronously.
            final HttpConnection TransferClient = new HttpConnection(
                    address,
                    port
            );
            TransferClient.setExecutor(executor);

            return TransferClient;
        }
    }

    /**
     * Set an instance of HttpConnection to be returned instead of new ones.
     *
     * @param TransferClient    A connection
     */
    public void setConnection(HttpConnection TransferClient) {
        this.connection = TransferClient;
    }
}
