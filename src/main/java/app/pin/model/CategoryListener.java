/*
 * Callbacks that DataCategoryAdapter raises when rows are tapped and when the selected slot count
 * changes.
 */
package app.pin.model;

public interface CategoryListener {
    void onAddFilesClicked();

    void onItemSelected(DataItem item);

    void onItemPermissionNeeded(DataItem item);

    void onWhatsAppClicked();

    void onSelectionChanged(int slotCount);
}
