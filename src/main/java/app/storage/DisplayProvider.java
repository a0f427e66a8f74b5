/*
 * Reports display settings as transfer items: a global "__all" item, an item carrying JSON flags
 * for display zoom and dark mode, and a refresh item with the same id, type and account but no
 * payload.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContextHolder;
import app.transfer.DataItem;

public class DisplayProvider {
    private boolean isDarkModeEnabled(Context context) {
        // Masks uiMode with the night-mode bits (Configuration.UI_MODE_NIGHT_MASK, 48) and
        // compares the result with UI_MODE_NIGHT_YES (32).
        return (context.getResources().getConfiguration().uiMode & 48) == 32;
    }

    private boolean isDisplayZoomEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            // Zoom counts as on when the current density exceeds the device's stable default
            // density, for example 480 against 420. Before API 24 the answer is always false.
            return densityDpi > 0 && densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE;
        }
        return false;
    }

    public DataItem[] getInitialInfo() {
        DataItem global = new DataItem();
        global.setItemId("__all");
        global.setDataType(2);
        return new DataItem[]{global};
    }

    public DataItem getDisplayInfo() {
        DataItem display = new DataItem();
        display.setItemId("1");
        display.setDataType(19);
        display.setAccountId("__all");
        Context context = AppContextHolder.getContext();
        JSONObject json = new JSONObject();
        try {
            json.put("display_zoom_enabled", isDisplayZoomEnabled(context));
            json.put("display_dark_mode_enabled", isDarkModeEnabled(context));
        } catch (JSONException e) {
        }
        display.setRawData(json.toString().getBytes());
        return display;
    }

    public DataItem[] getRefreshInfo() {
        DataItem refresh = new DataItem();
        refresh.setItemId("1");
        refresh.setDataType(19);
        refresh.setAccountId("__all");
        return new DataItem[]{refresh};
    }
}
