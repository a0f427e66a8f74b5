/*
 * Runs a data migration from this device to a host over HTTP. It first authenticates with an SRP
 * exchange on the plain port. It then swaps certificates encrypted with the SRP session key, runs
 * the migrators and reports progress and results to the host on the secure port. Control passes
 * through chained asynchronous callbacks: beginAuthentication leads to GET /srp,
 * computeClientProof, POST /srp and markAuthenticated, and startSecuring then leads to GET
 * /certificate, handleCertificate and POST /certificate. Shared mutable state includes the
 * connection state (guarded by the instance lock), the session key, the socket provider, the
 * parsed host status and one retry limiter used by every retrying request. Failures funnel through
 * handleError into stopMigration, which acts only once per instance.
 */
package app.migration2;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AnalyticsManager;
import app.auth.srp.SrpClient;
import app.crypto.SharedKeyCipher;
import app.data.DataCount;
import app.data.DataType;
import app.data.Migrator;
import app.data.MigratorFactory;
import app.error.AuthenticationError;
import app.error.HandshakeError;
import app.error.ProtocolError;
import app.init.CertificateManager;
import app.logging.Logger;
import app.metrics.MigrationReporter;
import app.metrics.Stopwatch;
import app.monitor.UsbSocketList;
import report.table.MetricsReport;
import m1.SimScanner;
import gartetix.http.ContentDisposition;
import gartetix.http.ContentRange;
import gartetix.http.HttpConnection;
import gartetix.http.HttpConnectionFactory;
import gartetix.http.HttpResponse;
import gartetix.http.ResponseCallback;
import gartetix.http.SslSocketProvider;

public class MigrationClient {
    /**
     * Receives lifecycle callbacks. onProgressUpdate sets it to null after any non-uploading
     * update, so events after that point reach no listener.
     */
    protected TransferListener listener;
    /**
     * Holds the string passed to beginAuthentication; computeClientProof hands it to SrpClient as
     * the identity.
     */
    private String username;
    /**
     * Parsed from the secure /status response; stays null until the first successful secure status
     * fetch, and startMigration reads it for the compression flag and the migrator factory.
     */
    private DeviceCapabilities hostInfo;
    /**
     * Parsed from the unsecured /status response and set back to null when that request fails;
     * handleError and beginAuthentication treat null as "host not answering".
     */
    private DeviceStatus hostStatus;
    private boolean usingTunnel;
    /**
     * Creates the sockets for every secure-port request; while it is null, the secure calls that
     * check it return early instead of sending.
     */
    private SslSocketProvider credentials;
    /**
     * One limiter shared by all retrying requests: a success resets it, an error uses up an
     * attempt, and cancelMigration disables it so pending retries give up.
     */
    private AttemptLimiter retryPolicy;
    private HttpConnectionFactory connections;
    private InetAddress hostAddress;
    /**
     * Plain port, used for unsecured status, SRP, precheck and certificate exchange; it is 0 until
     * setPort is called.
     */
    private int port;
    /**
     * Secure port, used for requests that carry a socket from credentials. No setter exists, so it
     * keeps the value a constructor gave it; handleError treats 0 as "no secure endpoint".
     */
    private int securePort;
    private String clientCertificate;
    /**
     * Read and written only inside blocks synchronized on this instance. beginAuthentication
     * requires None and startSecuring requires Authenticated, and every authentication error path
     * resets it to None.
     */
    private ConnectionState state;
    private List<String> inputMethodLanguages;
    private long activatedCellularPlans;
    /**
     * SRP session key set by computeClientProof. handleCertificate refuses to go on while it is
     * null, and sendClientCertificate encrypts with it.
     */
    private byte[] sharedKey;
    /**
     * Built by startMigration and null before that; stopMigration checks for null, while
     * collectVisibleMigrators relies on it being set.
     */
    private Migrator[] migrators;
    /**
     * Content types of the running migration, read by completeMigration to decide whether to
     * upload diagnostics and the performance table.
     */
    private ContentTypes options;
    private final Stopwatch stopwatch;
    private TransferProgressTracker progressTracker;
    /**
     * Makes stopMigration act once; nothing resets it, so an instance can end at most one
     * migration.
     */
    private boolean stopped;
    /**
     * Elapsed-realtime millis of the last progress update that passed the throttle in
     * sendProgress.
     */
    private long lastProgressTime;
    private String locale;

    /**
     * Starts in None with ports 0 and no socket provider, so secure-port calls do nothing until
     * the certificate exchange creates credentials.
     */
    public MigrationClient() {
        state = ConnectionState.None;
        connections = new HttpConnectionFactory(5);
        clientCertificate = new CertificateManager().getCertificatePem();
        hostAddress = null;
        port = 0;
        securePort = 0;
        locale = null;
        retryPolicy = new AttemptLimiter();
        stopwatch = new Stopwatch();
    }

    /**
     * Routes requests through the given connection to the loopback address. Credentials are
     * created at once, so secure-port calls work without SRP or the certificate exchange; the
     * state stays None from the delegated constructor.
     */
    public MigrationClient(HttpConnection connection) {
        this();
        usingTunnel = true;
        securePort = Integer.MAX_VALUE;
        connections.setConnection(connection);
        credentials = new SslSocketProvider();
        try {
            // A literal IPv4 address needs no name lookup, so the empty catch is only reached if
            // parsing fails, and hostAddress would then stay null.
            hostAddress = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {

        }
    }

    /**
     * For a host that is already secured: the state starts at Secured, so beginAuthentication and
     * startSecuring both return at once. This constructor does not delegate to the default one, so
     * clientCertificate stays null and port stays 0.
     */
    public MigrationClient(InetAddress hostAddress, int securePort) {
        state = ConnectionState.Secured;
        connections = new HttpConnectionFactory(5);
        this.hostAddress = hostAddress;
        this.securePort = securePort;
        credentials = new SslSocketProvider();
        locale = null;
        retryPolicy = new AttemptLimiter();
        stopwatch = new Stopwatch();

        Logger.info("network", String.format("Initialized client with secure host %s:%d", hostAddress.getHostAddress(), securePort));
    }

    public void setListener(TransferListener transferListener) {
        listener = transferListener;
    }

    public void setHostAddress(InetAddress address) {
        Logger.info("network", "Client will set host address to " + address.getHostAddress());
        hostAddress = address;
    }

    /**
     * The first non-null list wins and later calls are ignored; passing null leaves the slot open
     * for a later call.
     */
    public void setInputMethodLanguages(List<String> inputMethodLanguages) {
        if (this.inputMethodLanguages != null) return;
        this.inputMethodLanguages = inputMethodLanguages;
    }

    public void setActivatedCellularPlans(long activatedCellularPlans) {
        this.activatedCellularPlans = activatedCellularPlans;
    }

    public void setPort(int num) {
        Logger.info("network", "Client will set port to " + num);
        port = num;
    }

    /**
     * Same first-value-wins rule as the input method languages: once a non-null locale is stored,
     * later values are dropped.
     */
    public void setLocale(String value) {
        if (locale != null) {
            return;
        }
        locale = value;
    }

    /**
     * Reports whether requests go through a tunnel or USB connection, not whether the certificate
     * exchange has finished.
     */
    public boolean isSecure() {
        return usingTunnel;
    }

    public InetAddress getHostAddress() {
        return hostAddress;
    }

    public int getPort() {
        return port;
    }

    public int getSecurePort() {
        return securePort;
    }

    public DeviceCapabilities getHostInfo() {
        return hostInfo;
    }

    public void queryHostStatus(final StatusListener statusListener) {
        // This status will be retrieved from the non-secure port
        this.fetchHostStatus(new Runnable() {
            @Override
            public void run() {
                // hostStatus is null here when the request failed, so the status listener must
                // handle null.
                statusListener.onStatusReceived(hostStatus);
            }
        });
    }

    /**
     * Removal runs first. removeSim calls its runnable on success and on failure alike, so the
     * upload is tried either way, and doneRemoving becomes the upload's failure callback.
     */
    public void removeAndUploadSim(final Context context, final Runnable doneUploading, final Runnable doneRemoving) {
        removeSim(new Runnable() {
            @Override
            public void run() {
                uploadSim(context, doneUploading, doneRemoving);
            }
        });
    }

    /*
     * Methods to start the migration process, setup, and stop the migration.
     */

    public void start(final Context context, 
                      final ContentTypes contentTypes,
                      final ContentTypes excludedContentTypes,
                      final String [] appsToTransfer,                   
                      final long start,
                      final long length) {

        // When any USB sockets open, the first becomes the factory's shared connection and the
        // whole array later goes to the migrators as streams; with none, requests use the network
        // address.
        final UsbSocketList[] sockets = UsbSocketList.openAll(context);

        usingTunnel = (sockets != null && sockets.length > 0);
        if (usingTunnel) {
            connections.setConnection(sockets[0]);
        }

        // The secure status is fetched first so that hostInfo is set before startMigration reads
        // it. If every retry fails, handleError runs and the migration never starts.
        fetchSecureStatus(new Runnable() {
            public void run() {               
                startMigration(context, sockets, contentTypes, excludedContentTypes, appsToTransfer, start, length);
            }
        });
    }

    public void cancelMigration() {
        Logger.info("m2ios", "Migration cancelled by user.");

        // Disabling the limiter first makes in-flight retrying requests stop retrying instead of
        // reviving the session after the stop.
        retryPolicy.disable();
        // The error value handed to stopMigration comes from retryPolicy.takeCallback(); with
        // cancelled set, the outcome is Canceled unless success was already reported.
        stopMigration(false, true, retryPolicy.takeCallback());
    }

    public void beginAuthentication(String password) {
        // Only a client in None may start authenticating; any later state makes this call a no-op.
        synchronized (this) {
            if (state != ConnectionState.None) {
                return;
            }
        }

        username = password;

        fetchHostStatus(new Runnable() {
            @Override
            public void run() {
                // SRP runs only when the host answered and reports not ready. Example: a failed
                // status request leaves hostStatus null, so the listener gets onStarted and no SRP
                // request is sent.
                if (hostStatus != null && !hostStatus.isReady()) {
                    startSrpAuthentication();
                } else if (listener != null) {
                    listener.onStarted();
                }
            }
        });
    }

    public void startSecuring() {
        synchronized (this) {
            // Securing requires that markAuthenticated already ran; otherwise the call is dropped.
            if (state != ConnectionState.Authenticated) {
                return;
            }
        }

        requestCertificate();
    }

    /**
     * The precheck is independent of the connection state and never changes state or sharedKey;
     * its outcome reaches the listener through onSetupChanged or onCleanedUp.
     */
    public void startPrecheck(String password) {
        precheckSrp(password);
    }

    public void sendDeviceInfo() {
        // Without a socket provider the device info cannot go to the secure port, so the call only
        // logs and returns.
        if (credentials == null) {
            Logger.warn("m2ios", "NOT READY");
            return;
        }

        byte[] payload;

        try {
            JSONObject json = new JSONObject();
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("name", Build.MODEL);
            json.put("os", Build.VERSION.SDK_INT);
            json.put("version", "4.0.3");
            // A literal "?" is sent when setLocale was never called.
            json.put("locale", locale != null ? locale : "?");

            JSONArray inputMethodLanguages = new JSONArray();
            // An unset language list still sends an empty JSON array, so the key is always
            // present.
            if (this.inputMethodLanguages != null) {
                for (String s : this.inputMethodLanguages) {
                    inputMethodLanguages.put(s);
                }
            }

            json.put("input_method_languages", inputMethodLanguages);
            json.put("activated_cellular_plans", activatedCellularPlans);

            payload = json.toString().getBytes();
        } catch (JSONException e) {
            handleError(new HandshakeError("serialization", "post_client"));
            return;
        }

        // Each request gets its own connection and a fresh socket from credentials; connections
        // are not reused between calls.
        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                // After the host accepts the device info, the secure status is fetched again and
                // the listener gets onDeviceDiscovered with it.
                reportHostStatus();
            }

            @Override
            public void onError(HttpConnection request, java.lang.Exception exception) {
                handleError(new HandshakeError("network", "post_client", exception));
            }
        };

        Logger.info("network", "Sending device information to server.");
        connection.post("/client", payload, callback);
    }

    /**
     * The result reaches the listener through notifyPing as onPausedChanged(true or false); with
     * no credentials the method returns with no callback at all.
     */
    public void sendPing() {
        if (credentials == null)
            return;

        Logger.info("network", "/ping to " + hostAddress + ":" + securePort);

        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                Logger.info("network", "pong");
                notifyPing(true);
            }

            @Override
            public void onError(HttpConnection request, java.lang.Exception exception) {
                Logger.info("network", "/ping has failed.");
                notifyPing(false);
            }
        };

        Logger.info("network", "/ping");
        connection.get("/ping", callback);
    }

    /**
     * Like sendPing, but the result goes only to the given listener, which is never called when
     * credentials is null.
     */
    public void sendPingWithCallback(FlagListener flagListener) {
        if (credentials == null)
            return;

        Logger.info("network", "/ping to " + hostAddress + ":" + securePort);

        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                Logger.info("network", "pong");
                flagListener.onResult(true);
            }

            @Override
            public void onError(HttpConnection request, java.lang.Exception exception) {
                Logger.info("network", "/ping has failed.");
                flagListener.onResult(false);
            }
        };

        Logger.info("network", "/ping");
        connection.get("/ping", callback);
    }

    private void sendProgress(final float progress, final long seconds, final TransferState state) {
        if (credentials == null) {
            return;
        }

        // Only non-negative Uploading updates are throttled, to one per 6000 ms. Example: one sent
        // at t=10000 ms, one at 14000 dropped, one at 16000 sent. Terminal states always pass and
        // also reset the timer.
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            if (state == TransferState.Uploading && progress >= 0 && now - lastProgressTime < 6000) {
                return;
            }

            lastProgressTime = now;
        }

        final float actualProgress;
        final long actualSeconds;

        // Terminal states override the caller's numbers: Canceled and Failed send -1 and 0
        // seconds, and Completed sends 1 and 0. So the 60 seconds stopMigration passes for a
        // failure goes out as 0.
        switch (state) {
        case Canceled:
        case Failed:
            actualProgress = -1.f;
            actualSeconds = 0;
            break;
        case Completed:
            actualProgress = 1.f;
            actualSeconds = 0;
            break;

        default:
            actualProgress = progress;
            actualSeconds = seconds;
            break;
        }

        final TransferResult result = new TransferResult(actualProgress, actualSeconds, state);
        final byte[] payload = result.toBytes();

        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        // Both outcomes update the listener, so a host that drops the POST does not stall local
        // progress or the final cleanup.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                onProgressUpdate(actualProgress, actualSeconds, state);
            }

            @Override
            public void onError(HttpConnection request, java.lang.Exception exception) {
                onProgressUpdate(actualProgress, actualSeconds, state);
            }
        };

        connection.post("/progress", payload, callback);
    }

    /**
     * Runs after each progress POST, whatever its result.
     */
    private void onProgressUpdate(float progress, long seconds, TransferState state) {
        TransferListener listener = this.listener;
        if (listener == null) {
            return;
        }

        // Only Uploading reports progress, with done always false. Any other state ends the
        // session for the listener: onFinished(Cleanup), then the listener is cleared so later
        // updates are ignored.
        if (state == TransferState.Uploading) {
            boolean done = false;

            new StringBuilder().append("Client will update the progress. progress=").append(progress).append(", remaining_time=").append(seconds).append(", done=").append(done);

            listener.onProgress(progress, seconds, done, collectVisibleMigrators());
        } else {
            new StringBuilder().append("did change state. state=").append(state);

            listener.onFinished(TransferState.Cleanup, null);
            this.listener = null;
        }
    }

    /**
     * Collects the current count of every migrator whose visibility is not Hidden, in migrator
     * order; only Uploading updates reach it, and those come from migrators already built.
     */
    private DataCount[] collectVisibleMigrators() {
        List<DataCount> visibleMigrators = new ArrayList<>();

        for (int i = 0; i < migrators.length; i++) {
            DataCount state = migrators[i].getState();
            if (state.getVisibility() != DataType.Hidden) {
                visibleMigrators.add(state);      
            }
        }

        return visibleMigrators.toArray(new DataCount[0]);
    }

    /**
     * Synchronized with the stopped flag so that concurrent error, cancel and completion paths
     * produce one stop. Each migrator is stopped with the cancelled flag, its summary goes into
     * the metrics report, and its visible counts go to the listener.
     */
    private synchronized void stopMigration(final boolean success, final boolean cancelled, final ProtocolError error) {
        if (stopped) {
            return;
        }

        stopped = true;

        MetricsReport report = new MetricsReport(usingTunnel, stopwatch.getElapsedSeconds());
        List<DataCount> visibleMigrators = new ArrayList<>();

        if (migrators != null) {
            for (int i = 0; i < migrators.length; i++) {
                migrators[i].stop(cancelled);
                report.addEntry(migrators[i].getSummary());

                DataCount state = migrators[i].getState();
                if (state.getVisibility() != DataType.Hidden) {
                    visibleMigrators.add(state);
                }
            }
        }

        DataCount[] counts = visibleMigrators.toArray(new DataCount[0]);
        new StringBuilder().append("did stop your migration. success=").append(success).append(", cancelled=").append(cancelled).append(", error=").append(error);

        // Precedence is success, then cancelled, then failure. Example: success=true with
        // cancelled=true takes the Completed branch.
        if (success) {
            if (listener != null) {
                listener.onFinished(TransferState.Completed, counts);
            }

            AnalyticsManager.setAppVersion("com.apple.gartetix.completed");
            // The listener already got onFinished(Completed); after the progress POST it gets
            // onFinished(Cleanup) too, unless credentials is null, in which case sendProgress
            // returns and Cleanup never arrives.
            sendProgress(1.f, 0, TransferState.Completed);
        } else if (cancelled) {
            if (listener != null) {
                listener.onFinished(TransferState.Canceled, counts);
            }

            // A cancel carries an error only when one was passed in.
            if (error != null) {
                AnalyticsManager.setUserId(error.toString());
            }

            sendProgress(-1.f, 0, TransferState.Canceled);
        } else {
            if (listener != null) {
                listener.onFinished(TransferState.Failed, counts);
            }

            // The failure tag gets the error's text appended when there is one.
            AnalyticsManager.setAppVersion(error == null ? "com.apple.gartetix.failed" : "com.apple.gartetix.failed." + error.toString());
            sendProgress(-1.f, 60, TransferState.Failed);
        }

        // The report is printed after the listener and host have been told the outcome.
        report.printReport();
    }

    private void startMigration(final Context context, 
                                final HttpConnection [] streams,
                                final ContentTypes contentTypes,
                                final ContentTypes excludedContentTypes,
                                final String[] appsToTransfer,                   
                                final long start,
                                final long length) {

        Logger.info("m2ios", "Migration starting...");

        options = contentTypes;
        
        // Compression is on only when the host's capabilities report chunked transfer encoding; a
        // missing hostInfo means off.
        boolean compression = (hostInfo != null && hostInfo.getTransferEncodings().isChunked());
        boolean multipart = contentTypes.getMultipart();

        // The reporter is reset and the stopwatch started before any migrator exists, so
        // completeMigration and stopMigration measure the whole run.
        MigrationReporter.getInstance().reset();
        stopwatch.start();

        progressTracker = new TransferProgressTracker(contentTypes, excludedContentTypes);
        // The tracker reports through MigratorListener, which turns progress into throttled host
        // updates and turns a negative progress or completion into a stop.
        progressTracker.setListener(new MigratorListener());

        migrators = MigratorFactory.create(context, 
                                           hostAddress, 
                                           securePort, 
                                           credentials, 
                                           streams,
                                           multipart, 
                                           compression, 
                                           contentTypes,
                                           excludedContentTypes,
                                           appsToTransfer,
                                           start,
                                           length,
                                           progressTracker,
                                           hostInfo);

        // All migrators are built before any is started, so stopMigration sees the whole array
        // even if one fails early.
        for (Migrator migrator : migrators) {
            migrator.start();
        }
    }

    private void completeMigration() {
        final double elapsed = stopwatch.getElapsedSeconds();
        // Elapsed time comes from the stopwatch started in startMigration.
        Logger.info("m2ios", String.format("Migration completed in %.2f second(s)", elapsed));

        MigrationReporter.getInstance().setTotalElapsed(elapsed);

        List<MigrationReporter.ReportResult> results = MigrationReporter.getInstance().buildReports();

        // With diagnostics enabled, the client log goes first, then one CSV per report named after
        // its type, e.g. a report of type "photos" is sent as photos.csv.
        if (options.getDiagnostics()) {
            sendDiagnosticsFile(Logger.getLogDirectory(), "client.log");

            for (MigrationReporter.ReportResult result: results) {
                sendDiagnosticsFile(result.path, String.format("%s.csv", result.type));
            }
        }

        if (options.getPerformance()) {
            sendPerformanceReport();
        }

        // Always ends as a success here, even if a diagnostics or performance upload fails.
        stopMigration(true, false, null);
    }

    /**
     * Uses the plain port with no socket and no retries; the completion runs on success and on
     * failure, with hostStatus null marking the failure.
     */
    private void fetchHostStatus(final Runnable completion) {
        final HttpConnection statusConnection = connections.createConnection(hostAddress, port);

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                hostStatus = new DeviceStatus(response.getBody());

                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                Logger.error("network", "Failed to get host status: " + exception);

                hostStatus = null;

                if (completion != null) {
                    completion.run();
                }
            }
        };

        Logger.info("network", "Getting server status (unsecured).");
        statusConnection.get("/status", callback);
    }

    /**
     * Needs credentials to be non-null for the socket. On error it calls itself again with the
     * same completion while the shared limiter allows, so the completion runs only after a
     * success.
     */
    private void fetchSecureStatus(final Runnable completion) {
        final HttpConnection statusConnection = connections.createConnection(hostAddress, securePort);
        statusConnection.setSocket(credentials.createSocket());

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                retryPolicy.reset();
                handleStatusResponse(response.getBody(), completion);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                if (retryPolicy.allowAttempt()) {
                    fetchSecureStatus(completion);
                } else {
                    // Once retries are used up, the completion is dropped and the error path stops
                    // the migration instead.
                    handleError(new HandshakeError("network", "get_status", exception));
                }
            }
        };

        Logger.info("network", "Getting server status (secured).");
        statusConnection.get("/status", callback);
    }

    private void requestCertificate() {
        synchronized (this) {
            // Securing marks the exchange as in progress; both outcomes later replace it, with
            // Secured or None.
            state = ConnectionState.Securing;
        }

        final HttpConnection certificateConnection = connections.createConnection(hostAddress, port);

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                byte [] data = response.getBody();
                handleCertificate(data);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                synchronized (MigrationClient.this) {
                    state = ConnectionState.None;
                }
                // Any network error resets to None so that beginAuthentication may be called
                // again.
                handleError(new AuthenticationError("network", exception));
            }
        };

        Logger.info("network", "Getting server certificate.");
        certificateConnection.get("/certificate", callback);
    }

    private void startSrpAuthentication() {
        synchronized (this) {
            // Authenticating blocks a second beginAuthentication until this exchange succeeds or
            // resets to None.
            state = ConnectionState.Authenticating;
        }

        final HttpConnection srpConnection = connections.createConnection(hostAddress, port);

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                byte [] data = response.getBody();
                handleSrpResponse(data);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                synchronized (MigrationClient.this) {
                    state = ConnectionState.None;
                }

                // The listener is told with onStarted before the error is handled, matching the
                // other SRP failure paths.
                if (listener != null) {
                    listener.onStarted();
                }

                handleError(new AuthenticationError("network", exception));
            }
        };

        Logger.info("network", "Getting server's SRP key exchange data.");
        srpConnection.get("/srp", callback);
    }

    private void precheckSrp(String password) {
        HttpConnection connection = connections.createConnection(hostAddress, port);

        // Captured as a final local so the callback can hand it to handlePrecheckResponse.
        final String username = password;
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                byte[] data = response.getBody();
                handlePrecheckResponse(username, data);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                Logger.error("network", "could not complete /srp/precheck. error=" + exception.toString());
                // A precheck failure only notifies the listener; it does not stop a migration or
                // touch the state.
                if (listener != null) {
                    listener.onCleanedUp();
                }
            }
        };

        connection.get("/srp/precheck", callback);
    }

    private void handleCertificate(byte[] data) {
        // The certificate is encrypted with the SRP session key, so without computeClientProof
        // having run it cannot be read.
        if (sharedKey == null) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            handleError(new AuthenticationError("missing_shared_key"));
            return;
        }

        // A null result from decryption is treated as a wrong key and ends the exchange with state
        // None.
        byte[] result = new SharedKeyCipher(sharedKey).decrypt(data);
        if (result == null) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            handleError(new AuthenticationError("invalid_shared_key"));
            return;
        }

        new StringBuilder().append("Client received the server certificate. ").append("cert=").append(new String(result));
        new CertificateManager().installCertificate(result);

        // The socket provider is created only after the host certificate is installed; for a
        // default-constructed client this is what first makes secure-port calls possible.
        credentials = new SslSocketProvider();
        sendClientCertificate();
    }

    private void handleStatusResponse(byte[] data, Runnable completion) {
        // Replaces hostInfo on every secure status fetch, so later readers see the newest
        // capabilities.
        hostInfo = new DeviceCapabilities(data);

        AnalyticsManager.sendRawPayload(hostInfo.getSystemVersion());

        Logger.info("m2ios", "Server is running iOS " + hostInfo.getSystemVersion());

        if (completion != null) {
            completion.run();
        }
    }

    private void reportHostStatus() {
        // Refreshing the secure status first makes onDeviceDiscovered carry capabilities from the
        // host as it is now.
        fetchSecureStatus(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDeviceDiscovered(hostInfo);
                }
            }
        });
    }

    private void handleError(ProtocolError error) {
        if (error != null) {
            Logger.error("network", "Client encountered an error: " + error);
        }

        // Clients from the default constructor keep securePort 0 and stop right away as a failure.
        // Otherwise the unsecured status is probed: no answer turns the stop into a host-side
        // cancel with no error, while an answer keeps it a failure with this error.
        if (securePort == 0) {
            stopMigration(false, false, error);
        } else {
            fetchHostStatus(new Runnable() {
                public void run() {
                    if (hostStatus == null) {
                        AnalyticsManager.setAppVersion("com.apple.gartetix.ios.cancelled");
                        stopMigration(false, true, null);
                    } else {
                        stopMigration(false, false, error);
                    }
                }
            });
        }
    }

    private void handlePrecheckResponse(final String username, byte[] data) {
        // An empty body means the host has no precheck endpoint; the listener gets onCleanedUp and
        // nothing more is sent.
        if (data == null || data.length == 0) {
            Logger.info("network", "server does not support /srp/precheck.");

            if (listener != null) {
                listener.onCleanedUp();
            }
            return;
        }

        final boolean success;
        String salt;
        String pubkey;

        try {
            String raw = new String(data);
            JSONObject json = new JSONObject(raw);

            // optBoolean and optString fall back to false and "" for missing keys, so a body
            // without "success" goes down the internal-error path.
            success = json.optBoolean("success");
            salt = json.optString("salt");
            pubkey = json.optString("pubkey");
        } catch (JSONException e) {
            Logger.info("network", "did detect an invalid response. error=" + e.toString());

            if (listener != null) {
                listener.onCleanedUp();
            }
            return;
        }

        if (!success) {
            Logger.error("network", "server does not process precheck process due to an internal error.");

            if (listener != null) {
                listener.onCleanedUp();
            }
            return;
        }

        SrpClient srp = new SrpClient("com.apple.GarteTix", username);
        srp.setPublicKeys(salt, pubkey);

        // One-element arrays serve as output parameters; exportCredentials fills slot 0 of each.
        String[] outPublicKey = new String[1];
        String[] outProof = new String[1];
        String[] outKey = new String[1];

        srp.exportCredentials(outPublicKey, outProof, outKey);
        // Any unfilled slot means the salt or public key could not produce credentials, so the
        // precheck stops here.
        if (outPublicKey[0] == null || outProof[0] == null || outKey[0] == null) {
            Logger.error("network", "could not compute a shared key due to invalid parameters.");

            if (listener != null) {
                listener.onCleanedUp();
            }
            return;
        }

        // Only the public key and proof are sent; the derived key is not stored, so a precheck
        // never sets sharedKey.
        sendPrecheckProof(outPublicKey[0], outProof[0]);
    }

    private void handleSrpResponse(byte[] data) {
        // Every failure in this method takes the same three steps: reset to None, tell the
        // listener onStarted, then handleError with a reason.
        if (data == null || data.length == 0) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            if (listener != null) {
                listener.onStarted();
            }

            handleError(new AuthenticationError("invalid_response"));
            return;
        }

        try {
            String raw = new String(data);
            JSONObject json = new JSONObject(raw);

            // getString throws when a key is missing, which sends a body without "salt" or
            // "pubkey" to the serialization branch.
            String salt = json.getString("salt");
            String pubkey = json.getString("pubkey");

            // Empty values also count as invalid parameters.
            if (salt == null || salt.length() == 0 || pubkey == null || pubkey.length() == 0) {
                synchronized (this) {
                    state = ConnectionState.None;
                }

                if (listener != null) {
                    listener.onStarted();
                }

                handleError(new AuthenticationError("invalid_parameters"));
                return;
            }

            computeClientProof(salt, pubkey);
        } catch (JSONException e) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            if (listener != null) {
                listener.onStarted();
            }

            handleError(new AuthenticationError("serialization"));
        }
    }

    /**
     * Sends DELETE /sim on the secure port. The same runnable serves as both outcome callbacks, so
     * the caller learns that the step ended, not whether it worked.
     */
    private void removeSim(final Runnable removed) {
        if (credentials == null) {
            Logger.error("sim", "could not establish a secure connection.");

            if (removed != null) {
                removed.run();
            }
            return;
        }

        Logger.info("sim", "will remove sim.");

        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                Logger.info("sim", "did remove sim and will check.");
                retryPolicy.reset();
                // A total of 0 is expected after a removal, so the first state with no imports and
                // no errors already counts as done.
                checkSimMigration(0, removed, removed);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                // Each retry sends the DELETE again on a new connection and uses up one shared
                // attempt.
                if (retryPolicy.allowAttempt()) {
                    Logger.error("sim", "could not import sim but will retry.");
                    removeSim(removed);
                } else {
                    Logger.error("sim", "could not remove sim.");

                    if (removed != null) {
                        removed.run();
                    }
                }
            }
        };

        connection.delete("/sim", callback);
    }

    /**
     * Polls GET /migrator until the SIM importer's import count plus error count reaches total.
     * Fetch errors use the shared retry limiter; a state that is still short polls again at once
     * with no delay and no attempt used.
     */
    private void checkSimMigration(final long total, final Runnable migrated, final Runnable notMigrated) {
        if (credentials == null) {
            Logger.error("sim", "could not establish a secure connection.");

            if (notMigrated != null) {
                notMigrated.run();
            }
            return;
        }

        Logger.info("sim", "will get the state of migrators.");

        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                Logger.info("sim", "did get the state of migrators.");
                retryPolicy.reset();

                byte[] data = response.getBody();

                MigratorStates states = new MigratorStates(data);
                ImportStats stats = states.getSimMigrator();
                // A state with no SIM importer entry cannot be judged, so it counts as not
                // migrated.
                if (stats == null) {
                    Logger.error("sim", "could not deserialize the state of migrators.");

                    if (notMigrated != null) {
                        notMigrated.run();
                    }
                    return;
                }

                // Example with total=1: 0 imports and 0 errors polls again, 1 import with 0 errors
                // calls migrated, and 0 imports with 1 error calls notMigrated.
                long totalCount = stats.getImportCount() + stats.getImportErrorCount();
                if (totalCount == total) {
                    if (stats.getImportErrorCount() > 0) {
                        Logger.info("sim", "failed to import/remove sim and will return.");

                        if (notMigrated != null) {
                            notMigrated.run();
                        }
                    } else {
                        Logger.info("sim", "did import/remove sim and will return.");

                        if (migrated != null) {
                            migrated.run();
                        }
                    }
                } else if (totalCount > total) {
                    if (migrated != null) {
                        migrated.run();
                    }
                } else {
                    Logger.info("sim", "it is still importing/removing sim and will retry.");
                    checkSimMigration(total, migrated, notMigrated);
                }
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                if (retryPolicy.allowAttempt()) {
                    Logger.error("sim", "could not get the state of migrators and will retry.");
                    checkSimMigration(total, migrated, notMigrated);
                } else {
                    Logger.error("sim", "could not get the state of migrators and will return.");

                    if (notMigrated != null) {
                        notMigrated.run();
                    }
                }
            }
        };

        connection.get("/migrator", callback);
    }

    /**
     * Serializes the activated SIM with SimScanner and sends it as a PUT to "/". On success the
     * importer state is polled until one item is counted; any failure before the request calls
     * notUploaded.
     */
    public void uploadSim(Context context, final Runnable uploaded, final Runnable notUploaded) {
        if (credentials == null) {
            Logger.error("sim", "could not establish a secure connection.");

            if (notUploaded != null) {
                notUploaded.run();
            }
            return;
        }

        SimScanner scanner = new SimScanner();
        final byte[] data = scanner.serialize(context);
        // A null result means there is no SIM data to send, so no request is made.
        if (data == null) {
            Logger.error("sim", "could not serialize an activated sim.");

            if (notUploaded != null) {
                notUploaded.run();
            }
            return;
        }

        Logger.info("sim", "will import a sim.");

        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                Logger.info("sim", "did import a sim.");
                retryPolicy.reset();
                checkSimMigration(1, uploaded, notUploaded);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                if (retryPolicy.allowAttempt()) {
                    Logger.error("sim", "could not import a sim but will retry.");
                    // A retry does not just resend: it removes the SIM on the host first and then
                    // uploads again through removeAndUploadSim, using the same shared limiter.
                    removeAndUploadSim(context, uploaded, notUploaded);
                } else {
                    Logger.error("sim", "could not import a sim and will return.");

                    if (notUploaded != null) {
                        notUploaded.run();
                    }
                }
            }
        };

        connection.putBytes("/", "application/vnd.com.apple.gartetix.sim+json", data, callback);
    }

    /**
     * Posts the SRP public key and proof to the plain port; the host's acceptance is what moves
     * the state to Authenticated.
     */
    private void sendClientProof(String pubkey, String proof) {
        final byte [] payload;

        try {
            JSONObject json = new JSONObject();
            json.put("pubkey", pubkey);
            json.put("proof", proof);

            payload = json.toString().getBytes();
        } catch (JSONException e) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            if (listener != null) {
                listener.onStarted();
            }

            handleError(new AuthenticationError("serialization"));
            return;
        }

        final HttpConnection proofConnection = connections.createConnection(hostAddress, port);

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                markAuthenticated();
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                synchronized (MigrationClient.this) {
                    state = ConnectionState.None;
                }

                if (listener != null) {
                    listener.onStarted();
                }

                // A rejected proof resets to None and reports an authentication-code error.
                handleError(new AuthenticationError("invalid_authentication_code", exception));
            }
        };

        Logger.info("network", "Sending client's SRP key exchange data.");
        proofConnection.post("/srp", payload, callback);
    }

    /**
     * Posts the precheck proof; the response body decides the result through handleProofResult.
     */
    private void sendPrecheckProof(String pubkey, String proof) {
        final byte[] data;

        try {
            JSONObject json = new JSONObject();
            json.put("pubkey", pubkey);
            json.put("proof", proof);

            data = json.toString().getBytes();
        } catch (JSONException e) {
            Logger.error("network", "did detect an invalid response. error=" + e.toString());

            if (listener != null) {
                listener.onCleanedUp();
            }
            return;
        }

        HttpConnection connection = connections.createConnection(hostAddress, port);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                byte[] data = response.getBody();
                handleProofResult(data);
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                Logger.error("network", "could not complete /srp/precheck. error=" + exception.toString());

                if (listener != null) {
                    listener.onCleanedUp();
                }
            }
        };

        connection.post("/srp/precheck", data, callback);
    }

    private void sendClientCertificate() {
        // The PEM text comes from CertificateManager in the default constructor; the secure-host
        // constructor never sets it, so there it is null.
        byte[] certificate = (clientCertificate == null) ? null : clientCertificate.getBytes();
        if (certificate == null) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            handleError(new AuthenticationError("missing_client_certificate"));
            return;
        }

        // sharedKey is non-null here because the only caller, handleCertificate, checked it before
        // installing the host certificate.
        final byte[] payload = new SharedKeyCipher(sharedKey).encrypt(certificate);
        if (payload == null) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            handleError(new AuthenticationError("crypto_error"));
            return;
        }

        final HttpConnection certConnection = connections.createConnection(hostAddress, port);

        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                new StringBuilder().append("Client successfully sent the certificate. ").append("cert=").append(new String(certificate));

                // The state turns Secured only once the host accepts the encrypted client
                // certificate; for tunnel clients the listener then gets onCancelled while the
                // lock is held.
                synchronized (MigrationClient.this) {
                    state = ConnectionState.Secured;

                    if (usingTunnel) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                }
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                synchronized (MigrationClient.this) {
                    state = ConnectionState.None;
                }

                // A network error resets to None and reports through the shared error path, like
                // the GET /certificate failure.
                handleError(new AuthenticationError("network", exception));
            }
        };

        Logger.info("network", "Sending client certificate.");
        certConnection.post("/certificate", payload, callback);
    }

    private void handleProofResult(byte[] data) {
        // Starts false so a body that fails to parse reports onSetupChanged(false).
        boolean success = false;

        try {
            String raw = new String(data);
            JSONObject json = new JSONObject(raw);

            success = json.optBoolean("success");
        } catch (JSONException e) {
            // On a parse error the listener gets onCleanedUp and then onSetupChanged(false), so it
            // sees two callbacks.
            Logger.error("network", "did detect an invalid request. error=" + e.toString());

            if (listener != null) {
                listener.onCleanedUp();
            }
        }

        if (listener != null) {
            listener.onSetupChanged(success);
        }
    }

    private void computeClientProof(String salt, String pubkey) {
        new StringBuilder().append("Client successfully received the server authentication information. ").append("salt=").append(salt).append(", pubkey=").append(pubkey);

        // The SRP identity comes from the username field, so beginAuthentication must have set it
        // first.
        SrpClient srp = new SrpClient("com.apple.GarteTix", username);
        srp.setPublicKeys(salt, pubkey);

        String[] outPublicKey = new String[1];
        String[] outProof = new String[1];
        String[] outKey = new String[1];

        srp.exportCredentials(outPublicKey, outProof, outKey);
        // Any missing output means the exchange cannot go on; the state goes back to None and the
        // error is reported as a key mismatch.
        if (outPublicKey[0] == null || outProof[0] == null || outKey[0] == null) {
            synchronized (this) {
                state = ConnectionState.None;
            }

            if (listener != null) {
                listener.onStarted();
            }

            handleError(new AuthenticationError("key_mismatch"));
        } else {
            new StringBuilder().append("Client successfully created the client authentication information. ").append("pubkey=").append(outPublicKey[0]).append(", proof=").append(outProof[0]).append(", shared_key=")
                    .append(outKey[0]);

            // The session key is stored before the proof is sent, so handleCertificate can decrypt
            // the host certificate once authentication succeeds.
            sharedKey = srp.getSessionKey();

            sendClientProof(outPublicKey[0], outProof[0]);
        }
    }

    private void markAuthenticated() {
        synchronized (this) {
            // Authenticated is the only state in which startSecuring proceeds.
            state = ConnectionState.Authenticated;
        }

        if (listener != null) {
            // The listener learns of successful authentication through onRetry.
            listener.onRetry();
        }
    }

    private void notifyPing(boolean success) {
        if (listener != null) {
            listener.onPausedChanged(success);
        }
    }

    /**
     * Links the transfer progress tracker to the client: progress becomes throttled host updates
     * and analytics timestamps, and completion runs the diagnostics and performance uploads before
     * the final stop.
     */
    private class MigratorListener implements ProgressCallback {
        @Override
        public void onProgress(float progress, long seconds) { 
            // A negative progress is a migrator that gave up: the migration fails.
            if (progress < 0) {
                stopMigration(false, false, null);
                return;
            }
            sendProgress(progress, seconds, TransferState.Uploading);
            // The seconds are recorded even when sendProgress dropped the update in its throttle.
            AnalyticsManager.recordTimestamp(seconds);
        }

        @Override
        public void onComplete() {
            completeMigration();
        }
    }

    /**
     * Streams one file to the host with a content range covering the whole file and the given name
     * as the disposition. Each retry rebuilds the connection and reopens the file and uses one
     * shared attempt.
     */
    private void sendDiagnosticsFile(final String path, final String fileName) {
        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());
        connection.setExecutor(null);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                retryPolicy.reset();
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                if (retryPolicy.allowAttempt()) {
                    sendDiagnosticsFile(path, fileName);
                } else {
                    Log.e("m2ios", "Failed to send diagnostics file to host.");
                }
            }
        };

        try {
            FileInputStream stream = new FileInputStream(path);
            // available() on a freshly opened FileInputStream is taken as the file size for the
            // range, e.g. a 2048-byte log gives a range from 0 to 2048 of 2048.
            long length = (long)stream.available();
            connection.putStream("/", "application/vnd.com.apple.gartetix.diagnostics", null, new ContentRange(0, length, length), new ContentDisposition(fileName), null, null, null, stream, callback);
        } catch (IOException e) {
            // A missing or unreadable file is logged and skipped with no retry; completeMigration
            // still goes on.
            Logger.warn("m2ios", "Failed to read diagnostics file at : " + e);
        }
    }

    /**
     * Sends the reporter's JSON as a UTF-8 PUT to "/". Errors retry through the shared limiter,
     * and a null serialization sends nothing.
     */
    private void sendPerformanceReport() {
        final HttpConnection connection = connections.createConnection(hostAddress, securePort);
        connection.setSocket(credentials.createSocket());
        connection.setExecutor(null);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(HttpConnection request, HttpResponse response) {
                retryPolicy.reset();
            }

            @Override
            public void onError(HttpConnection request, Exception exception) {
                if (retryPolicy.allowAttempt()) {
                    sendPerformanceReport();
                } else {
                    Log.e("m2ios", "Failed to send performance table to host.");
                }
            }
        };

        String json = MigrationReporter.getInstance().toJson();
        if (json == null) {
            Logger.error("m2ios", "Failed to serialize performance report");
            return;
        }

        connection.putBytes("/", "application/vnd.com.apple.gartetix.performance+json", json.getBytes(StandardCharsets.UTF_8), callback);
    }

    /**
     * States of the connection in the order an authenticated session moves through them. Every
     * authentication error drops back to None, and the secure-host constructor starts at Secured.
     */
    public enum ConnectionState {
        None,
        Authenticating,
        Authenticated,
        Securing,
        Secured
    }
}
