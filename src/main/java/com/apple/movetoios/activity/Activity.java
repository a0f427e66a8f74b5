package com.apple.movetoios.activity;

import android.os.Bundle;

import androidx.appcompat.app.b_2;

import com.apple.movetoios.navigation.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Defers dialogs while the activity is paused and shows them in order on the next resume.
 */
public class Activity extends NavigationActivity {

    private List pendingDialogs;
    private boolean isResumed;

    private void showPendingDialogs() {
        for (b_2 dialog : (List<b_2>)pendingDialogs) {
            dialog.show();
        }

        pendingDialogs.clear();
    }

    protected void showOrQueueDialog(b_2 dialog) {
        // Dialogs for a finishing or destroyed activity are dropped rather than queued.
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
