/*
 * Shows transfer progress as a bar that stays indeterminate until the first positive percentage, a
 * time-remaining line, and a detail row for one category. updateProgress is the single entry
 * point. It picks the category to show with findCurrentItem, names it with getCategoryLabelRes,
 * and formats the counts and percentage into a plural string. The TimeRemainingFormatter is kept
 * as a field and given new seconds on each update.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ThemeIds;
import app.core.ViewIds;

import util.TimeRemainingFormatter;

import app.data.DataCount;
import app.data.DataType;

public class ProgressView extends LinearLayout {
    ProgressBar progressBar;
    TextView timeText;
    View detailsContainer;
    TextView categoryText;
    TextView sizeText;

    TimeRemainingFormatter timeEstimator;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflate.inflate(LayoutIds.progressView, this);

        progressBar = findViewById(ViewIds.progressBar);
        timeText = findViewById(ViewIds.timeRemainingText);
        detailsContainer = findViewById(ViewIds.detailsContainer);
        categoryText = findViewById(ViewIds.categoryText);
        sizeText = findViewById(ViewIds.sizeText);
        progressBar.setIndeterminate(true);

        this.timeEstimator = new TimeRemainingFormatter(getContext());
    }

    /**
     * Returns the unfinished item furthest along. Items at 1.0 or more are skipped, and only
     * progress strictly above the best so far wins, so items at 0 are never chosen and ties keep
     * the earlier item. Example: progress 0.3, 1.0 and 0.7 picks the 0.7 item. Returns null when
     * the array is empty or every item is finished or at 0.
     */
    private DataCount findCurrentItem(DataCount[] items) {
        DataCount result = null;

        double progressComplete = 0.0;

        for (DataCount item : items) {
            double progress = item.getProgress();
            if (progress >= 1.0) {
                continue;
            }

            if (progress > progressComplete) {
                result = item;
                progressComplete = progress;
            }
        }

        return result;
    }

    /**
     * Returns 0 for any type that has no case here.
     */
    private int getCategoryLabelRes(DataType type) {
        int labelRes = 0;

        switch (type) {
            case Application:
                labelRes = StringIds.categoryApplication;
                break;
            case Display:
                labelRes = StringIds.categoryDisplay;
                break;
            case Accessibility:
                labelRes = StringIds.categoryAccessibility;
                break;
            case Contact:
                labelRes = StringIds.categoryContact;
                break;
            case Calendar:
                labelRes = StringIds.categoryCalendar;
                break;
            case File:
                labelRes = StringIds.categoryFile;
                break;
            case Image:
                labelRes = StringIds.categoryImage;
                break;
            case Video:
                labelRes = StringIds.categoryVideo;
                break;
            case Bookmark:
                labelRes = StringIds.categoryBookmark;
                break;
            case SIM:
                labelRes = StringIds.categorySim;
                break;
            case Account:
                labelRes = StringIds.categoryAccount;
                break;
            case CallHistory:
                labelRes = StringIds.categoryCallHistory;
                break;
            case GarviBex:
                labelRes = StringIds.categoryGarviBex;
                break;
            case Message:
                labelRes = StringIds.categoryMessage;
                break;
            case Container:
                labelRes = StringIds.categoryContainer;
                break;
        }

        return labelRes;
    }

    public void updateProgress(int progress, long remainingSeconds, DataCount[] items) {
        // A progress of 0 or less leaves the bar as it is, so it stays indeterminate until the
        // first positive value arrives.
        if (progress > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }

        // A remainingSeconds of 0 or less keeps the previous text. When progress is 0, the time is
        // shown as unknown whatever the seconds are.
        if (remainingSeconds > 0) {
            String remaining = "";
            if (progress == 0) {
                remaining = getContext().getString(StringIds.timeRemainingUnknown);
            } else {
                // Estimates below a minute are raised to 60 seconds, so 25 seconds is formatted as
                // 60.
                remainingSeconds = Math.max(60, remainingSeconds);

                this.timeEstimator.setRemainingSeconds(remainingSeconds);
                remaining = String.format(
                        getContext().getString(StringIds.timeRemainingFormat),
                        this.timeEstimator.format());
            }
            timeText.setText(remaining);
        }

        // Null and empty arrays are treated alike and hide the detail row.
        boolean empty = (items == null) || (items.length == 0);
        detailsContainer.setVisibility(empty ? GONE : VISIBLE);

        if (!empty) {
            DataCount current = this.findCurrentItem(items);
            // The row is hidden again when every item is finished or at zero, since
            // findCurrentItem then returns null.
            if (current == null) {
                detailsContainer.setVisibility(GONE);
                return;
            }

            int strResId = this.getCategoryLabelRes(current.getType());
            categoryText.setText(strResId);

            // Example: progress 0.4567 gives 45.67, which is formatted below as "45.67%", with the
            // decimal separator set by the default locale.
            double percentage = Math.min(100.0d, current.getProgress() * 100.0);

            // The total count, cast to int, picks the plural form; the completed count, the total
            // count and the percentage string fill the template in that order.
            int current_bytes = (int) current.getTotalCount();
            String template = getResources().getQuantityString(ThemeIds.itemProgress,
                    current_bytes);
            String formatted = String.format(template, current.getCompletedCount(),
                    current.getTotalCount(), String.format("%.2f%%", percentage));
            sizeText.setText(formatted);
        }
    }
}
