/*
 * Navigation button callbacks, plus hooks for starting a transfer with three item lists, choosing
 * items, and asking about or toggling one DataItem.
 */
package app.pin.model;

import java.util.List;

public interface TransferCallbacks {
    void onBackClicked();
    void onNextClicked();
    void onSkipClicked();
    void onRetryClicked();
    void onAddClicked();
    void onFinishClicked();
    void onCancelClicked();
    void onTransferStarted(boolean confirmed, List itemsToSend, List otherItems, List itemsToSkip);
    void onItemsChosen(List items);
    void onItemDetailsRequested(DataItem item);
    void onItemToggled(DataItem item);
}
