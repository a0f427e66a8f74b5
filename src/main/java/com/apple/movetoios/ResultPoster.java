/*
 * Posted to the main looper when discovery is ready; starts authentication on the activity with
 * the received migration client.
 */
package com.apple.movetoios;

import app.migration2.MigrationClient;

class ResultPoster implements Runnable {
    final CallbackAdapter outer;
    final MigrationClient client;

    ResultPoster(CallbackAdapter outer, MigrationClient client) {
        this.outer = outer;
        this.client = client;
    }

    @Override
    public void run() {
        outer.activity.startAuthentication(client);
    }
}
