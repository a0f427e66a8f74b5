/*
 * Builds transfer items that describe accessibility settings. These are a global "__all" item, an
 * item whose raw data is JSON holding a display inversion flag and the font scale, and a refresh
 * item with the same id, type and account but no payload.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContextHolder;
import app.transfer.DataItem;

public class AccessibilityProvider {
    private float getFontScale(Context context) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // A configuration font scale of 0 falls back to the system "font_scale" setting, which
        // itself defaults to 0 when unset.
        return fontScale == 0.0f ? Settings.System.getFloat(context.getContentResolver(), "font_scale", 0.0f) : fontScale;
    }

    private boolean isHighContrastEnabled(ContentResolver contentResolver) {
        try {
            if (Settings.Secure.getInt(contentResolver, "accessibility_display_inversion_enabled") == 1) {
                return true;
            }
            return false;
        } catch (Settings.SettingNotFoundException e) {
            // Reached only when the secure inversion setting does not exist. In that case a
            // "high_contrast" system value of 1 counts as enabled, and a missing value counts as
            // disabled.
            return Settings.System.getInt(contentResolver, "high_contrast", 0) == 1;
        }
    }

    public DataItem[] getInitialInfo() {
        DataItem global = new DataItem();
        global.setItemId("__all");
        global.setDataType(2);
        return new DataItem[]{global};
    }

    public DataItem getAccessibilityInfo() {
        DataItem accessibility = new DataItem();
        accessibility.setItemId("1");
        accessibility.setDataType(9);
        accessibility.setAccountId("__all");
        Context context = AppContextHolder.getContext();
        ContentResolver contentResolver = context.getContentResolver();
        JSONObject json = new JSONObject();
        try {
            json.put("accessibility_display_inversion_enabled", isHighContrastEnabled(contentResolver));
            json.put("accessibility_font_scale", getFontScale(context));
        } catch (JSONException e) {
        }
        // A JSONException above is swallowed, so the bytes hold whatever keys were added before
        // it. Encoding uses the platform default charset.
        accessibility.setRawData(json.toString().getBytes());
        return accessibility;
    }

    public DataItem[] getRefreshInfo() {
        DataItem refresh = new DataItem();
        refresh.setItemId("1");
        refresh.setDataType(9);
        refresh.setAccountId("__all");
        return new DataItem[]{refresh};
    }
}
