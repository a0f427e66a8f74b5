/*
 * Drives one device-to-device session on a single worker thread. Public methods and every network
 * callback queue their work on the executor, so channels, server, session, passcode and listener
 * are written only from that thread. startHandshake starts a command server, and its onListening
 * opens an authenticated command channel to the peer. The peer's onAuthenticated reply either ends
 * the session when already verified or builds the TLS factory and starts the file server. Item
 * selection and the migration session then follow through selectItems and startTransfer, and
 * cleanup closes everything and clears the listener.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.analytics.AnalyticsManager;
import app.data.DataCount;
import app.device.DeviceIdentifier;
import app.device3.DeviceInfo;
import app.migration2.ContentTypes;
import app.migration2.DeviceCapabilities;
import app.migration2.MigrationClient;
import app.migration2.TransferListener;
import app.migration2.TransferState;
import app.network.CommandConnection;
import app.network.CommandServer;
import app.network.ConnectionListener;
import app.storage.Dataset;
import app.transfer.HttpServerSingleton;
import app.transfer.SslSocketFactoryBuilder;
import security.Credentials;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Runs all session work on a single-thread executor, so shared state
 * is only touched from that thread.
 */
public class TransferSessionController
{
    /**
     * Single worker thread. Once it is shut down, each entry point and callback returns early
     * instead of queueing.
     */
    private ExecutorService executor;
    /**
     * Callback for the current step. Each call that passes a listener replaces it, and cleanup
     * clears it so that events after cleanup are dropped.
     */
    private TransferCallback listener;
    /**
     * Outgoing connection to the peer's command port, opened by startCommand. onAuthCompleted or
     * cleanup closes it.
     */
    private CommandConnection commandChannel;
    /**
     * Connection wrapped around a socket the command server accepted. It is closed when datasets
     * display completes, or by cleanup.
     */
    private CommandConnection clientChannel;
    /**
     * Migration client from the latest startTransfer; cancelSession uses it before building a new
     * one.
     */
    private MigrationClient session;
    /**
     * Connection opened by connectAndSelect to send the chosen items. onSelectionComplete or
     * cleanup closes it.
     */
    private CommandConnection fileChannel;
    /**
     * Listening command server created by beginHandshake. While it is null, getAccount returns
     * null.
     */
    private CommandServer server;
    /**
     * Set by beginHandshake and used by startCommand to build the DeviceIdentifier body; cleanup
     * clears it.
     */
    private String passcode;

    public TransferSessionController()
    {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queues closeCommand, so the stop request runs after any work already queued.
     */
    public void stopCommandAsync()
    {
        if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                closeCommand();
            }
        });
    }

    /**
     * The items array is captured by reference, and connectAndSelect sends it later on its own new
     * connection.
     */
    public void selectItems(final String[] items)
    {
        if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                connectAndSelect(items);
            }
        });
    }

    /**
     * Queues cleanup behind pending work but keeps the executor running, unlike shutdown.
     */
    public void cleanupAsync()
    {
        if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                cleanup();
            }
        });
    }

    /**
     * All arguments are captured and handed to startSession on the worker thread. If the executor
     * is already shut down, the request is dropped and listener1 never hears back.
     */
    public void startTransfer(final Context context,
                              final InetAddress address,
                              final int port,
                              final int securePort,
                              final ContentTypes contentTypes,
                              final ContentTypes deletedContentTypes,
                              final String[] securityHeader,
                              final long maximumFileCount,
                              final long maximumFileBytes,
                              final TransferCallback listener1)
    {
        if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                startSession(context, address, port, securePort, contentTypes, deletedContentTypes,
                        securityHeader, maximumFileCount, maximumFileBytes, listener1);
            }
        });
    }


    /**
     * address and port are used only when no session exists. In that case, a null address or a
     * port of zero or less makes cancelSession return without acting.
     */
    public void cancelTransfer(final InetAddress address, final int port, final TransferCallback listener1)
    {
        if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                cancelSession(address, port, listener1);
            }
        });
    }

    /**
     * Starts the handshake chain. The passcode is kept for startCommand, which runs only after the
     * server reports onListening.
     */
    public void startHandshake(final String passcode, final TransferCallback listener1)
    {
 if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                beginHandshake(passcode, listener1);
            }
        });
    }

    /**
     * Queues cleanup before calling executor.shutdown. Shutdown still runs tasks already queued,
     * so cleanup executes after pending work. Later calls and callbacks see isShutdown and return
     * early.
     */
    public void shutdown()
    {

        if ((executor.isShutdown()) || (executor.isTerminated()))
        {
            return;
        }


        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                cleanup();
            }
        });

        executor.shutdown();
    }


    /**
     * Replaces the listener and the session field. The client is built on securePort and then
     * given the plain port through setPort, and its events return through SessionListener on this
     * executor.
     */
    private void startSession(Context context,
                              InetAddress address,
                              int port,
                              int securePort,
                              ContentTypes contentTypes,
                              ContentTypes deletedContentTypes,
                              String[] securityHeader,
                              long maximumFileCount,
                              long maximumFileBytes,
                              TransferCallback listener1)
    {
        this.listener = listener1;
        session = new MigrationClient(address, securePort);
        session.setPort(port);
        session.setListener(new SessionListener());
        session.start(context, contentTypes, deletedContentTypes, securityHeader,
                maximumFileCount, maximumFileBytes);
    }


    /**
     * Prefers the session from startSession. Without one, a new client on address and port is
     * built just to send the cancel. For example, port 0 or a null address leaves nothing to
     * cancel, so the method returns silently.
     */
    private void cancelSession(final InetAddress address,
                               final int port,
                               final TransferCallback listener1)
    {
        this.listener = listener1;
        MigrationClient session1 = session;
        if (session1 == null)
        {
            if ((address==null) || (port<=0))
            {
                return;
            }
            session1 = new MigrationClient(address, port);
            session1.setListener(new SessionListener());
        }

        session1.cancelMigration();
    }

    /**
     * Only starts the server. ServerListener takes the next step when the server reports
     * onListening or onStartFailed.
     */
    private void beginHandshake(String passcode, TransferCallback listener1)
    {
        this.passcode = passcode;
        this.listener = listener1;
        server = new CommandServer();
        server.start(new ServerListener());
    }

    /**
     * The listener is copied first because cleanup sets the field to null; the copy still receives
     * onStopped.
     */
    private void endSession()
    {
        TransferCallback listener1 = listener;
        cleanup();
        if (listener1 != null)
        {
            listener1.onStopped();
        }
    }

    /**
     * Builds the TLS server factory from the stored key store, its password and the peer's raw
     * credentials, then starts the file server on port 59623 with FileServerCallbacks. Missing key
     * material or a null factory reports onFailure and leaves the file server unstarted. Success
     * reports AUTHENTICATION_COMPLETED.
     */
    private void authenticate(byte[] credentials)
    {
        Credentials credential = new Credentials(AppContextHolder.getContext());
        byte[] activationPassword = credential.getPassword();
        KeyStore keyStore = credential.getKeyStore();

        if ((activationPassword == null) || (keyStore == null))
        {
            final TransferCallback tempHolder = listener;
            if (tempHolder != null)
            {
                tempHolder.onFailure();
            }
            return;
        }

        SSLServerSocketFactory sslFactory
                = (new SslSocketFactoryBuilder()).createSecureServerSocketFactory(
                    keyStore, activationPassword, credentials);
        if (sslFactory == null)
        {
            final TransferCallback tempHolder = listener;
            if (tempHolder!= null)
            {
                tempHolder.onFailure();
            }
            return;
        }

        HttpServerSingleton.setSecureSocketFactory(sslFactory);
        // This port must equal the dataPort that getAccount advertises.
        HttpServerSingleton.start(new FileServerCallbacks(), 59623);

        TransferCallback tempHolder = listener;
        if (tempHolder!= null)
        {
            tempHolder.onEvent(ServerEvent.AUTHENTICATION_COMPLETED);
        }

    }

    /**
     * The other device's command endpoint on its access point (10.17.1.199:59523 by default).
     * A system property, else a default shared preference, of the same key points it elsewhere.
     */
    private static String peerSetting(String key, String fallback)
    {
        // Lookup order is JVM system property, then default shared preferences, then fallback. For
        // example, with no property and a peer.port preference of 6000, it returns "6000". The
        // preference step is skipped when no app context is held.
        String value = System.getProperty(key);
        Context context = AppContextHolder.getContext();
        if ((value == null) && (context != null))
        {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        }
        return (value != null) ? value : fallback;
    }

    /**
     * Resolves the peer endpoint, opens commandChannel with ClientCallbacks and sends the
     * authenticated start command, whose body derives from the passcode. An unresolvable host or a
     * non-integer port reports onFailure and opens nothing.
     */
    private void startCommand()
    {
        DeviceInfo info = new DeviceInfo();
        try
        {
            // An IP address literal parses without a DNS lookup; a host name is resolved here, on
            // the worker thread.
            info.ipAddress = InetAddress.getByName(peerSetting("peer.host", "10.17.1.199"));
            info.commandPort = Integer.parseInt(peerSetting("peer.port", "59523"));
        }
        catch (UnknownHostException | NumberFormatException ex)
        {
            final TransferCallback tempHolder = listener;
            if (tempHolder != null)
            {
                tempHolder.onFailure();
            }
            return;
        }

        commandChannel = new CommandConnection(info.getIpAddress(), info.getCommandPort(), new ClientCallbacks());
        commandChannel.startAuthenticatedCommand("movetoios", (new DeviceIdentifier(passcode)).getBody());

        final TransferCallback tempHolder = listener;
        if (tempHolder != null)
        {
            // Reported once the start command call returns; the peer's answer arrives later
            // through ClientCallbacks.onAuthenticated.
            tempHolder.onEvent(ServerEvent.COMMAND_SERVER_STARTED);
        }
    }

    /**
     * Hands the selectable items to the listener on the worker thread, like every other listener
     * call in this class.
     */
    private void notifySelected(final Dataset[] items)
    {
        final TransferCallback tempHolder = listener;
        if (tempHolder != null)
        {
            tempHolder.onItemsRequested(items);
        }
    }

    /**
     * Only asks the remote side to stop; the transport stays open until onAuthCompleted or cleanup
     * closes it.
     */
    private void closeCommand()
    {
        if (commandChannel != null)
        {
            commandChannel.stopCommand();
        }
    }


    /**
     * Uses the same peer lookup and failure handling as startCommand, but the items travel on a
     * separate fileChannel that onSelectionComplete closes, leaving commandChannel untouched.
     */
    private void connectAndSelect(String[] items)
    {
        DeviceInfo info = new DeviceInfo();
        try
        {
            info.ipAddress = InetAddress.getByName(peerSetting("peer.host", "10.17.1.199"));
            info.commandPort = Integer.parseInt(peerSetting("peer.port", "59523"));
        }
        catch (UnknownHostException | NumberFormatException ex)
        {
            final TransferCallback tempHolder = listener;
            if (tempHolder!= null)
            {
                tempHolder.onFailure();
            }
            return;
        }


        fileChannel = new CommandConnection(info.getIpAddress(), info.getCommandPort(), new ClientCallbacks());
        fileChannel.startDatasetsSelectedCommand(items);
        // Passes a stage label to AnalyticsManager.setAppVersion once the selection command has
        // been issued.
        AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selected");
    }

    /**
     * Closes the three channels and the command server, calls HttpServerSingleton.stop
     * unconditionally, then clears passcode and listener. Null checks mean a second run, such as
     * shutdown after cleanupAsync, only repeats the stop call. The migration session field is left
     * as it is.
     */
    private void cleanup()
    {
        if (commandChannel != null)
        {
            commandChannel.closeTransport();
            commandChannel = null;
        }
        if (clientChannel != null)
        {
            clientChannel.closeTransport();
            clientChannel = null;
        }
        if (fileChannel != null)
        {
            fileChannel.closeTransport();
            fileChannel = null;
        }
        if (server != null)
        {
            server.stop();
            server = null;
        }
        HttpServerSingleton.stop();

        passcode = null;
        listener = null;
    }

    /**
     * Relays file-server progress through the worker thread; the counts argument is always null on
     * this path.
     */
    private class FileServerCallbacks implements app.transfer.TransferListener
    {
        @Override
        public void onTransferUpdate(final int progress,
                                     final long remainingTime,
                                     final boolean done)
        {
             // The completion label is recorded before the shutdown check, so it is sent even
             // after shutdown.
             if (done)
             {
                AnalyticsManager.setAppVersion("com.apple.welcomemat.completed");
             }
             if ((executor.isShutdown()) || (executor.isTerminated()))
             {
                 return;
             }

             executor.execute(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     TransferCallback tempHolder = listener;
                     if (tempHolder!= null)
                     {
                         tempHolder.onProgress(progress, remainingTime, done, null);
                     }
                 }
             });
         }
    }

    /**
     * A single callback type serves all three connections. Each callback moves to the worker
     * thread before touching fields, except getAccount, which reads server directly.
     */
    private class ClientCallbacks implements ConnectionListener
    {

        @Override
        public void onConnectionLost()
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    TransferCallback tempHolder = listener;
                    if (tempHolder!= null)
                    {
                        tempHolder.onFailure();
                    }
                }
            });
        }

        @Override
        public void onAuthenticated(final DeviceInfo info)
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }


            executor.execute(new Runnable()
            {

                @Override
                public void run()
                {
                    // Decision order: a null reply fails, and a verified reply ends the session
                    // with onStopped. Any other reply authenticates with the raw data and then
                    // reports client info.
                    TransferCallback tempHolder;
                    if (info == null)
                    {
                        tempHolder = listener;
                        if (tempHolder!= null)
                        {
                            tempHolder.onFailure();
                        }
                        return;
                    }

                    if (info.isVerified())
                    {
                        endSession();
                        return;
                    }

                    byte[] cred = info.getRawData();
                    // authenticate reports its own onFailure or AUTHENTICATION_COMPLETED to the
                    // listener before the client info below.
                    authenticate(cred);

                    boolean available = info.isAvailable();
                    if (!available)
                    {
                        // When the peer is not available, closeCommand is queued behind this task,
                        // so it runs after the client info has been sent.
                        stopCommandAsync();
                    }

                    tempHolder = listener;
                    if (tempHolder != null)
                    {
                        // The callback's selectingDataTypes, moveFiles, moveDisplaySettings and
                        // moveAccessibilitySettings are filled, in that order, from isAvailable,
                        // isAuthorized, isSecure and isPaired.
                        tempHolder.onClientInfo(info.deviceName,
                                available,
                                info.isAuthorized(),
                                info.isSecure(),
                                info.isPaired());
                    }
                    AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.connected");

                }
            });
        }

        @Override
        public DeviceInfo getAccount()
        {
            if (server == null)
            {
                return null;
            }
            String    androidId;
            Context context = AppContextHolder.getContext();
            // A missing ANDROID_ID becomes an empty string, so uniqueId is never null.
            androidId = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), "android_id");
            if (androidId == null)
            {
                androidId = "";
            }

            DeviceInfo info = new DeviceInfo();
            // Build.VERSION_CODES.R is API 30, so API 31 and later send "2" while API 30 or lower
            // send "1". For example, API 33 gives "2".
            info.setSessionKey( Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? "2" : "1");
            info.deviceName = Build.MODEL;
            info.commandPort = server.getPort();
            // Must match the port that authenticate passes to HttpServerSingleton.start.
            info.dataPort = 59623;
            info.capabilities = 7;
            info.roles = 3;
            info.serviceName = server.getToken();
            info.uniqueId = androidId;
            info.apiLevel = Build.VERSION.SDK_INT;
            info.hwBrand = Build.BRAND;
            info.hwMaker = Build.MANUFACTURER;
            info.hwDevice = Build.DEVICE;
            info.hwModel = Build.MODEL;
            info.hwProduct = Build.PRODUCT;
            info.setSecure(true);
            info.setPaired(true);
            info.setAuthorized(true);
            if (context!=null)
            {
                // The pairing code is set only when an app context is available; otherwise it is
                // left unset.
                info.setPairingCode((new app.device2.DeviceInfo(context)).getVersionName());
            }
            return info;
        }

        @Override
        public void onDatasetsDisplayComplete(final boolean selecting, final Dataset[] items)
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the client channel set by onAccept, if it is still open.
                    if (clientChannel != null)
                    {
                        clientChannel.closeTransport();
                        clientChannel = null;
                    }
                    if (!selecting)
                    {
                        TransferCallback tempHolder = listener;
                        if (tempHolder!= null)
                        {
                            tempHolder.onFailure();
                        }
                        return;
                    }

                    notifySelected(items);
                    AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.selecting");

                }
            });
        }

        @Override
        public void onAuthCompleted()
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // commandChannel may already be cleared if cleanup ran first.
                    if (commandChannel != null)
                    {
                        commandChannel.closeTransport();
                        commandChannel = null;
                    }

                    AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.authenticated");
                }
            });
        }

        @Override
        public void onSelectionComplete()
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    fileChannel.closeTransport();
                    fileChannel = null;
                    AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.completed");

                }
            });
        }
    }

    /**
     * Server events: a start failure reports onFailure, listening triggers startCommand, and each
     * accepted socket becomes clientChannel.
     */
    private class ServerListener implements app.network.ServerListener
    {
        @Override
        public void onStartFailed()
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    TransferCallback tempHolder = listener;
                    if (tempHolder!= null)
                    {
                        tempHolder.onFailure();
                    }
                }
            });
        }

        @Override
        public void onListening()
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    startCommand();
                    AnalyticsManager.setAppVersion("com.apple.welcomemat.communication.started");

                }
            });
        }

        @Override
        public void onAccept(final Socket socket)
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }


            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each accepted socket replaces clientChannel, so only the most recent one is
                    // tracked and closed later.
                    clientChannel = new CommandConnection(socket, new ClientCallbacks());

                    TransferCallback tempHolder = listener;
                    if (tempHolder!= null)
                    {
                        tempHolder.onEvent(ServerEvent.COMMAND_CLIENT_CONNECTED);
                    }

                }
            });
        }
    }

    /**
     * Relays MigrationClient events to the listener on the worker thread; only onProgress and
     * onFinished are forwarded.
     */
    private class SessionListener implements TransferListener
    {
        @Override
        public void onStarted()
        {
        }

        @Override
        public void onPausedChanged(boolean paused)
        {
        }

        @Override
        public void onSetupChanged(boolean setup)
        {
        }

        @Override
        public void onDeviceDiscovered(DeviceCapabilities deviceCapabilities)
        {
        }

        @Override
        public void onProgress(final float progress,
                               final long remainingTime,
                               final boolean done,
                               final DataCount[] states)
        {
            // Converts the fraction to a whole percent by truncation. For example, 0.257 gives 25
            // and 1.0 gives 100.
            final int percent = (int)(progress * 100);

            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            try
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TransferCallback tempHolder = listener;
                        if (tempHolder != null)
                        {
                            tempHolder.onProgress(percent, remainingTime, done, states);
                        }
                    }
                });
            }
            catch (RejectedExecutionException ex)
            {
                // When the task is rejected, retry only error and final updates.
                if ((progress < 0) || (done))
                {
                    onProgress(progress, remainingTime, done, states);
                }
            }

        }

        @Override
        public void onFinished(final TransferState state, final DataCount[] states)
        {
            if ((executor.isShutdown()) || (executor.isTerminated()))
            {
                return;
            }

            try
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TransferCallback tempHolder = listener;
                        if (tempHolder != null)
                        {
                            tempHolder.onStateChanged(state, states);
                        }
                    }
                });
            }
            catch (RejectedExecutionException ex)
            {
                onFinished(state, states);
            }
        }

        @Override
        public void onCancelled()
        {
        }

        @Override
        public void onRetry()
        {
        }

        @Override
        public void onCleanedUp()
        {
        }
    }
}
