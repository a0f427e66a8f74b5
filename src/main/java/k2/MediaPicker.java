package k2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apple.movetoios.service.CalculationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.Logger;

/**
 * Measures data categories and folders for the picker through CalculationService: start runs the
 * service, request asks it for one id with a local "calculate" broadcast, and each "calculated"
 * reply is handed to the listener and remembered for estimateSize. Requests made before the
 * service listens are held and sent again shortly.
 */
public class MediaPicker {
    private static final long RESEND_DELAY_MS = 100;

    /**
     * About 30 s of retries; after that held requests wait for the next request or start.
     */
    private static final int MAX_RESENDS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> unsent = new ArrayList<String>();
    private final Map<String, Integer> outstanding = new HashMap<String, Integer>();
    private final Map<String, long[]> results = new HashMap<String, long[]>();

    private Context context;
    private MediaProgressListener listener;
    private BroadcastReceiver receiver;
    private int pending;
    private int resends;

    private final Runnable resend = new Runnable() {
        @Override
        public void run() {
            resends++;
            flushUnsent();
        }
    };

    /**
     * Stops a measuring service left running by an earlier launch, so a new picker starts clean.
     */
    public static void initialize(Context context) {
        Intent stop = new Intent("calculate");
        stop.putExtra("event", "stop");
        LocalBroadcastManager.getInstance(context).sendBroadcast(stop);
        context.stopService(new Intent(context, CalculationService.class));
    }

    /**
     * Starts the service (in the foreground from Android 8) and listens for its results; a second
     * start only replaces the listener.
     */
    public void start(Context context, MediaProgressListener listener) {
        this.listener = listener;
        if (this.receiver != null)
            return;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onCalculated(intent);
            }
        };
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter("calculated"));

        Intent intent = new Intent(this.context, CalculationService.class);
        intent.setAction("calculate");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.context.startForegroundService(intent);
            else
                this.context.startService(intent);
        } catch (RuntimeException e) {
            Logger.error("picker", "could not start the calculation service. error=" + e);
        }
        resends = 0;
        flushUnsent();
    }

    /**
     * Asks for the size and count of one category key or folder location.
     */
    public void request(String id) {
        if (id == null)
            return;
        pending++;
        Integer count = outstanding.get(id);
        outstanding.put(id, count == null ? 1 : count + 1);
        unsent.add(id);
        resends = 0;
        flushUnsent();
    }

    /**
     * The measured size of the given ids in whole megabytes, each truncated before summing; ids
     * not measured yet count as 0.
     */
    public long estimateSize(List<String> ids) {
        long total = 0;
        if (ids == null)
            return total;
        for (String id : ids) {
            long[] result = results.get(id);
            if (result != null)
                total += result[0] / 1024 / 1024;
        }
        return total;
    }

    /**
     * Stops listening and tells the service to stop; results still on their way are dropped.
     */
    public void release(Context context) {
        handler.removeCallbacks(resend);
        Context appContext = this.context != null ? this.context : context;
        if (receiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
            receiver = null;
        }
        Intent stop = new Intent("calculate");
        stop.putExtra("event", "stop");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(stop);
        listener = null;
        unsent.clear();
        outstanding.clear();
        pending = 0;
    }

    private void flushUnsent() {
        handler.removeCallbacks(resend);
        if (context == null || unsent.isEmpty())
            return;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        while (!unsent.isEmpty()) {
            Intent intent = new Intent("calculate");
            intent.putExtra("event", "calculate");
            intent.putExtra("id", unsent.get(0));
            // False means no receiver yet: the service has not started listening.
            if (!manager.sendBroadcast(intent)) {
                if (resends < MAX_RESENDS)
                    handler.postDelayed(resend, RESEND_DELAY_MS);
                else
                    Logger.warn("picker", "the calculation service is not listening; requests are held.");
                return;
            }
            unsent.remove(0);
        }
    }

    private void onCalculated(Intent intent) {
        if (intent == null || !"calculated".equals(intent.getStringExtra("event")))
            return;
        String id = intent.getStringExtra("id");
        if (id == null)
            return;
        long size = intent.getLongExtra("size", 0);
        long count = intent.getLongExtra("count", 0);
        results.put(id, new long[]{size, count});

        Integer waiting = outstanding.get(id);
        if (waiting != null) {
            if (waiting <= 1)
                outstanding.remove(id);
            else
                outstanding.put(id, waiting - 1);
            pending = Math.max(0, pending - 1);
        }
        if (listener != null)
            listener.onProgress(id, size, count, pending);
    }
}
