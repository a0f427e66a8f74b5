/*
 * Posted to the main looper by PostToMainRunnable; shows the SIM import for that runnable's task
 * with the flag false.
 */
package com.apple.movetoios;

class PostToMainInner implements Runnable {
    final PostToMainRunnable outer;          // a reference to the posting runnable

    PostToMainInner (PostToMainRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.activity.showSimImport(outer.task, false);
    }
}
