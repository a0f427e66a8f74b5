/*
 * Exports the device's calendar events as iCalendar text, one event per fetch. readCalendarEvents
 * queries the CalendarContract events table and drops rows of excluded account types unless they
 * are dirty. cacheCalendarEvents keeps the result in ItemCache under data type 1, and summaries
 * list the event ids from there. getFullItem takes one event from that cache, reads its reminders
 * when hasAlarm is set, and builds a VCALENDAR holding one VEVENT through buildICalData. The
 * column indexes, the open cursor and two lazily created SimpleDateFormat instances are mutable
 * instance state shared between calls.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import calendar.EventCounter;
import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.device2.DeviceInfo;
import app.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* CMDGenerateCalendar
 *
 */
public class CalendarCommand implements ItemProvider {

	/**
	 * Created on first use. Its time zone is reset on every call, to the event's zone or UTC.
	 */
	private SimpleDateFormat dateTimeFormat = null;
	/**
	 * Created on first use and fixed to UTC, for all-day dates.
	 */
	private SimpleDateFormat dateFormat = null;

	/**
	 * Open only during a readCalendarEvents pass; set to null again afterwards.
	 */
	private Cursor cursor = null;

	private Uri attendeesUri = null;
	private String attendeeEventIdColumn = null;
	private String attendeeNameColumn = null;
	private String attendeeEmailColumn = null;

	/**
	 * These stay -1 until initColumnIndexes looks each name up on the events cursor, so readEvent
	 * is meaningful only after that call.
	 */
	private int titleColumn = -1;
	private int startColumn = -1;
	private int endColumn = -1;
	private int durationColumn = -1;
	private int descriptionColumn = -1;
	private int timeZoneColumn = -1;
	private int locationColumn = -1;
	private int hasAlarmColumn = -1;
	private int rruleColumn = -1;
	private int allDayColumn = -1;
	private int lastDateColumn = -1;
	private int idColumn = -1;
	private int dirtyColumn = -1;
	private int accountTypeColumn = -1;

	/**
	 * Null until initColumnIndexes runs; until then readEventReminders returns null at once.
	 */
	private Uri remindersUri = null;
	private String reminderEventIdColumn = null;
	private String reminderMinutesColumn = null;
	private String reminderMethodColumn = null;
	/**
	 * The app version name, inserted into the PRODID line of every calendar.
	 */
	private String appVersion = null;

	public CalendarCommand() {
		appVersion = new DeviceInfo(AppContextHolder.getContext()).getVersionName();
	}

	/**
	 * Zero counts as "no date" and writes nothing. Otherwise the instant is formatted as yyyyMMdd
	 * in UTC with VALUE=DATE, so the day does not move with the device's default zone.
	 */
	private void appendDateOnlyField(final StringBuilder builder, final String name, final long date) {

		if (date == 0) return;

		if (this.dateFormat == null) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			this.dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

			this.dateFormat.setTimeZone(tz);
		}

		Date dateObject = new Date(date);

		String dateString = this.dateFormat.format(dateObject);

		Logger.info("CMDGenerateCalendar", "appendDateOnlyField, Date: " + dateString);

		appendProperty(builder, name + ";VALUE=DATE", dateString);
	}

	/**
	 * Writes the local time in the event's own zone, with that zone name as TZID. For example,
	 * name DTSTART and zone Europe/Berlin give "DTSTART;TZID=Europe/Berlin:" followed by
	 * yyyyMMdd'T'HHmmss. A null zone name falls back to UTC for both the formatter and the TZID.
	 */
	private void appendDateTimeField(final StringBuilder builder, final String name, final long dateTime,
			final String timeZone) {
		if (dateTime == 0) {
			return;
		}
		if (this.dateTimeFormat == null) {
			this.dateTimeFormat = new SimpleDateFormat(
					"yyyyMMdd'T'HHmmss", Locale.US);
		}
		TimeZone tz = null;
		String tzName = timeZone;
		if (timeZone != null) {
			tz = TimeZone.getTimeZone(timeZone);
		}
		if (tz == null) {
			tzName = "UTC";
			tz = TimeZone.getTimeZone("UTC");
		}
		if (tz == null) {
			Logger.warn("CMDGenerateCalendar", "appendDateTimeField, Unable to get event timezone or UTC timezone!!!!");

			return;
		}
		// The formatter is shared between calls, so its zone must be set before each format, or
		// the previous event's zone would leak into this one.
		this.dateTimeFormat.setTimeZone(tz);
		Date dateObject = new Date(dateTime);
		String dateString = this.dateTimeFormat.format(dateObject);

		String field = name + ";TZID=" + tzName;

		Logger.info("CMDGenerateCalendar", "appendDateTimeField, Field: " + field + ", Date: " + dateString);

		appendProperty(builder, field, dateString);
	}

	/**
	 * Emits one VALARM per distinct minutes value. Each alarm has a DISPLAY action, the escaped
	 * event title as description, and a trigger before the start; 15 minutes gives "-PT15M". Two
	 * reminders with the same minutes but different methods produce only one alarm.
	 */
	private void appendAlarms(final StringBuilder builder, final CalendarEvent event, final Reminder[] reminders) {

		if ((reminders == null) || (reminders.length == 0)) {
			return;
		}

		// Holds the minute values already written, to drop duplicates.
		HashSet<Integer> desc = new HashSet<Integer>();

		for (Reminder reminder : reminders) {

			int minutes = reminder.minutes;

			if (desc.contains(Integer.valueOf(minutes))) {
				continue;
			}

			desc.add(Integer.valueOf(minutes));

			appendProperty(builder, "BEGIN", "VALARM");

			String trigger = "-PT" + minutes + "M";
			String description = escapeText(event.title);
			String action = "DISPLAY";

			appendOptionalProperty(builder, "TRIGGER", trigger);
			appendOptionalProperty(builder, "ACTION", action);
			appendOptionalProperty(builder, "DESCRIPTION", description);

			appendProperty(builder, "END", "VALARM");
		}
	}

	/**
	 * Joins name and value and folds the line at 75 characters with CRLF endings. Continuation
	 * lines start with a space and carry 74 characters, so each one is also 75 long. A
	 * 160-character field becomes chunks of 75, space plus 74, and space plus 11.
	 */
	private void appendProperty(final StringBuilder builder, final String name, final String value) {

		String field = name + ":" + value;

		// Both CRLF and bare LF become the two characters backslash and n, so a multi-line
		// description stays one logical property.
		field = field.replaceAll("\\r?\\n", "\\\\n");

		int left = 0;
		int right = 0;

		int length = field.length();

		right = Math.min(75, length);

		builder.append(field.substring(left, right) + "\r\n");

		left = right;
		while (left < length) {
			right = Math.min(left + 75 - 1, length);

			builder.append(" " + field.substring(left, right) + "\r\n");

			left = right;
		}
	}

	/* Escapes backslash, semicolon and comma in an iCalendar TEXT value. */
	private static String escapeText(final String value) {
		if (value == null) {
			return null;
		}
		// Backslash is escaped first; otherwise the backslashes added for ';' and ',' would
		// themselves be doubled.
		return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,");
	}

	private void appendOptionalProperty(final StringBuilder builder, final String name, final String value) {
		
		// Null or empty values write nothing. Because escapeText passes null through, absent event
		// fields are simply left out.
		if ((value == null) || (value.equals(""))) {
			return;
		}
		appendProperty(builder, name, value);
	}

	/* ----------------------------------------------------------------------------------------
	 * Build a cached list of all of the Calendar Events in the device.
	 * ----------------------------------------------------------------------------------------
	 */
	private HasItemId[] cacheCalendarEvents(final String accountId) {

		Logger.info("CMDGenerateCalendar", ">> cacheCalendarEvents, Account-Id: " + accountId);

		// Events are cached under data type 1. A failed read (null) returns an empty array without
		// caching, so the next call tries the provider again.
		HasItemId[] result = ItemCache.getItems(1, accountId);
		
		if (result == null) {
			result = readCalendarEvents();
			if (result == null) {
				return new CalendarEvent[0];
			}
			ItemCache.putItems(1, accountId, result);
		}

		Logger.info("CMDGenerateCalendar", "<< cacheCalendarEvents, Num Events: " + result.length);

		return result;
	}

	private CalendarCommand.CalendarEvent readEvent(final Cursor cursor) {

		CalendarCommand.CalendarEvent event = new CalendarCommand.CalendarEvent();

		event.id = CursorFields.getStringField(cursor, this.idColumn);
		event.title = CursorFields.getStringField(cursor, this.titleColumn);
		event.description = CursorFields.getStringField(cursor, this.descriptionColumn);
		event.timeZone = CursorFields.getStringField(cursor, this.timeZoneColumn);
		event.location = CursorFields.getStringField(cursor, this.locationColumn);
		event.rrule = CursorFields.getStringField(cursor, this.rruleColumn);

		// Only an exact 1 counts as true for allDay and hasAlarm, and only the string "1" marks
		// the row dirty below.
		event.allDay = (CursorFields.getIntField(cursor, this.allDayColumn) == 1);
		event.hasAlarm = (CursorFields.getIntField(cursor, this.hasAlarmColumn) == 1);

		event.duration = CursorFields.getStringField(cursor, this.durationColumn);

		long dtStart = CursorFields.getLongField(cursor, this.startColumn);
		long dtEnd = CursorFields.getLongField(cursor, this.endColumn);

		event.dtStart = dtStart;
		event.dtEnd = dtEnd;

		event.accountType = CursorFields.getStringField(cursor, this.accountTypeColumn);

		String dirtyString = CursorFields.getStringField(cursor, this.dirtyColumn);

		event.dirty = false;
		if ((dirtyString != null) && (dirtyString.equals("1"))) {
			event.dirty = true;
		}

		return event;
	}

	private long queryEventCount() {

		PermissionChecker permCheck = new PermissionChecker();
		// Without calendar access, or without a context, the count is 0. EventCounter is queried
		// directly and does not use the event cache.
		if (!permCheck.hasCalendarAccess()) {
			return 0;
		}

		Context c = AppContextHolder.getContext();
		if (c == null) {
			return 0;
		}

		long count = new EventCounter().getEventCount(c);

		return count;
	}

	/**
	 * Returns null when the reminders URI or column names are unset or the event has no reminder
	 * rows. Otherwise it returns an array, possibly empty, of the rows whose minutes and method
	 * are both non-empty integers. If the query itself fails, the rows gathered before the failure
	 * are still returned.
	 */
	private Reminder[] readEventReminders(final String eventId, final ContentResolver resolver) {
		Reminder[] result = null;

		ArrayList<Reminder> reminders = new ArrayList<Reminder>();

		if (this.remindersUri == null) {
			Logger.error("CMDGenerateCalendar", "getEventReminders, Reminder URI is null");

			return result;
		}

		if ((this.reminderMinutesColumn == null) || (this.reminderMethodColumn == null)) {
			Logger.error("CMDGenerateCalendar", "getEventReminders, Reminder Minutes/Method Column Name is null");

			return result;
		}

		Cursor cursor = null;
		try {
			// The event id is bound as a selection argument and not concatenated into the where
			// clause.
			String where = this.reminderEventIdColumn + "=?";

			cursor = resolver.query(this.remindersUri, null, where, new String[] { eventId }, null);
			if (!cursor.moveToFirst()) {
				cursor.close();

				return result;
			}

			int minutesColumn = cursor.getColumnIndex(this.reminderMinutesColumn);
			int methodColumn = cursor.getColumnIndex(this.reminderMethodColumn);

			if ((minutesColumn == -1) || (methodColumn == -1)) {
				Logger.warn("CMDGenerateCalendar", "getEventReminders, Could not get column index for minutes and/or methods");

				cursor.close();

				return result;
			}
			do {
				int minutesValue = -1;
				int methodValue = -1;
				try {
					String minutesString = cursor.getString(minutesColumn);
					String methodString = cursor.getString(methodColumn);
					if ((minutesString == null) || (minutesString.equals("")) || (methodString == null)
							|| (methodString.equals(""))) {
						// Inside do-while, continue jumps to the moveToNext condition, so only
						// this row is skipped.
						continue;
					}
					minutesValue = Integer.parseInt(minutesString);
					methodValue = Integer.parseInt(methodString);
				} catch (Exception ex) {
					Logger.error("CMDGenerateCalendar", "getEventReminders, Exception: " + ex);

					continue;
				}
				if ((minutesValue == -1) || (methodValue == -1)) {
					continue;
				}

				StringBuilder infoString = new StringBuilder();
				infoString.append("getEventReminders, Event: ");
				infoString.append(eventId);
				infoString.append(" has reminder at minutes: ");
				infoString.append(minutesValue);
				infoString.append(" (");
				infoString.append(methodValue);
				infoString.append(")");

				CalendarCommand.Reminder reminder = new CalendarCommand.Reminder(minutesValue, methodValue);
				reminders.add(reminder);
			} while (cursor.moveToNext());

			cursor.close();
		} catch (Exception ex) {
			Logger.error("CMDGenerateCalendar", "getEventReminders, Exception: " + ex);
			if (cursor != null) {
				cursor.close();
			}
		}
		// Also reached after the catch above, so a failure part way through still returns the
		// reminders collected so far.
		result = (CalendarCommand.Reminder[]) reminders.toArray(new CalendarCommand.Reminder[reminders.size()]);

		return result;
	}

	/**
	 * Writes the calendar header, then the event's text fields: SUMMARY, DESCRIPTION and LOCATION
	 * escaped, RRULE as stored. Then come the start, the end or duration, the alarms, and the
	 * closing lines. The text is returned in the platform default charset.
	 */
	private byte[] buildICalData(final CalendarEvent event, final Reminder[] reminders) {

		StringBuilder builder = new StringBuilder();

		appendProperty(builder, "BEGIN", "VCALENDAR");

		appendProperty(builder, "CALSCALE", "GREGORIAN");

		appendProperty(builder, "VERSION", "2.0");

		appendProperty(builder, "PRODID", String.format("-//Example Corp//Example Transfer v%s//EN", new Object[] { this.appVersion }));

		appendProperty(builder, "BEGIN", "VEVENT");

		appendOptionalProperty(builder, "SUMMARY", escapeText(event.title));
		appendOptionalProperty(builder, "DESCRIPTION", escapeText(event.description));
		appendOptionalProperty(builder, "LOCATION", escapeText(event.location));
		appendOptionalProperty(builder, "RRULE", event.rrule);

		/* START date */
		if (event.allDay) {
			appendDateOnlyField(builder, "DTSTART", event.dtStart);
		} else {
			appendDateTimeField(builder, "DTSTART", event.dtStart, event.timeZone);
		}

		/* end date or duration */
		if (event.dtEnd != 0) {
			if (event.allDay) {
				appendDateOnlyField(builder, "DTEND", event.dtEnd);
			} else {
				appendDateTimeField(builder, "DTEND", event.dtEnd, event.timeZone);
			}
		} else if (event.duration != null) {
			String duration = reformatDuration(event.duration);

			appendOptionalProperty(builder, "DURATION", duration);
		} else {
			Logger.warn("CMDGenerateCalendar", "getICalData, No End Date or Duration for Event: " + event.id);
		}

		appendAlarms(builder, event, reminders);

		appendProperty(builder, "END", "VEVENT");

		appendProperty(builder, "END", "VCALENDAR");

		String result = builder.toString();

		Logger.info("CMDGenerateCalendar", "getICalData, ICS: " + result);

		Logger.info("CMDGenerateCalendar", "getICalData, Duration: " + event.duration);

		return result.getBytes();
	}

	private ItemProvider.ItemSummary buildItemSummaries(final String accountId) {

		Logger.info("CMDGenerateCalendar", ">> getItemSummaries");

		PermissionChecker permCheck = new PermissionChecker();
		// Unlike the bookmark version, the permission check comes before the account check, so a
		// bad account on a device without access still gets an empty success.
		if (!permCheck.hasCalendarAccess()) {
			return new ItemProvider.ItemSummary(0, new DataItem[0]);
		}

		if (!accountId.equals("__all")) {

			Logger.info("CMDGenerateCalendar", "getItemSummaries, Bad Account ID: " + accountId);

			return new ItemProvider.ItemSummary(5101);
		}

		HasItemId[] items = cacheCalendarEvents(accountId);

		int numOfItems = items.length;
		DataItem[] dataItems = new DataItem[numOfItems];
		for (int i = 0; i < numOfItems; i++) {
			CalendarEvent event = (CalendarEvent) items[i];
			DataItem dataItem = new DataItem();
			dataItem.setDataType(1);
			dataItem.setItemId(event.getItemId());
			dataItem.setAccountId(accountId);

			dataItems[i] = dataItem;
		}

		ItemProvider.ItemSummary summary = new ItemProvider.ItemSummary(0, dataItems);

		Logger.info("CMDGenerateCalendar", "<< getCalendarSummaries, Num Items: " + numOfItems);

		return summary;
	}

	/**
	 * Opens a query over every event and leaves the cursor in the field for readCalendarEvents to
	 * walk and close. The indexes are taken from that cursor, so a column the provider lacks stays
	 * -1.
	 */
	private void initColumnIndexes(final ContentResolver resolver) {
		this.attendeesUri = CalendarContract.Attendees.CONTENT_URI;

		this.attendeeEventIdColumn = "event_id";
		this.attendeeNameColumn = "attendeeName";
		this.attendeeEmailColumn = "attendeeEmail";

		this.cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null);

		this.titleColumn = this.cursor.getColumnIndex("title");
		this.startColumn = this.cursor.getColumnIndex("dtstart");
		this.endColumn = this.cursor.getColumnIndex("dtend");
		this.durationColumn = this.cursor.getColumnIndex("duration");
		this.descriptionColumn = this.cursor.getColumnIndex("description");
		this.timeZoneColumn = this.cursor.getColumnIndex("eventTimezone");
		this.locationColumn = this.cursor.getColumnIndex("eventLocation");
		this.hasAlarmColumn = this.cursor.getColumnIndex("hasAlarm");
		this.rruleColumn = this.cursor.getColumnIndex("rrule");
		this.allDayColumn = this.cursor.getColumnIndex("allDay");
		this.lastDateColumn = this.cursor.getColumnIndex("lastDate");
		this.idColumn = this.cursor.getColumnIndex("_id");
		this.accountTypeColumn = this.cursor.getColumnIndex("account_type");
		this.dirtyColumn = this.cursor.getColumnIndex("dirty");

		this.remindersUri = CalendarContract.Reminders.CONTENT_URI;
		this.reminderEventIdColumn = "event_id";
		this.reminderMinutesColumn = "minutes";
		this.reminderMethodColumn = "method";

		final StringBuilder s;
		(s = new StringBuilder()).append("Reminder Uri: ");
		s.append(this.remindersUri);
	}

	/**
	 * Reads every event row; rows of listed account types are kept only when dirty. Any exception
	 * ends the read and returns null, so a failed read is not cached. The cursor field is cleared
	 * afterwards.
	 */
	private CalendarEvent[] readCalendarEvents() {

		Logger.info("CMDGenerateCalendar", ">> readCalendarEvents");

		CalendarEvent[] result = null;

		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		ContentResolver resolver = null;

		try {
			// A null context throws inside the try and ends as a null result, like any other read
			// failure.
			resolver = AppContextHolder.getContext().getContentResolver();

			initColumnIndexes(resolver);

			if (this.cursor.moveToFirst()) {

				do {
					CalendarEvent event = readEvent(this.cursor);
					if (event != null) {

						/* skip events of the listed account types unless they are dirty. */
						if ((!ParamUtils.containsAnyOf(event.accountType, ExcludedAccountTypes.accountTypes)) || (event.dirty)) {
							events.add(event);
						}
					}
                } while (this.cursor.moveToNext());
			}

			this.cursor.close();
		} catch (Exception ex) {
			if (this.cursor != null) {

				this.cursor.close();
			}

			Logger.warn("CMDGenerateCalendar", "readCalendarEvents, Exception: " + ex);
			this.cursor = null;
			return null;
		}

		// Cleared so that no closed cursor remains referenced between reads.
		this.cursor = null;

		result = (CalendarEvent[]) events.toArray(new CalendarEvent[events.size()]);

		Logger.info("CMDGenerateCalendar", "<< readCalendarEvents");

		return result;
	}

	/**
	 * Adds the time designator to durations written without it. A lone H, M or S component, H+M,
	 * or H+M+S after P qualifies: "P3600S" becomes "PT3600S" and "P1H30M" becomes "PT1H30M".
	 * Anything else, such as "P1D" or "PT1H", is returned unchanged.
	 */
	private String reformatDuration(final String oldDuration) {
		
		Logger.info("CMDGenerateCalendar", ">> reformatDuration, Duration: " + oldDuration);

		if (oldDuration == null) {

			Logger.info("CMDGenerateCalendar", "<< reformatDuration, Duration is null");

			return null;
		}

		/* check for a regular expression. */
		Pattern pattern = Pattern.compile("(^P\\d+[HMS]$)|(^P\\d+H\\d+M$)|(^P\\d+H\\d+M\\d+S$)");
		if (pattern == null) {
			Logger.error("CMDGenerateCalendar",
					"<< reformatDuration, Could not compile pattern: (^P\\d+[HMS]$)|(^P\\d+H\\d+M$)|(^P\\d+H\\d+M\\d+S$)");

			return oldDuration;
		}

		Matcher matcher = pattern.matcher(oldDuration);
		if (!matcher.matches()) {
			Logger.info("CMDGenerateCalendar",
					"<< reformatDuration, Duration: " + oldDuration + " did not match : (^P\\d+[HMS]$)|(^P\\d+H\\d+M$)|(^P\\d+H\\d+M\\d+S$)");

			return oldDuration;
		}

		StringBuilder infoString = new StringBuilder();
		infoString.append("reformatDuration, Duration is New Format: ");
		infoString.append(oldDuration);

		/* Insert the time designator after the leading P. */
		String newDuration = "PT" + oldDuration.substring(1);

		Logger.info("CMDGenerateCalendar", "<< reformatDuration, New Duration: " + newDuration);

		return newDuration;
	}

	@Override
	public ItemProvider.ItemSummary getItemSummaries(final String accountId) {
		try {
			return buildItemSummaries(accountId);
		} catch (UnsupportedOperationException ex) {
			return new ItemSummary(0, new DataItem[0]);
		}
	}

	@Override
	public ItemProvider.ItemSummary getRootSummaries() {
		ItemProvider.ItemSummary summary = null;

		DataItem dataItem = new DataItem();
		dataItem.setItemId("__all");
		dataItem.setDataType(2);

		summary = new ItemProvider.ItemSummary(0, dataItem);

		return summary;
	}

	@Override
	public ItemProvider.FetchResult getItemResult(final String accountId, final String itemId) {
		return FetchResult.createSuccess(accountId, itemId);
	}

	@Override
	public ItemProvider.ItemSummary getFullItem(final String accountId, final String itemId) {
		Logger.info("CMDGenerateCalendar", ">> getFullItem");

		// Same "__all" rule and 5101/5103 codes as the summaries path; the cache is filled first
		// so the lookup can succeed on a first call.
		if (!accountId.equals("__all")) {
			Logger.info("CMDGenerateCalendar", "getFullItem, Bad Account ID: " + accountId);

			return new ItemProvider.ItemSummary(5101);
		}

		cacheCalendarEvents(accountId);

		CalendarEvent event = (CalendarEvent) ItemCache.getItem(1, accountId, itemId);
		if (event == null) {
			Logger.info("CMDGenerateCalendar", "getFullItem, Cannot Find Event: " + itemId);

			return new ItemProvider.ItemSummary(5103);
		}

		StringBuilder infoString = new StringBuilder();
		infoString.append("getFullItem, Event: ");
		infoString.append(itemId);
		infoString.append(", Alarm: ");
		infoString.append(event.hasAlarm);

		Reminder[] reminders = null;

		// Reminders are queried only for events flagged with an alarm. The item id is the event's
		// _id, which is what the reminders table's event_id column matches.
		if (event.hasAlarm) {
			reminders = readEventReminders(itemId, AppContextHolder.getContext().getContentResolver());
		}

		DataItem dataItem = new DataItem();
		dataItem.setDataType(1);
		dataItem.setAccountId(accountId);
		dataItem.setItemId(itemId);
		dataItem.setRawData(buildICalData(event, reminders));

		ItemProvider.ItemSummary summary = new ItemProvider.ItemSummary(0, dataItem);

		// Matches the iCalendar text built by buildICalData.
		summary.setContentType("text/calendar");

		Logger.info("CMDGenerateCalendar", "<< getFullItem");

		return summary;
	}

	@Override
	public long getCount() {
		try {
			return queryEventCount();
		} catch (UnsupportedOperationException ex) {
			return 0;
		}
	}


	/**
	 * Filled by readEvent from one events-table row. getItemId returns the _id string, which
	 * summaries list and getFullItem receives back.
	 */
	private class CalendarEvent implements HasItemId {

		String id = null;
		String title = null;
		String description = null;
		String timeZone = null;
		String location = null;
		String rrule = null;

		long dtStart = -1L;
		long dtEnd = -1L;
		String duration = null;

		boolean allDay = false;
		boolean hasAlarm = false;

		boolean dirty = false;
		String accountType = null;

		@Override
		public String getItemId() {
			return this.id;
		}
	}

	/**
	 * One reminder row with its parsed minutes and method values.
	 */
	private class Reminder {
		
		int minutes;
		int method;

		Reminder(final int minutes, final int method) {

			this.minutes = minutes;

			this.method = method;
		}
	}
}
