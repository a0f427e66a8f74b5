/*
 * Deferred half of TransferTask, stored as the activity's pendingAction with its content types
 * already built. When run, it estimates the bytes of the ids collected from itemsA and itemsB and
 * starts the transfer if storage suffices; otherwise it pops back to the data picker and shows the
 * finish dialog.
 */
package com.apple.movetoios;

import com.apple.movetoios.view.DataPickerFragment;

import java.util.List;

import app.migration2.ContentTypes;

class DeferredTransfer implements Runnable {
    final TransferTask transfer;
    final ContentTypes types;

    DeferredTransfer(TransferTask transfer, ContentTypes types) {
        this.transfer = transfer;
        this.types = types;
    }

    @Override
    public void run() {
        List<String> videoIds = transfer.actions.activity.collectItemIds(transfer.itemsA, transfer.itemsB);
        long predictedBytes = transfer.actions.activity.mediaPicker.estimateSize(videoIds);
        if (transfer.actions.activity.hasEnoughStorage(predictedBytes)) {
            transfer.actions.activity.onTransferPrepared(transfer.itemsC, transfer.itemsA, transfer.itemsB, types);
            return;
        }
        transfer.actions.activity.popToTag(DataPickerFragment.getFragmentName());
        transfer.actions.activity.showFinishDialog();
    }
}
