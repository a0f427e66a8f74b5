/*
 * Stores a string preference whose name comes from the broadcast's "key" extra and whose value
 * comes from its "value" extra, overwriting any earlier value for that name.
 */
package com.apple.movetoios.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes the "key"/"value" extras of a received broadcast into the default shared preferences.
 */
public class PreferencesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        String newValue = intent.getStringExtra("value");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously on the receiving thread before onReceive returns, and its
        // boolean result is not checked.
        preferences.edit().putString(key, newValue).commit();

        String.format("Wrote preference: %s; new value = '%s'", key, newValue);
    }
}
