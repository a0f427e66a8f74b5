/*
 * Bridges the UI to a background service through local broadcasts: commands go out as "message"
 * intents carrying an "event" extra, while start and upload requests launch MainService directly
 * with an explicit intent. Replies arrive as "callback" broadcasts at a receiver registered in the
 * constructor, which reads the extras and reposts each event to the main looper before invoking
 * the single TransferCallback. When the service is not running, a cancel drives a MigrationClient
 * in-process instead, and that client's finish report reaches the same callback. Call release once
 * the owner is done, which drops the callback and unregisters the receiver.
 */
package app.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.data.DataCount;
import app.migration2.ContentTypes;
import app.migration2.DeviceCapabilities;
import app.migration2.MigrationClient;
import app.migration2.TransferListener;
import app.migration2.TransferState;
import app.storage.Dataset;
import com.apple.movetoios.MainService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceController
{
    /**
     * Callback for every forwarded event. It is read only inside runnables posted to the main
     * looper, and release sets it to null so that later events are dropped.
     */
    private TransferCallback listener;
    /**
     * Registered with the process-wide LocalBroadcastManager for the "callback" action. It stays
     * non-null until release unregisters it.
     */
    private CallbackReceiver receiver;

    /**
     * Registers the receiver at once, so callback broadcasts sent any time after construction
     * reach listenerArg. The LocalBroadcastManager singleton keeps a reference to this receiver,
     * and through it to the controller, until release is called.
     */
    public ServiceController(TransferCallback listenerArg)
    {
        listener = listenerArg;
        receiver = new CallbackReceiver();
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(AppContextHolder.getContext());
        broadcast.registerReceiver(receiver, new IntentFilter("callback"));
    }

    /**
     * Posts a "stop" event to whatever receiver listens for the "message" action. If no receiver
     * is registered, LocalBroadcastManager finds no match and the intent is dropped.
     */
    public void stopService()
    {
        Intent intent = new Intent("message");
        intent.putExtra("event", "stop");
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(AppContextHolder.getContext());
        broadcast.sendBroadcast(intent);
    }

    /**
     * Runnables already queued on the main looper still run, but they see a null listener and do
     * nothing. A second call finds receiver null and only clears the listener again.
     */
    public void release()
    {
        listener = null;
        if (receiver != null)
        {
            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(AppContextHolder.getContext());
            broadcast.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Chooses the cancel route by service state. When MainService is running, the cancel goes to
     * it as a broadcast with the host as raw address bytes (4 for IPv4, 16 for IPv6) and the port.
     * Otherwise the given session is cancelled in-process. With no running service and a null
     * session, nothing happens.
     */
    public void cancelTransfer(Context context,
                               InetAddress address,
                               int port,
                               MigrationClient session)
    {
        if (isServiceRunning(context))
        {
            Intent intent = new Intent("message");
            intent.putExtra("event", "cancel");
            intent.putExtra("host", address.getAddress());
            intent.putExtra("port", port);

            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(AppContextHolder.getContext());
            broadcast.sendBroadcast(intent);
        }
        else if (session != null)
        {
            // Attaching a ServiceListener first means the session's onFinished report reaches the
            // callback as onStateChanged on the main thread.
            session.setListener(new ServiceListener());
            session.cancelMigration();
        }
    }

    public void proceed()
    {
        Intent intent = new Intent("message");
        intent.putExtra("event", "proceed");

        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(AppContextHolder.getContext());
        broadcast.sendBroadcast(intent);
    }

    /**
     * Copies the array into an ArrayList because Intent carries string lists only as
     * ArrayList<String> extras; they travel under "data". The items array must not be null, since
     * Arrays.asList would throw.
     */
    public void sendDataset(String[] items)
    {
        Intent intent = new Intent("message");
        intent.putExtra("event", "dataset");
        intent.putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(items)));

        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(AppContextHolder.getContext());
        broadcast.sendBroadcast(intent);
    }

    /**
     * Starts MainService with the "start" action and the passcode extra. From API 26,
     * startForegroundService lets the app launch the service while in the background, and the
     * platform then expects the service to call startForeground within a few seconds. Older
     * versions use plain startService.
     */
    public void startService(String passcode)
    {
        Context context = AppContextHolder.getContext();
        Intent intent1 = new Intent(context, MainService.class);
        intent1.setAction("start");
        intent1.putExtra("passcode", passcode);

        if (Build.VERSION.SDK_INT>= 26)
        {
            context.startForegroundService(intent1);
        }
        else
        {
            context.startService(intent1);
        }
    }

    /**
     * Packs every transfer parameter into an explicit "upload" intent for MainService. The host
     * goes as raw address bytes, along with both ports and the two content-type sets as Bundles.
     * The securityHeaders array goes under "files" and the two limits under "files_count" and
     * "files_size". Launching works as in startService, so an already running service simply
     * receives the intent in onStartCommand.
     */
    public void upload(Context context,
                       InetAddress address,
                       int port,
                       int securePort,
                       ContentTypes contentTypes,
                       ContentTypes deletedContentTypes,
                       String[] securityHeaders,
                       long maximumFileCount,
                       long maximumFileBytes)
    {

        Intent intent1 = new Intent(context, MainService.class);
        intent1.setAction("upload");
        intent1.putExtra("host", address.getAddress());
        intent1.putExtra("port", port);
        intent1.putExtra("secure_port", securePort);
        intent1.putExtra("content_types", contentTypes.toBundle());
        intent1.putExtra("deleted_content_types", deletedContentTypes.toBundle());
        intent1.putExtra("files", securityHeaders);
        intent1.putExtra("files_count", maximumFileCount);
        intent1.putExtra("files_size", maximumFileBytes);

        if (Build.VERSION.SDK_INT>= 26)
        {
            context.startForegroundService(intent1);
        }
        else
        {
            context.startService(intent1);
        }

    }

    /**
     * Scans running services for MainService by class name. From API 26, getRunningServices is
     * deprecated and returns only the caller's own services, which still covers this app's
     * MainService. A missing ActivityManager or a null list counts as not running.
     */
    private boolean isServiceRunning(Context context)
    {
        List<ActivityManager.RunningServiceInfo> services2;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
        {
            return false;
        }

        // Integer.MAX_VALUE asks for the whole list rather than a capped number of entries.
        services2 = am.getRunningServices(Integer.MAX_VALUE);
        if (services2 == null)
        {
            return false;
        }

        for (ActivityManager.RunningServiceInfo info: services2)
        {
            if (MainService.class.getName().equals(info.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Listener attached only on the in-process cancel path. Every event except onFinished is
     * ignored.
     */
    private class ServiceListener implements TransferListener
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
        public void onProgress(float progress,
                               long remainingTime,
                               boolean done,
                               DataCount[] counts)
        {
        }

        /**
         * Whatever thread the session reports on, the result is posted to the main looper. The
         * listener is read there, so a release that already ran on the main thread suppresses it.
         */
        @Override
        public void onFinished(final TransferState state, final DataCount[] states)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                    {
                        listener.onStateChanged(state, states);
                    }
                }
            });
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

    /**
     * Decodes "callback" broadcasts from the service into TransferCallback calls. Each case reads
     * its extras immediately into final locals captured by a runnable, then posts that runnable to
     * the main looper. Events with an unrecognised name fall through the switch and are ignored.
     */
    private class CallbackReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            if (!intent.getAction().equals("callback"))
            {
                return;
            }


            final String event = intent.getStringExtra("event");
            // A callback without an event name carries nothing to dispatch.
            if (event == null)
            {
                return;
            }

            Handler handler;

            switch (event)
            {
                // An "upgrade" event reaches the UI as onStopped; no extras are read.
                case "upgrade":
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onStopped();
                            }
                        }
                    });
                    break;

                case "state":
                    // A missing "state" extra yields null, which is passed on to onEvent
                    // unchanged.
                    final ServerEvent serverEvent = (ServerEvent)intent.getSerializableExtra("state");
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onEvent(serverEvent);
                            }
                        }
                    });
                    break;

                case "error":
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onFailure();
                            }
                        }
                    });
                    break;

                case "state_changed":
                    final TransferState state = (TransferState)intent.getSerializableExtra("state");
                    // Both extras come back through Java serialization and are cast to their
                    // types; either is null when its extra is absent.
                    final DataCount[] states = (DataCount[])intent.getSerializableExtra("states");
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onStateChanged(state, states);
                            }
                        }
                    });
                    break;

                case "connect":
                    final String name = intent.getStringExtra("name");
                    // Each capability flag defaults to false when the extra is missing, so an
                    // absent flag reads as unsupported.
                    final boolean isSelecting = intent.getBooleanExtra("is_selecting_data_type_in_handshake", false);
                    final boolean  filesSupported = intent.getBooleanExtra("files_supported", false);
                    final boolean displaySupported = intent.getBooleanExtra("display_settings_supported", false);
                    final boolean accessibilitySupported = intent.getBooleanExtra("accessibility_settings_supported", false);
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onClientInfo(name,
                                        isSelecting,
                                        filesSupported,
                                        displaySupported,
                                        accessibilitySupported);
                             }
                        }
                    });
                    break;


                case "transfer":
                    // Progress is read as an int, 0 when absent; remaining time defaults to 0 and
                    // done to false.
                    final int progress = intent.getIntExtra("progress", 0);
                    final long remainingTime = intent.getLongExtra("remaining_time", 0L);
                    final boolean done = intent.getBooleanExtra("done", false);
                    final DataCount[] states1 = (DataCount[])intent.getSerializableExtra("states");
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onProgress(progress,
                                        remainingTime,
                                        done,
                                        states1);
                            }
                        }
                    });
                    break;


                case "dataset":
                    // Datasets arrive as a Parcelable list and are copied into an array sized to
                    // it; for example, three parcels give a Dataset[3].
                    ArrayList<Dataset> datasetArrayList = intent.getParcelableArrayListExtra("data");
                    final Dataset[] datasets = datasetArrayList.toArray(new Dataset[datasetArrayList.size()]);
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onItemsRequested(datasets);
                            }
                        }
                    });
                    break;

            }



        }
    }
}
