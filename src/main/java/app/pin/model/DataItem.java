/*
 * Mutable state for one row of DataCategoryAdapter: its key and label, size and item count, and
 * flags for selection, sizing, progress, pending and permission. Items start selectable and
 * regular, with every other flag false.
 */
package app.pin.model;

import java.util.ArrayList;
import java.util.List;

public class DataItem {
    private String key;
    private String label;
    private boolean regular = true;
    private long sizeBytes;
    private long itemCount;
    private boolean selected = false;
    /**
     * Set once a size result arrives; until then, taps ask for selection or permission instead of
     * toggling.
     */
    private boolean sized = false;
    private boolean inProgress = false;
    private boolean pending = false;
    private boolean needsPermission = false;
    private boolean selectable = true;
    /**
     * Starts empty. getSubItems returns this same list, so callers that add to it change the item.
     */
    private List subItems = new ArrayList();

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public void setNeedsPermission(boolean needsPermission) {
        this.needsPermission = needsPermission;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void setSized(boolean sized) {
        this.sized = sized;
    }

    public void setRegular(boolean regular) {
        this.regular = regular;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * True only when the flag is set, the device runs Android 10 or later, and the lower-cased
     * Build.BRAND matches one fixed value. Elsewhere it stays false even after
     * setNeedsPermission(true).
     */
    public boolean needsPermission() {
        return ((needsPermission) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) && (android.os.Build.BRAND != null) && (android.os.Build.BRAND.toLowerCase().equals("xiaomi")));
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isSized() {
        return sized;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getKey() {
        return key;
    }

    public List getSubItems() {
        return subItems;
    }

    public boolean isPending() {
        return pending;
    }
}
