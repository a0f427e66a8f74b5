/*
 * Receives discovery results and re-posts each one to the main looper. A ready migration client
 * goes to a ResultPoster, which starts authentication, and a failure goes to a CompletionPoster.
 */
package com.apple.movetoios;

import android.os.Handler;
import android.os.Looper;

import app.migration2.MigrationClient;

import app.discovery2.DiscoveryListener;

// The callback adapter for the discovery stage interface listener
class CallbackAdapter implements DiscoveryListener {
    final MainActivity activity;  // a reference to the outer class
    /**
     * Kept for CompletionPoster, which passes it to startWifiFlow after a failure when no transfer
     * was requested.
     */
    final String name;

    CallbackAdapter(MainActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onReady(MigrationClient migrationClient) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ResultPoster(this, migrationClient));
    }

    @Override
    public void onFailed() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new CompletionPoster(this));
    }
}
