package com.apple.movetoios;

import android.os.Handler;
import android.os.Looper;

class PostToMainRunnableZ implements Runnable {
    final MainActivity activity;          // a reference to the primary context
    final Runnable task;                    // a reference to the inner runnable

    PostToMainRunnableZ(MainActivity activity, Runnable task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        // Same as PostToMainRunnable, but the posted task calls showSimImport with true.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new PostToMainInnerZ(this));
    }
}
