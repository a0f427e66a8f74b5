/*
 * Shows data categories as childless rows of an ExpandableListView with checkboxes, and tracks
 * which ones are selected. Positions run across three lists in order: items from setItems, items
 * from addItem, and at most one add-files placeholder. Checkbox changes and expand or collapse
 * events all reach handleItemClick, which either hands the tap to the CategoryListener or flips
 * the item's selection. Results arrive by key through setItemResult and markItemDone, and most
 * changes redraw and report selectedSlots. setItems must run first, because it creates the lists
 * and maps the other methods read.
 */
package app.pin.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.ColorIds;
import app.core.StringIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataCategoryAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener {
    /**
     * Key of the add-files placeholder row; the placeholder is never put in either key map, so
     * setItemResult and markItemDone do not find it.
     */
    private final String addKey = "_files_add";

    private final CategoryListener listener;
    private final Context context;
    /**
     * Rows from setItems, shown first; null until setItems runs, which keeps getGroupCount at 0.
     */
    private List existingItems;
    /**
     * Rows appended by addItem, shown after existingItems.
     */
    private List newItems;
    /**
     * Holds zero or one add-files placeholder, shown last.
     */
    private List addItems;
    /**
     * Key lookup for setItemResult and markItemDone; when a key repeats, the later item wins.
     */
    private Map existingItemsByKey;
    /**
     * Same lookup for addItem rows, consulted only when existingItemsByKey has no match.
     */
    private Map newItemsByKey;
    /**
     * Count of items put in progress: raised when a tap, addItem or markItemDone starts one, and
     * lowered when a result arrives for an item still in progress.
     */
    private int selectedCount;
    /**
     * Number of selected items, passed to onSelectionChanged; it starts at 0, and setItems does
     * not recount it.
     */
    private int selectedSlots;
    /**
     * Keys whose rows never show a size or count status line, even when selected.
     */
    private Set noSizeKeys;

    public DataCategoryAdapter(CategoryListener listener, Context context) {
        this.listener = listener;
        this.context = context;

        selectedCount = 0;
        selectedSlots = 0;

        noSizeKeys = new HashSet<String>() {{
            add("accessibility");
            add("display");
            add("applications");
            add("sim");
        }};
    }

    /**
     * Maps a flat group position onto the three lists. With 3 existing items, 1 new item and a
     * placeholder, position 3 is the new item and position 4 is the placeholder; any position past
     * the total returns null.
     */
    private DataItem itemAt(int groupPosition) {
        if (groupPosition < existingItems.size()) {
            return (DataItem) existingItems.get(groupPosition);
        } else if (groupPosition < existingItems.size() + newItems.size()) {
            return (DataItem) newItems.get(groupPosition - existingItems.size());
        } else if (groupPosition < existingItems.size() + newItems.size() + addItems.size()) {
            return (DataItem) addItems.get(groupPosition - existingItems.size() - newItems.size());
        }
        return null;
    }

    /**
     * View id for a category key, or -1 for an unknown key; a null key makes the string switch
     * throw NullPointerException.
     */
    private int idForKey(String key) {
        int id = -1;

        switch (key) {
            case "messages":
                id = app.core.ViewIds.messages;
                break;
            case "call_history":
                id = app.core.ViewIds.callHistory;
                break;
            case "contacts":
                id = app.core.ViewIds.contacts;
                break;
            case "cameraroll":
                id = app.core.ViewIds.cameraRoll;
                break;
            case "bookmarks":
                id = app.core.ViewIds.bookmarks;
                break;
            case "files":
                id = app.core.ViewIds.files;
                break;
            case "whatsapp":
                id = app.core.ViewIds.whatsapp;
                break;
            case "sim":
                id = app.core.ViewIds.sim;
                break;
            case "display":
                id = app.core.ViewIds.display;
                break;
            case "cloud":
                id = app.core.ViewIds.cloud;
                break;
            case "calendar":
                id = app.core.ViewIds.calendar;
                break;
            case "voice_memos":
                id = app.core.ViewIds.voiceMemos;
                break;
            case "applications":
                id = app.core.ViewIds.applications;
                break;
            case "accessibility":
                id = app.core.ViewIds.accessibility;
                break;
            case addKey:
                id = app.core.ViewIds.addFiles;
                break;
        }

        return id;
    }

    /**
     * Localized label for a key; unknown keys leave stringId at 0 and return an empty string.
     */
    private String labelForKey(Context context, String key) {
        int stringId = 0;

        switch (key) {
            case "messages":
                stringId = app.core.StringIds.messages;
                break;
            case "call_history":
                stringId = app.core.StringIds.callHistory;
                break;
            case "contacts":
                stringId = app.core.StringIds.contacts;
                break;
            case "cameraroll":
                stringId = app.core.StringIds.cameraRoll;
                break;
            case "bookmarks":
                stringId = app.core.StringIds.bookmarks;
                break;
            case "files":
                stringId = app.core.StringIds.files;
                break;
            case "whatsapp":
                stringId = app.core.StringIds.whatsapp;
                break;
            case "sim":
                stringId = app.core.StringIds.sim;
                break;
            case "display":
                stringId = app.core.StringIds.display;
                break;
            case "cloud":
                stringId = app.core.StringIds.cloud;
                break;
            case "calendar":
                stringId = app.core.StringIds.calendar;
                break;
            case "voice_memos":
                stringId = app.core.StringIds.voiceMemos;
                break;
            case "applications":
                stringId = app.core.StringIds.applications;
                break;
            case "accessibility":
                stringId = app.core.StringIds.accessibility;
                break;
            case addKey:
                stringId = app.core.StringIds.addFiles;
                break;
        }

        if (stringId > 0) {
            return context.getString(stringId);
        }

        return "";
    }

    /**
     * Builds one row, reusing convertView when the list offers one. A placeholder row shows only a
     * label. A category row has a checkbox and shows either a single collapsed title or a title
     * plus a status line.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rootView = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the attach flag has no effect, so the row comes back unattached.
            rootView = inflater.inflate(app.core.LayoutIds.categoryRow, null, true);
        }
        else {
            rootView = convertView;
        }
        DataItem item = itemAt(groupPosition);
        String key = item.getKey();
        AppCompatCheckBox checkbox = rootView.findViewById(app.core.ViewIds.checkbox);
        TextView titleLabel = rootView.findViewById(app.core.ViewIds.title);
        TextView collapsedLabel = rootView.findViewById(app.core.ViewIds.collapsedTitle);
        TextView statusLabel = rootView.findViewById(app.core.ViewIds.status);
        boolean showTitle = true;

        // Gives each row a key-specific id, or -1 for unknown keys, so a row can be found by its
        // category.
        rootView.setId(idForKey(key));

        if (key.equals(addKey)) {
            titleLabel.setVisibility(View.GONE);
            statusLabel.setVisibility(View.GONE);
            collapsedLabel.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the checkbox's space. Its listener is cleared so that a recycled
            // row's old callback cannot fire.
            checkbox.setVisibility(View.INVISIBLE);
            checkbox.setOnCheckedChangeListener(null);
            collapsedLabel.setText(labelForKey(context, key));
            collapsedLabel.setTextColor(context.getColor(ColorIds.addFilesText));
        }
        else {
            checkbox.setVisibility(View.VISIBLE);
            collapsedLabel.setTextColor(context.getColor(ColorIds.categoryText));
            // Rows from setItems get the per-key label; later rows show the files label, " - ",
            // and the item's own label.
            titleLabel.setText((groupPosition < existingItems.size()) ? labelForKey(context, key) : String.format("%s - %s", context.getString(StringIds.files), item.getLabel()));

            long sizeInBytes = item.getSizeBytes();
            String statusText;

            // Status order: in progress first, then selectable (size shown only when selected and
            // not in noSizeKeys), then unavailable. Any status text switches the row to its
            // two-line form.
            if (item.isInProgress()) {
                statusText = context.getString(StringIds.statusInProgress);
                statusLabel.setText(statusText);
                showTitle = false;
            }
            else if (item.isSelectable()) {
                if (!item.isSelected() || noSizeKeys.contains(key)) {
                    statusText = null;
                    statusLabel.setText(statusText);
                }
                else {
                    long count = item.getItemCount();

                    // Below 1 MiB only the item count is shown
                    if (sizeInBytes < 1024 * 1024) {
                        // getQuantityString picks the plural form from count cast to int, and
                        // String.format then inserts count.
                        statusText = String.format(context.getResources().getQuantityString(app.core.ThemeIds.itemCount, (int) (count)), count);
                    }
                    else {
                        // From 1048576 bytes up, for example 3000000 bytes, the formatted size
                        // follows the count.
                        app.format.SizeFormatter unit = new app.format.LocalizedSizeFormatter(context);

                        unit.setBytes(sizeInBytes);
                        statusText = String.format(context.getResources().getQuantityString(app.core.ThemeIds.itemCountWithSize, (int) (count)), count, unit.format());
                    }
                    statusLabel.setText(statusText);
                    showTitle = false;
                }
            }
            else {
                statusText = context.getString(StringIds.statusUnavailable);
                statusLabel.setText(statusText);
                showTitle = false;
            }

            // The one-line form copies the title, so both forms show the same text.
            collapsedLabel.setText(titleLabel.getText());

            if (showTitle) {
                collapsedLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);
                statusLabel.setVisibility(View.GONE);
            }
            else {
                collapsedLabel.setVisibility(View.GONE);
                titleLabel.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
            }

            // The tag holds the position so the listener looks up the item at click time, since
            // recycled views move between positions.
            checkbox.setTag(groupPosition);
            // Cleared before setChecked so that the programmatic change does not run
            // handleItemClick.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(item.isSelected());
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int position = (int) checkbox.getTag();
                    DataItem currentItem = itemAt(position);

                    handleItemClick(currentItem);
                }
            });
        }

        return rootView;
    }

    @Override
    public int getGroupCount() {
        // Zero before setItems or after setItems(null), so itemAt is never reached while
        // existingItems is null.
        return (existingItems == null) ? 0 : existingItems.size() + newItems.size() + addItems.size();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public Object getGroup(int i) {
        // No group objects are exposed; rows are read through itemAt instead.
        return null;
    }

    /**
     * Each branch either defers to the listener or changes selection. notifyDataSetChanged redraws
     * the checkbox from item.isSelected(), which undoes a tick that changed nothing.
     */
    private void handleItemClick(DataItem item) {
        String key = item.getKey();

        if (key.equals(addKey)) {
            if (listener != null) {
                listener.onAddFilesClicked();
            }
        }
        else if (!item.isSelectable()) {
            // Unselectable rows keep their state; the redraw only resets the checkbox.
            notifyDataSetChanged();
        }
        else if (!item.isSized()) {
            // Until a size is known, a tap only informs the listener and selection stays
            // unchanged.
            notifyDataSetChanged();

            if (key.equals("whatsapp")) {
                if (listener != null) {
                    listener.onWhatsAppClicked();
                }
            }
            else if (item.needsPermission()) {
                if (listener != null) {
                    listener.onItemPermissionNeeded(item);
                }
            }
            else {
                // Marks the item so the next tap before sizing goes to onItemPermissionNeeded.
                // needsPermission() is true only on Android 10+ for one device brand; otherwise
                // onItemSelected fires again.
                item.setNeedsPermission(true);

                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        }
        else {
            // Once sizing has started or finished, a tap only toggles selection and moves
            // selectedSlots by one, with no new onItemSelected.
            if (item.isInProgress() || item.isPending()) {
                item.setSelected(!item.isSelected());
                selectedSlots = item.isSelected() ? selectedSlots + 1 : selectedSlots - 1;
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onSelectionChanged(selectedSlots);
                }
            }
            else {
                // A sized item not yet started is marked in progress, toggled, counted and passed
                // to the listener; for example, slots go from 2 to 3 when it becomes selected.
                item.setInProgress(true);
                item.setSelected(! item.isSelected());
                selectedCount++;
                selectedSlots = item.isSelected() ? selectedSlots + 1 : selectedSlots - 1;
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onItemSelected(item);
                    listener.onSelectionChanged(selectedSlots);
                }
            }
        }
    }

    @Override
    public int getChildrenCount(int i) {
        // Every group reports zero children.
        return 0;
    }

    @Override
    public Object getChild(int i, int i1) {
        return null;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Collapse and expand both go to handleItemClick, so a tap on a row acts once whichever way
     * the row's state flips.
     */
    @Override
    public void onGroupCollapse(int groupPosition) {
        DataItem item = itemAt(groupPosition);

        handleItemClick(item);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        DataItem item = itemAt(groupPosition);

        handleItemClick(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        DataItem item = (DataItem) ((DataItem) existingItems.get(groupPosition)).getSubItems().get(childPosition);

        handleItemClick(item);

        return true;
    }

    /**
     * true empties addItems; false adds the placeholder only if none exists, so the list never
     * holds two. Unlike setItems, there is no Android version check here, and it does nothing
     * before setItems.
     */
    public void setAddPlaceholder(boolean addPlaceholder) {
        if (addItems == null) return;
        if (addPlaceholder) {
            addItems.clear();
        }
        else if (addItems.size() == 0) {
            DataItem item = new DataItem();

            item.setKey(addKey);
            item.setRegular(false);
            addItems.add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces all rows. New items, the placeholder and both maps start over, while selectedCount
     * and selectedSlots keep their values. The passed list is stored as given, and a null list
     * means zero rows.
     */
    public void setItems(List items, boolean addFilesPlaceholder) {
        existingItems = items;
        newItems = new ArrayList<DataItem>();
        addItems = new ArrayList<DataItem>();
        newItemsByKey = new HashMap<String, DataItem>();
        existingItemsByKey = new HashMap<String, DataItem>();

        if (items != null) {
            for(Object item : items) {
                DataItem dataItem = (DataItem) item;

                existingItemsByKey.put(dataItem.getKey(), dataItem);
            }
        }

        // The placeholder is added only on Android 10 (API 29) and later.
        if (addFilesPlaceholder && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            DataItem item = new DataItem();

            item.setKey(addKey);
            item.setRegular(false);
            addItems.add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * Records a size result for a key and ignores null or unknown keys. The item's previous share
     * of both counters is removed first, and selectedSlots is restored afterwards if the item
     * stays selected.
     */
    public void setItemResult(String key, long itemSize, long itemCount) {
        if ((existingItemsByKey == null) || (key == null)) {
            return;
        }
        DataItem item = (DataItem) existingItemsByKey.get(key);

        if (item == null) {
            item = (DataItem) newItemsByKey.get(key);

            if (item == null) {
                return;
            }
        }
        if (item.isInProgress()) {
            selectedCount--;
        }
        if (item.isSelected()) {
            selectedSlots--;
        }

        item.setInProgress(false);
        // pending sends later taps to the toggle-only branch of handleItemClick.
        item.setPending(true);
        item.setSized(true);
        item.setSizeBytes(itemSize);
        item.setItemCount(itemCount);
        // A zero size makes the item unselectable and deselects it. A selected item sized 0 lowers
        // selectedSlots by one; one sized 2048 leaves the count unchanged.
        item.setSelectable(itemSize != 0);
        item.setSelected(item.isSelected() && (itemSize != 0));

        if (item.isSelected()) {
            selectedSlots++;
        }

        notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectionChanged(selectedSlots);
        }
    }

    /**
     * Returns a new list, which is empty before setItems.
     */
    public List getSelectedExistingItems() {
        List items = new ArrayList();
        List all = existingItems;

        if (all != null) {
            for(Object item : all) {
                DataItem dataItem = (DataItem) item;

                if (dataItem.isSelected()) {
                    items.add(dataItem);
                }
            }
        }

        return items;
    }

    /**
     * Returns a new list, which is empty before setItems.
     */
    public List getSelectedNewItems() {
        List items = new ArrayList();
        List all = newItems;

        if (all != null) {
            for(Object item : all) {
                DataItem dataItem = (DataItem) item;

                if (dataItem.isSelected()) {
                    items.add(dataItem);
                }
            }
        }

        return items;
    }

    /**
     * Only items from setItems are checked; rows from addItem are never included.
     */
    public List getSizedItems() {
        List items = new ArrayList();
        List all = existingItems;

        if (all != null) {
            for(Object item : all) {
                DataItem dataItem = (DataItem) item;

                if (!dataItem.isSized()) {
                    continue;
                }
                items.add(dataItem);
            }
        }

        return items;
    }

    /**
     * Must follow setItems, which creates newItems and newItemsByKey. On Android 10+ the item
     * starts selected and in progress and is counted. On earlier versions it is added unselected
     * and the unchanged count is reported.
     */
    public void addItem(DataItem item) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            item.setInProgress(true);
            item.setSelected(true);
            selectedCount++;
            selectedSlots++;
        }
        else {
            item.setSelected(false);
        }

        newItems.add(item);
        newItemsByKey.put(item.getKey(), item);
        notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectionChanged(selectedSlots);
        }
    }

    public int getSelectedSlots() {
        return selectedSlots;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Removes the item's share of both counters, then forces it in progress and selected and adds
     * one to each. The result: no change for an item that was already both, and +1 each for one
     * that was neither. Requires setItems to have run, because it reads existingItemsByKey
     * directly.
     */
    public void markItemDone(String key) {
        DataItem item = (DataItem) existingItemsByKey.get(key);

        if (item == null) {
            item = (DataItem) newItemsByKey.get(key);

            if (item == null) {
                return;
            }
        }
        if (item.isInProgress()) {
            selectedCount--;
        }
        if (item.isSelected()) {
            selectedSlots--;
        }

        item.setInProgress(true);
        item.setSelected(true);
        selectedCount++;
        selectedSlots++;
        notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectionChanged(selectedSlots);
        }
    }
}
