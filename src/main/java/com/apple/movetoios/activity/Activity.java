/*
 * Puts off dialogs until the activity is resumed. showOrQueueDialog shows a dialog at once while
 * resumed and queues it otherwise. onResume then shows the queued dialogs in order and empties the
 * queue.
 */
package com.apple.movetoios.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.apple.movetoios.navigation.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

public class Activity extends NavigationActivity {

    private List pendingDialogs;
    private boolean isResumed;

    private void showPendingDialogs() {
        for (AlertDialog dialog : (List<AlertDialog>)pendingDialogs) {
            dialog.show();
        }

        pendingDialogs.clear();
    }

    protected void showOrQueueDialog(AlertDialog dialog) {
        // Dialogs requested while the activity is finishing or destroyed are dropped, not queued.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (!isResumed) {
            pendingDialogs.add(dialog);
        } else {
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingDialogs = new ArrayList();
    }

    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        showPendingDialogs();
    }

}
