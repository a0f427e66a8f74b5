/*
 * Shows the end-of-transfer summary: a message chosen from the inherited title and a list with one
 * row per transferred data category. setTransferItems must be called before the view is built,
 * since bindViews shows or hides the list and renders its rows from that array. Rows follow the
 * fixed categoryOrder, with zero-size categories moved after all the others. Each row shows either
 * a plural item count or a plain transferred message. The done button accepts and the toolbar's
 * first action declines through the DialogListener, and the summary is recomputed on every start.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.appcompat.widget.AppCompatButton;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ThemeIds;
import app.core.ViewIds;
import app.data.DataCount;
import app.data.DataType;
import app.pin.model.DialogListener;
import app.pin.model.Screen;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class TransferCompleteFragment extends BaseFragment {

    private DialogListener listener;
    private DataCount[] transferItems;
    private TextView summaryView;
    private ViewGroup itemContainer;
    /**
     * Categories whose row shows a plain transferred message instead of an item count; renderItems
     * stores membership in hasCount.
     */
    private Set noCountCategories = new HashSet() {
        {
            add(DataType.Accessibility);
            add(DataType.Display);
            add(DataType.Application);
            add(DataType.SIM);
        }
    };
    /**
     * Display order of the rows. A type missing from this array is never shown, even when
     * transferItems contains it.
     */
    private DataType[] categoryOrder = new DataType[]{
            DataType.Message,
            DataType.Contact,
            DataType.CallHistory,
            DataType.Calendar,
            DataType.Bookmark,
            DataType.File,
            DataType.Image,
            DataType.Video,
            DataType.GarviBex,
            DataType.Account,
            DataType.Application,
            DataType.SIM,
            DataType.Accessibility,
            DataType.Display,
            DataType.Container,
    };

    public TransferCompleteFragment() {
        super();
    }

    public TransferCompleteFragment(DialogListener listener) {
        super();
        setListener(listener);
    }

    /**
     * Maps each data type to its label string id.
     */
    private int getLabelRes(DataType dataType) {
        int labelResId;
        switch (dataType) {
            case Accessibility:
                labelResId = StringIds.accessibilityLabel;
                break;
            case Account:
                labelResId = StringIds.accountLabel;
                break;
            case Application:
                labelResId = StringIds.applicationLabel;
                break;
            case Bookmark:
                labelResId = StringIds.bookmarkLabel;
                break;
            case Calendar:
                labelResId = StringIds.calendarLabel;
                break;
            case CallHistory:
                labelResId = StringIds.callHistoryLabel;
                break;
            case Contact:
                labelResId = StringIds.contactLabel;
                break;
            case Container:
                labelResId = StringIds.containerLabel;
                break;
            case Display:
                labelResId = StringIds.displayLabel;
                break;
            case File:
                labelResId = StringIds.fileLabel;
                break;
            case Message:
                labelResId = StringIds.messageLabel;
                break;
            case Image:
                labelResId = StringIds.imageLabel;
                break;
            case Video:
                labelResId = StringIds.videoLabel;
                break;
            case SIM:
                labelResId = StringIds.simLabel;
                break;
            case GarviBex:
                labelResId = StringIds.garviBexLabel;
                break;
            // Any type not listed gets 0, and getString is then called with that 0 id.
            default:
                labelResId = 0;
        }

        return labelResId;
    }

    public static String transferTag() {
        return "transfer_complete";
    }

    private void bindViews(View view) {
        summaryView = (TextView) view.findViewById(ViewIds.description);

        itemContainer = (ViewGroup) view.findViewById(ViewIds.itemList);
        // The list is hidden when the items are null or empty.
        itemContainer.setVisibility((int) ((transferItems != null && transferItems.length != 0) ? View.VISIBLE : View.GONE));

        AppCompatButton finishButton = (AppCompatButton) view.findViewById(ViewIds.doneButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });

        // Both steps need the views bound above, and renderItems also needs itemContainer.
        updateSummary();
        renderItems();
    }

    /**
     * Clears the list first, so each call rebuilds it instead of appending duplicate rows.
     */
    private void renderItems() {
        itemContainer.removeAllViews();

        if (transferItems == null) {
            return;
        }

        // Keyed by type: if two entries share a type, the later one replaces the earlier and only
        // one row appears.
        Map lookup = new HashMap();

        for (int i = 0; i < transferItems.length; i++) {
            DataCount transferItem = transferItems[i];
            lookup.put(transferItem.getType(), transferItem);
        }

        List sorted = new ArrayList();
        List emptyItems = new ArrayList();

        for (int i = 0; i < categoryOrder.length; i++) {
            DataCount transferItem = (DataCount) lookup.get(categoryOrder[i]);

            if (transferItem != null) {
                // Zero-size entries are appended after all non-empty ones, keeping categoryOrder
                // inside each group. Example: Message size 0, Contact 500, Image 200 gives
                // Contact, Image, Message.
                if (transferItem.getSize() == 0) {
                    emptyItems.add(transferItem);
                } else {
                    sorted.add(transferItem);
                }
            }
        }

        sorted.addAll(emptyItems);

        for (int i = 0; i < sorted.size(); i++) {
            // No parent is given, so the attach flag has no effect; the row is added to
            // itemContainer at the end of the loop.
            View itemView = getLayoutInflater().inflate(LayoutIds.transferItem, null, true);

            DataCount transferItem = (DataCount) sorted.get(i);

            TextView titleView = (TextView) itemView.findViewById(ViewIds.itemTitle);
            TextView subtitleView = (TextView) itemView.findViewById(ViewIds.itemSubtitle);
            ImageView imageView = (ImageView) itemView.findViewById(ViewIds.itemIcon);

            DataType type = transferItem.getType();
            long bytes = transferItem.getSize();
            // Only a size above zero counts, and it matters only for the SIM row.
            boolean hasSize = bytes > 0;
            int placeholderResId = DrawableIds.defaultItemIcon;

            titleView.setText(getString(getLabelRes(transferItem.getType())));

            String subtitle = null;
            boolean hasCount = noCountCategories.contains(type);

            // True for types in noCountCategories, and those rows show a transferred message
            // rather than a count.
            if (hasCount) {
                int subtitleResId;

                // The SIM row gets its own message and icon only when it carried data; a zero-size
                // SIM row gets the generic message and default icon.
                if (type == DataType.SIM && hasSize) {
                    subtitleResId = StringIds.simTransferred;
                    placeholderResId = DrawableIds.simItemIcon;
                } else {
                    subtitleResId = StringIds.transferred;
                }

                subtitle = getString(subtitleResId);
            } else {
                long count = transferItem.getCount();
                // The count goes to getQuantityString as an int to choose the plural form, so 1
                // picks the singular, and as a long to String.format to fill the text.
                String countFormat = getResources().getQuantityString(ThemeIds.itemCount, (int) count);
                subtitle = String.format(countFormat, count);
            }

            subtitleView.setText(subtitle);
            imageView.setImageResource(placeholderResId);

            itemContainer.addView(itemView);
        }
    }

    /**
     * Does nothing while the inherited title is null. Otherwise the device names are tested in the
     * order below and the first match picks the message; with no match the generic message stays.
     */
    private void updateSummary() {
        if (title == null) {
            return;
        }

        int summaryResId = StringIds.transferCompleteMessage;

        if (title.contains("iPhone")) {
            summaryResId = StringIds.transferCompleteMessageIphone;
        } else if (title.contains("iPad")) {
            summaryResId = StringIds.transferCompleteMessageIpad;
        } else if (title.contains("iPod")) {
            summaryResId = StringIds.transferCompleteMessageIpod;
        }

        summaryView.setText(getString(summaryResId));
    }

    @Override
    public Object getPayload() {
        return (Screen.TRANSFER_COMPLETE);
    }

    @Override
    public ToolbarActionListener getListener() {
        return new ToolbarActionListener() {
            @Override
            public void onThirdAction() {

            }

            @Override
            public void onSecondAction() {

            }

            // Declines through the DialogListener; the other two toolbar actions do nothing.
            @Override
            public void onFirstAction() {
                if (listener != null) {
                    listener.onDecline();
                }
            }
        };
    }

    /**
     * Re-applied on every start, so the summary follows the title as it is at that moment.
     */
    @Override
    public void onStart() {
        super.onStart();

        updateSummary();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the array; the list changes at the next bindViews.
     */
    public void setTransferItems(DataCount[] counts) {
        this.transferItems = counts;
    }

    /**
     * Rebuilds the summary layout inside the existing root, which rerenders the list from the
     * stored items.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = getContext();

        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup content = (ViewGroup) getView();

            if (content != null) {
                content.removeAllViews();
                View fragmentView = inflater.inflate(LayoutIds.fragmentTransferComplete, content, false);
                bindViews(fragmentView);
                content.addView(fragmentView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutIds.fragmentContainer, container, false);

        // Added to the generic root container, so onConfigurationChanged can replace it later.
        View view = inflater.inflate(LayoutIds.fragmentTransferComplete, container, false);
        bindViews(view);
        ((ViewGroup) contentView).addView(view);

        return (contentView);
    }
}
