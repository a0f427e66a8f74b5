/*
 * Posted to the main looper by PostToMainRunnableZ; shows the SIM import for that runnable's task
 * with the flag true.
 */
package com.apple.movetoios;

class PostToMainInnerZ implements Runnable {
    final PostToMainRunnableZ outer;          // a reference to the posting runnable

    PostToMainInnerZ (PostToMainRunnableZ outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.activity.showSimImport(outer.task, true);
    }
}
