package com.apple.movetoios;

import android.os.Handler;
import android.os.Looper;

class PostToMainRunnable implements Runnable {
    final MainActivity activity;          // a reference to the primary context
    final Runnable task;                    // a reference to the inner runnable

    PostToMainRunnable(MainActivity activity, Runnable task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        // Posts to the main looper, so showSimImport runs on the main thread whatever thread calls
        // run.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new PostToMainInner(this));
    }
}
