package calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import app.logging.Logger;
import app.migration2.MigrationStatePrefs;

/**
 * Counts the device's calendar events and exports them as iCalendar batches, resuming after the
 * last exported event id kept in the migration prefs.
 */
public class EventCounter {
    private static final String[] PROJECTION = new String[]{
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.ALL_DAY
    };

    private ContentResolver resolver;
    private Cursor cursor;
    private MigrationStatePrefs store;
    private long maxBytes;
    private String lastEventId;

    /**
     * Counts every event on the device; 0 when the provider gives no cursor or refuses access.
     */
    public long getEventCount(Context context) {
        try {
            Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID}, null, null, null);
            if (c == null)
                return 0;
            long count = c.getCount();
            c.close();
            return count;
        } catch (SecurityException e) {
            Logger.error("calendar", "could not access calendar events. error=" + e);
            return 0;
        }
    }

    /**
     * Opens the event cursor in id order, after the event saved by the previous transfer.
     */
    public void initialize(Context context, String accountId) {
        resolver = context.getContentResolver();
        store = new MigrationStatePrefs(context, accountId);
        String savedEventId = store.getValue(MigrationStatePrefs.DataType.Calendar);
        Logger.info("calendar", "saved_event_id=" + savedEventId);

        String selection = null;
        String[] selectionArgs = null;
        if (savedEventId != null) {
            selection = CalendarContract.Events._ID + " > ?";
            selectionArgs = new String[]{savedEventId};
        }
        try {
            cursor = resolver.query(CalendarContract.Events.CONTENT_URI, PROJECTION, selection,
                    selectionArgs, CalendarContract.Events._ID + " ASC");
        } catch (SecurityException e) {
            Logger.error("calendar", "could not access calendar events. error=" + e);
            cursor = null;
        }
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * The events left to export once initialized, otherwise every event.
     */
    public long countEvents(Context context) {
        if (cursor != null && !cursor.isClosed())
            return cursor.getCount();
        return getEventCount(context);
    }

    /**
     * Builds one calendar holding the events from position index[0] on, stopping after the event
     * that reaches maxBytes (at least one event). index[0] receives the next position and
     * itemCount[0] the number of events. Returns null when no event is left. The previous batch is
     * recorded as done only when the next one is asked for.
     */
    public byte[] readChunk(int[] index, int[] itemCount) {
        if (lastEventId != null && store != null) {
            store.setValue(MigrationStatePrefs.DataType.Calendar, lastEventId);
            lastEventId = null;
        }
        if (cursor == null || cursor.isClosed())
            return null;
        if (!cursor.moveToPosition(index[0])) {
            cursor.close();
            return null;
        }

        StringBuilder builder = new StringBuilder();
        appendProperty(builder, "BEGIN", "VCALENDAR");
        appendProperty(builder, "CALSCALE", "GREGORIAN");
        appendProperty(builder, "VERSION", "2.0");
        int count = 0;
        int position = index[0];
        do {
            appendEvent(builder, cursor);
            lastEventId = cursor.getString(0);
            count++;
            position++;
        } while ((maxBytes <= 0 || builder.length() < maxBytes) && cursor.moveToNext());
        appendProperty(builder, "END", "VCALENDAR");

        index[0] = position;
        if (itemCount != null)
            itemCount[0] = count;
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void appendEvent(StringBuilder builder, Cursor c) {
        String id = c.getString(0);
        String title = c.getString(1);
        String timeZone = c.getString(7);
        long dtStart = c.getLong(4);
        long dtEnd = c.isNull(5) ? 0 : c.getLong(5);
        String duration = c.getString(6);
        boolean allDay = c.getInt(9) == 1;

        appendProperty(builder, "BEGIN", "VEVENT");
        appendOptional(builder, "SUMMARY", title);
        appendOptional(builder, "DESCRIPTION", c.getString(2));
        appendOptional(builder, "LOCATION", c.getString(3));
        appendOptional(builder, "RRULE", c.getString(8));
        appendDate(builder, "DTSTART", dtStart, allDay, timeZone);
        if (dtEnd != 0)
            appendDate(builder, "DTEND", dtEnd, allDay, timeZone);
        else
            appendOptional(builder, "DURATION", duration);
        appendAlarms(builder, id, title);
        appendProperty(builder, "END", "VEVENT");
    }

    /**
     * All-day dates are written in UTC as a date; other times in the event's zone, UTC when none.
     */
    private void appendDate(StringBuilder builder, String name, long time, boolean allDay, String zone) {
        if (time == 0)
            return;
        if (allDay) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            appendProperty(builder, name + ";VALUE=DATE", format.format(new Date(time)));
            return;
        }
        String zoneName = zone != null ? zone : "UTC";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zoneName));
        appendProperty(builder, name + ";TZID=" + zoneName, format.format(new Date(time)));
    }

    /**
     * One display alarm per distinct reminder offset of the event.
     */
    private void appendAlarms(StringBuilder builder, String eventId, String title) {
        if (eventId == null)
            return;
        Cursor reminders;
        try {
            reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                    new String[]{CalendarContract.Reminders.MINUTES},
                    CalendarContract.Reminders.EVENT_ID + " = ?", new String[]{eventId}, null);
        } catch (Exception e) {
            return;
        }
        if (reminders == null)
            return;
        Set<Integer> seen = new HashSet<Integer>();
        while (reminders.moveToNext()) {
            int minutes = reminders.getInt(0);
            if (minutes < 0 || !seen.add(minutes))
                continue;
            appendProperty(builder, "BEGIN", "VALARM");
            appendProperty(builder, "TRIGGER", "-PT" + minutes + "M");
            appendProperty(builder, "ACTION", "DISPLAY");
            appendOptional(builder, "DESCRIPTION", title);
            appendProperty(builder, "END", "VALARM");
        }
        reminders.close();
    }

    private void appendOptional(StringBuilder builder, String name, String value) {
        if (value == null || value.isEmpty())
            return;
        appendProperty(builder, name, value);
    }

    /**
     * Writes one content line, line breaks escaped, folded at 75 characters.
     */
    private void appendProperty(StringBuilder builder, String name, String value) {
        String field = (name + ":" + value).replaceAll("\\r?\\n", "\\\\n");
        int left = 0;
        int right = Math.min(75, field.length());
        builder.append(field, left, right).append("\r\n");
        left = right;
        while (left < field.length()) {
            right = Math.min(left + 74, field.length());
            builder.append(' ').append(field, left, right).append("\r\n");
            left = right;
        }
    }
}
