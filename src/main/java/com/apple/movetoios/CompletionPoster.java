/*
 * Runs on the main looper after discovery fails: reports failure if a transfer was already
 * requested, otherwise starts the Wi-Fi flow with the adapter's name.
 */
package com.apple.movetoios;

class CompletionPoster implements Runnable {
    final CallbackAdapter outer;

    CompletionPoster(CallbackAdapter outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (outer.activity.transferRequested) {
            outer.activity.handleFailure();
            return;
        }

        outer.activity.startWifiFlow(outer.name);
    }
}
