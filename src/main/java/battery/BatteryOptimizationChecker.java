package battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

/**
 * Tells whether an app is exempt from battery optimisation, and watches the exemption of this app
 * while a callback is registered.
 */
public class BatteryOptimizationChecker {

    // Sent by the system when the list of apps exempt from battery optimisation changes.
    private static final String ACTION_WHITELIST_CHANGED = "android.os.action.POWER_SAVE_WHITELIST_CHANGED";

    private BroadcastReceiver receiver;

    /**
     * A null package name means this app's package. With no power service the app counts as not
     * exempt.
     */
    public boolean isIgnoringBatteryOptimizations(Context context, String packageName) {
        if (context == null) {
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }

        String name = packageName != null ? packageName : context.getPackageName();
        return powerManager.isIgnoringBatteryOptimizations(name);
    }

    /**
     * Starts reporting changes of this app's exemption to the callback and returns the current
     * state. An earlier registration of this checker is replaced.
     */
    public boolean register(Context context, final BatteryOptimizationCallback callback) {
        if (context == null) {
            return false;
        }

        unregister(context);

        final Context appContext = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (callback != null) {
                    callback.onStateChanged(isIgnoringBatteryOptimizations(appContext, null));
                }
            }
        };
        // The broadcast comes from the system, which reaches a receiver that is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, new IntentFilter(ACTION_WHITELIST_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, new IntentFilter(ACTION_WHITELIST_CHANGED));
        }

        return isIgnoringBatteryOptimizations(context, null);
    }

    public void unregister(Context context) {
        if (receiver == null || context == null) {
            return;
        }

        context.getApplicationContext().unregisterReceiver(receiver);
        receiver = null;
    }
}
