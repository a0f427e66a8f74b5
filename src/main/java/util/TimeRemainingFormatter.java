package util;

import android.content.Context;
import android.content.res.Resources;

import com.apple.movetoios.R;

/**
 * Turns a remaining time in seconds into short text: whole minutes under an hour ("5 minutes"),
 * hours and minutes above ("1 hour, 5 minutes"). Minutes are rounded up, so 61 seconds gives
 * "2 minutes".
 */
public class TimeRemainingFormatter {
    private final Resources resources;
    private long remainingSeconds;

    public TimeRemainingFormatter(Context context) {
        this.resources = context.getResources();
    }

    public void setRemainingSeconds(long seconds) {
        this.remainingSeconds = seconds;
    }

    public String format() {
        long minutes = (Math.max(0, remainingSeconds) + 59) / 60;
        if (minutes < 60) {
            return resources.getQuantityString(R.plurals.time_remaining_minutes, (int) minutes, minutes);
        }

        long hours = minutes / 60;
        minutes = minutes % 60;
        String hoursText = resources.getQuantityString(R.plurals.time_remaining_hours, (int) Math.min(hours, Integer.MAX_VALUE), hours);
        if (minutes == 0) {
            return hoursText;
        }
        return resources.getString(R.string.time_remaining_hours_minutes, hoursText,
                resources.getQuantityString(R.plurals.time_remaining_minutes, (int) minutes, minutes));
    }
}
