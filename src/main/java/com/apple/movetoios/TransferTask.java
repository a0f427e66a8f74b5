package com.apple.movetoios;

import java.util.List;

import app.migration2.ContentTypes;

// The staged transfer workflow orchestrator
class TransferTask implements Runnable {
    /**
     * A flag for transfer, true for immediate, false for deferred.
     */
    final boolean immediate;
    final MainActivity.DataPickerActions actions; // a reference to the data picker callback
    final List itemsA;
    final List itemsB;
    final List itemsC;

    TransferTask(MainActivity.DataPickerActions actions, boolean immediate, List itemsA, List itemsB, List itemsC) {
        this.actions = actions;
        this.immediate = immediate;
        this.itemsA = itemsA;
        this.itemsB = itemsB;
        this.itemsC = itemsC;
    }

    @Override
    public void run() {
        // The immediate path checks storage first and stops at the finish dialog when space is
        // short.
        if (immediate) {
            long predictedBytes = actions.activity.totalSizeMb(itemsA, itemsB);
            if (!actions.activity.hasEnoughStorage(predictedBytes)) {
                actions.activity.showFinishDialog();
                return;
            }
            // Options are created and the waiting screen shown before the transfer starts.
            ContentTypes types = actions.activity.createTransferOptions();
            actions.activity.showWaitingFragment();
            actions.activity.onTransferPrepared(itemsC, itemsA, itemsB, types);
        } else {
            // the storage check and transfer run later as the pending action
            ContentTypes types = actions.activity.createTransferOptions();
            actions.activity.showWaitingFragment();
            // Nothing runs until the activity invokes pendingAction; any earlier pending action is
            // replaced.
            actions.activity.pendingAction = new DeferredTransfer(this, types);
        }
    }

}
