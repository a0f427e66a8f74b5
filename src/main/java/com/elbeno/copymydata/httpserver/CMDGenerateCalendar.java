package com.elbeno.copymydata.httpserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMDGenerateCalendar implements CMDGenerateAPI {
	
	private static final String TAG = "CMDGenerateCalendar";
	
	private SimpleDateFormat mICalDateTimeFormatter = null;
	private SimpleDateFormat mICalDateOnlyFormatter = null;
	private static final String ICAL_DATETIME_FORMAT = "yyyyMMdd'T'HHmmss";
	private static final String ICAL_DATEONLY_FORMAT = "yyyyMMdd";
	
	private static final String ICAL_EOL = "\r\n";
	private static final int MAX_ICAL_LINE = 75;
	
	private Cursor mCalendarCursor = null;
	private Uri	mTableUriAttendee = null;
	private String mColumnNameAttendeeEventId = null;
	private String mColumnNameAttendee = null;
	private String mColumnNameAttendeeEmail = null;
	
	private int mColumnIndexTitle = -1;
	private int mColumnIndexStartDate = -1;
	private int mColumnIndexEndDate = -1;
	private int mColumnIndexDuration = -1;
	private int mColumnIndexDescription = -1;
	private int mColumnIndexTimezone = -1;
	private int mColumnIndexLocation = -1;
	private int mColumnIndexHasAlarm = -1;
	private int mColumnIndexRepeatRule = -1;
	private int mColumnIndexAllDayEvent = -1;
	private int mColumnIndexRepeatUntilDate = -1;
	private int mColumnIndexEventId = -1;
	private int mColumnIndexIsDirty = -1;
	private int mColumnIndexAccountType = -1;
	
	private Uri mEventReminderUri = null;
	private String mColumnNameReminderEventId = null;
	private String mColumnNameReminderMinutes = null;
	private String mColumnNameReminderMethod = null;
	
	
	public CMDGenerateCalendar() {
		traceit(">> CMDGenerateCalendar");
		
		traceit("<< CMDGenerateCalendar");
	}
	
	
	private void initDatabaseForIceCreamSandwich(ContentResolver aResolver){
		
		// Use the CalendarContract API.
		
		mTableUriAttendee = Attendees.CONTENT_URI;
		mColumnNameAttendeeEventId = Attendees.EVENT_ID;
		mColumnNameAttendee = Attendees.ATTENDEE_NAME;
		mColumnNameAttendeeEmail = Attendees.ATTENDEE_EMAIL;
		
		// Get the content providers cursor.
		mCalendarCursor = aResolver.query(Events.CONTENT_URI, null, null, null, null);
		
		// Retrieve column indices...
		mColumnIndexTitle = mCalendarCursor.getColumnIndex(Events.TITLE);
		mColumnIndexStartDate = mCalendarCursor.getColumnIndex(Events.DTSTART);
		mColumnIndexEndDate = mCalendarCursor.getColumnIndex(Events.DTEND);
		mColumnIndexDuration = mCalendarCursor.getColumnIndex(Events.DURATION);
		mColumnIndexDescription = mCalendarCursor.getColumnIndex(Events.DESCRIPTION);
		mColumnIndexTimezone = mCalendarCursor.getColumnIndex(Events.EVENT_TIMEZONE);
		mColumnIndexLocation = mCalendarCursor.getColumnIndex(Events.EVENT_LOCATION);
		mColumnIndexHasAlarm = mCalendarCursor.getColumnIndex(Events.HAS_ALARM);
		mColumnIndexRepeatRule = mCalendarCursor.getColumnIndex(Events.RRULE);
		mColumnIndexAllDayEvent = mCalendarCursor.getColumnIndex(Events.ALL_DAY);
		mColumnIndexRepeatUntilDate = mCalendarCursor.getColumnIndex(Events.LAST_DATE);
		mColumnIndexEventId = mCalendarCursor.getColumnIndex(Events._ID);
		mColumnIndexAccountType = mCalendarCursor.getColumnIndex(Events.ACCOUNT_TYPE);
		mColumnIndexIsDirty = mCalendarCursor.getColumnIndex(Events.DIRTY);
		
		
		// Set up the event reminder info:
		mEventReminderUri = Reminders.CONTENT_URI;
		mColumnNameReminderEventId = Reminders.EVENT_ID;
		mColumnNameReminderMinutes = Reminders.MINUTES;
		mColumnNameReminderMethod = Reminders.METHOD;
		logit("Reminder Uri: " + mEventReminderUri); 
		
	
	}	// initDatabaseForIceCreamSandwich
	

	
	private void initDatabaseForBeforeIceCreamSandwich(ContentResolver aResolver){
	
		// Use the undocumented calendar provider URIs and column names.
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// This sets the attendee table to the events URI, so the attendee query runs against
			// events.
			mTableUriAttendee = Uri.parse("content://com.android.calendar/events");
		} else {
			mTableUriAttendee = Uri.parse("content://calendar/events");
		}
		mColumnNameAttendeeEventId = "event_id";
		mColumnNameAttendee = "attendeeName";
		mColumnNameAttendeeEmail = "attendeeEmail";
		
		// Get the content providers cursor.
		Uri uri;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			uri = Uri.parse("content://com.android.calendar/events");
		} else {
			uri = Uri.parse("content://calendar/events");
		}
	
		mCalendarCursor = aResolver.query(uri, null, null, null, null);
		
		// Retrieve column indices...
		mColumnIndexTitle = mCalendarCursor.getColumnIndex("title");
		mColumnIndexStartDate = mCalendarCursor.getColumnIndex("dtstart");
		mColumnIndexEndDate = mCalendarCursor.getColumnIndex("dtend");
		mColumnIndexDuration = mCalendarCursor.getColumnIndex("duration");
		mColumnIndexDescription = mCalendarCursor.getColumnIndex("description");
		mColumnIndexTimezone = mCalendarCursor.getColumnIndex("timezone");
		
		// Some providers use eventTimezone instead!!!!
		int altTimezoneIndex = mCalendarCursor.getColumnIndex("eventTimezone");
		// When the provider has both columns, "eventTimezone" replaces the "timezone" index found
		// just above, so this check must run after that lookup.
		if(altTimezoneIndex != -1) {
			// Prefer "eventTimezone" whenever the provider has that column.
			mColumnIndexTimezone = altTimezoneIndex;
		}
		
		mColumnIndexLocation = mCalendarCursor.getColumnIndex("eventLocation");
		mColumnIndexHasAlarm = mCalendarCursor.getColumnIndex("hasAlarm");
		mColumnIndexRepeatRule = mCalendarCursor.getColumnIndex("rrule");
		mColumnIndexAllDayEvent = mCalendarCursor.getColumnIndex("allDay");
	
		mColumnIndexEventId = mCalendarCursor.getColumnIndex("_id");
		mColumnIndexIsDirty = mCalendarCursor.getColumnIndex("_sync_dirty");
		mColumnIndexAccountType = mCalendarCursor.getColumnIndex("_sync_account_type");
		
		// Set up the event reminder info:
		mEventReminderUri = Uri.parse("content://com.android.calendar/reminders");
		mColumnNameReminderEventId = "event_id";
		mColumnNameReminderMinutes = "minutes";
		mColumnNameReminderMethod = "method";
		
	}	// initDatabaseForBeforeIceCreamSandwich

	
	
	private EventReminder[] getEventReminders(String aEventId,
			                                  ContentResolver aResolver){
		
		EventReminder[] outReminders = null;
		
		if(mEventReminderUri == null) {
			errorit("getEventReminders, Reminder URI is null");
		} else if (mColumnNameReminderMinutes == null || mColumnNameReminderMethod ==null){
			errorit("getEventReminders, Reminder Minutes/Method Column Name is null");
		} else {
			ArrayList<EventReminder> reminderList = new ArrayList<EventReminder>();
			 
			Cursor reminderCursor = null;
			try {
				
				  String selectionClause = mColumnNameReminderEventId + "=?";
				  // The event id is bound as a selection argument rather than concatenated into
				  // the clause.
				  String[] selectionArgs = new String[] { aEventId };
				  reminderCursor = aResolver.query(mEventReminderUri, null, selectionClause, selectionArgs, null);
				  
				  // An event whose reminder query returns no rows yields null rather than an empty
				  // array. Callers must accept both.
				  if (!reminderCursor.moveToFirst()){
					   reminderCursor.close();
					   return null;			// no reminder for this event...
				  }
		
				  int minutesColIndex = reminderCursor.getColumnIndex(mColumnNameReminderMinutes);
				  int methodColIndex = reminderCursor.getColumnIndex(mColumnNameReminderMethod);
					
				  if(minutesColIndex == -1 || methodColIndex == -1) {
					  // Failed to retrieve minutes and or method column. C'est La Vie.
					  warnit("getEventReminders, Could not get column index for minutes and/or methods");
					  reminderCursor.close();
					  return null;
				  }
				  		
				  do{
						int minutes = -1;
			   			int method = -1;
			   			try {
			   				String minutesStr = reminderCursor.getString(minutesColIndex);
			   				String methodStr = reminderCursor.getString(methodColIndex);
			   				
				   			// Rows with an empty minutes or method value, or with values that do
				   			// not parse as integers, are skipped, and the loop moves on to the
				   			// next row.
				   			if(minutesStr == null || minutesStr.equals("")){
				   				logit("getEventReminders, Column has no minutes set");
				   				continue;
		    				}
				   			if(methodStr == null || methodStr.equals("")){
				   				logit("getEventReminders, Column has no method set");
				   				continue;
		    				}
				   			minutes = Integer.parseInt(minutesStr);
			   				method = Integer.parseInt(methodStr);
			   			} catch (Exception e){
			   				errorit("getEventReminders, Exception: " + e);
			   				continue;
		    			}
				   		
				   		// A stored value of -1 is treated the same as "not set", so a reminder
				   		// whose minutes or method is actually -1 is dropped.
				   		if(minutes != -1 && method != -1) {
				   			logit("getEventReminders, Event: " + aEventId + " has reminder at minutes: " + minutes + " (" + method + ")");
				   			EventReminder thisReminder = new EventReminder(minutes, method);
				   			reminderList.add(thisReminder);
				   		}
				   		
				  } while (reminderCursor.moveToNext());
				  
				  reminderCursor.close();
				  
			   } catch (Exception e) {
				   errorit("getEventReminders, Exception: " + e);
				   if (reminderCursor != null) 
					   reminderCursor.close();
			   }
			   
			   // Any rows read before an exception are still returned. The result is null only
			   // when the URI or column names are missing, or when no row or column is found.
			   outReminders = (EventReminder[]) reminderList.toArray(new EventReminder[reminderList.size()]);;
			   
		} // else Reminder URI != null
		
		return (outReminders);
	} // getEventReminders()
	
	
	
	
	private void getEventAttendees(String aEventId,
			                       ContentResolver aResolver){
		
		// Retrieve an event attendees based on the event row id.
		String selectionClause = mColumnNameAttendeeEventId + "=" + aEventId;
		Cursor attendeeCursor = aResolver.query(mTableUriAttendee, null, selectionClause, null, null);
		if (!attendeeCursor.moveToFirst()){
			attendeeCursor.close();
			return;			// no attendees for this event...
		}
		
		// Get the column indices for the Attendee Table.
		int attendeeIndex = attendeeCursor.getColumnIndex(mColumnNameAttendee);
		int attendeeEmailIndex = attendeeCursor.getColumnIndex(mColumnNameAttendeeEmail);
		
		do{
			String attendeeName = attendeeCursor.getString(attendeeIndex);
			String attendeeEmail = attendeeCursor.getString(attendeeEmailIndex);
			if((attendeeName != null && !attendeeName.equals("")) ||
			   (attendeeEmail == null)){
				
				
			}
			
		}while (attendeeCursor.moveToNext());

		attendeeCursor.close();
	}
		
	
	
	// Calculate the endMillis using the provided startMillis and duration.
	private long getEventEndDate(Cursor aCursor,
			                     long aLongStartDate){
		
		long outLongEndDate = 0;
		
		
		// Give priority to ENDDATE field...
		long longEndDate =	CMDUtilsCursor.getLongField(aCursor, mColumnIndexEndDate);
		
		// A stored end date always wins over a duration. A return value of 0 means no end date was
		// found.
		if (longEndDate != 0) {
			traceit("getEventEndDate, Found End date: " + longEndDate);
			outLongEndDate = longEndDate;
		} else if (aLongStartDate == 0L) {
			traceit("getEventEndDate, No Start or End dates");
		} else {
	
			// No ENDDATE, so try and use STARTDATE and DURATION fields.
			String durationString = CMDUtilsCursor.getStringField(aCursor, mColumnIndexDuration);
			if (durationString == null){
				traceit("getEventEndDate, No duration string");
			} else {
				long longDuration = 0;
				
				// The duration value is taken to be the number between the leading "P"
				// and the trailing unit character, e.g. P32400S.
				try {
					int len = durationString.length();
					if(len > 2) {
						// Only the characters between the first and last character are parsed, so
						// "P32400S" yields 32400. Any value with a "T" or with more than one unit,
						// such as "PT1H" or "P1H30M", fails the parse, so no end date is derived
						// from it.
						String durationValStr = durationString.substring(1, len - 1);
						longDuration = Long.parseLong(durationValStr);
					}
				} catch (Exception e) {
					traceit("getEventEndDate, Bad Duration Value: " + durationString);
				}
				
				traceit("getEventEndDate, Unable to parse duration string: " + durationString);
				
				// The parsed number is added to the start millis as it stands, with no unit
				// conversion. A duration of zero, or one that could not be parsed, leaves the
				// result at 0, which means no end date.
				if(longDuration != 0L)
					outLongEndDate = aLongStartDate + longDuration;
			}
		}
		
		return(outLongEndDate);
		
	}	// getEventEndDate
	
	
	
	
	private CalendarEvent getCalendarEvent(Cursor aCursor){
		
		CalendarEvent newCalendarEvent = new CalendarEvent();
		
		// Retrieve the row id of the entry.
		newCalendarEvent.mEventId = CMDUtilsCursor.getStringField(aCursor, mColumnIndexEventId);
		
		// Retrieve the whole event details...
		newCalendarEvent.mTitle = CMDUtilsCursor.getStringField(aCursor, mColumnIndexTitle);
		newCalendarEvent.mDescription = CMDUtilsCursor.getStringField(aCursor, mColumnIndexDescription); 
		newCalendarEvent.mTimeZone = CMDUtilsCursor.getStringField(aCursor, mColumnIndexTimezone);
		newCalendarEvent.mLocation = CMDUtilsCursor.getStringField(aCursor, mColumnIndexLocation);
		newCalendarEvent.mRepeatRule = CMDUtilsCursor.getStringField(aCursor, mColumnIndexRepeatRule);
		newCalendarEvent.mIsAllDay = (CMDUtilsCursor.getIntField(aCursor, mColumnIndexAllDayEvent) == 1);
		newCalendarEvent.mHasAlarm = (CMDUtilsCursor.getIntField(aCursor, mColumnIndexHasAlarm) == 1);
		newCalendarEvent.mDuration = CMDUtilsCursor.getStringField(aCursor, mColumnIndexDuration);
		
		// Get the start and end dates:
		long longStartDate = CMDUtilsCursor.getLongField(aCursor, mColumnIndexStartDate);
		long longEndDate = CMDUtilsCursor.getLongField(aCursor, mColumnIndexEndDate); 
		
		newCalendarEvent.mLongStartDate = longStartDate;
		newCalendarEvent.mLongEndDate = longEndDate;
				
		newCalendarEvent.mAccountType = CMDUtilsCursor.getStringField(aCursor, mColumnIndexAccountType);
		
		String dirtyStr = CMDUtilsCursor.getStringField(aCursor, mColumnIndexIsDirty);
		newCalendarEvent.mDirty = false;
		if(dirtyStr != null){
			if(dirtyStr.equals("1")){
				newCalendarEvent.mDirty = true;
			}
		}
			
		return(newCalendarEvent);
		
	}	// getCalendarEvent
	

	
	private CalendarEvent[] readCalendarEvents() {
		
		traceit(">> readCalendarEvents");
		
		CalendarEvent[] eventArray = null;
		
		ArrayList<CalendarEvent> tempEventArray = new ArrayList<CalendarEvent>();
		
		try {
	
			// Read all items from the calendar.
			ContentResolver resolver = ApplicationSingleton.getContext().getContentResolver();
			
			// Each init method sets mCalendarCursor and all the column indices. It must run before
			// the cursor is used below. A column missing from the provider keeps an index of -1.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				initDatabaseForIceCreamSandwich(resolver);
			} else {
				initDatabaseForBeforeIceCreamSandwich(resolver);
			}
			
			// We end up here with valid column indices and mCalendarCursor valid.
			// Use these to get the column values.
			if (mCalendarCursor.moveToFirst()) {	
				do {
					
					// Get the cursor data into a local calendar event.
					CalendarEvent newCalendarEvent = getCalendarEvent(mCalendarCursor);
					
					if(newCalendarEvent != null) {
						
						// Only cache the event if its account type is not one to ignore,
						// unless the event is dirty.
						boolean accountTypeIsModified = CMDUtilsGeneral.itemInListIsSubstringInString(newCalendarEvent.mAccountType, EMConfig.kAccountTypesToIgnore);
						
						// Events from an ignored account type are still kept when they are dirty,
						// which means changed locally.
						if(accountTypeIsModified == false || newCalendarEvent.mDirty == true) {
							tempEventArray.add(newCalendarEvent);
						}
					}
				
				}while (mCalendarCursor.moveToNext());
			}
			
			mCalendarCursor.close();
		
		} catch(Exception ex) {
			if(mCalendarCursor != null)
				mCalendarCursor.close();
			warnit("readCalendarEvents, Exception: " + ex);
			mCalendarCursor = null;
			return null;
		}
	
		
		// Cleanup our database handles.
		mCalendarCursor = null;
		
		// Convert our temp array into a normal array of CalendarEvent objects.
		eventArray = (CalendarEvent[]) tempEventArray.toArray(new CalendarEvent[tempEventArray.size()]);;
		
		traceit("<< readCalendarEvents");
		
		return (eventArray);
		
	}	// readCalendarEvents
	

	
	private CMDCachedItemBase[] cacheCalendarEvents(String aAccountId) {
		
		traceit(">> cacheCalendarEvents, Account-Id: " + aAccountId);
		
		// See if we already have a cached array of Calendar objects.
		CMDCachedItemBase[] outEvents = CMDDataCacheSingleton.getItems(1, aAccountId);
		// The calendar is read only once per account id. After that, the cached array is returned,
		// so events changed later are not seen until the cache is replaced. Type 1 is the cache
		// slot used for calendar events.
		if(outEvents == null) {
			logit("cacheCalendarEvents, No Calendar cache available, reading calendar events");
			outEvents = readCalendarEvents();
			if(outEvents != null) {
				CMDDataCacheSingleton.setItems(1, aAccountId, outEvents);
			} else {
				outEvents = new CalendarEvent[0];
			}
		}
		
		traceit("<< cacheCalendarEvents, Num Events: " + outEvents.length);
		
		return(outEvents);
		
	}	// cacheCalendarEvents
	
	
	
	
	private void appendField(StringBuilder aIcs,
							 String aField,
							 String aValue) {
		
		// Line breaks in the text upset the parsing of the imported .ICS data,
		// so escape each \n or \r\n as the two characters \n.
		// Lines are then folded at MAX_ICAL_LINE characters.
		
		String combo = aField + ":" + aValue;
		// Each CR LF or bare LF becomes the two characters backslash and n, so a value never ends
		// a physical line early. For example, "a\r\nb" becomes "a\nb" as five characters, which an
		// importer can read back as a line break.
		String escapedCombo = combo.replaceAll("\\r?\\n", "\\\\n");
		int length = escapedCombo.length();
		int start;
		int end;
		String subStr;
		
		start = 0;
		// The first line is written even when the combo is empty, so each call adds at least one
		// line.
		end = Math.min(MAX_ICAL_LINE, length);
		subStr = escapedCombo.substring(start, end);
		aIcs.append(subStr + ICAL_EOL);
		
		start = end;
		// Continuation lines begin with one space, so each carries MAX_ICAL_LINE - 1 characters of
		// content and every emitted line stays 75 characters long before the CRLF. A 200-character
		// combo gives chunks of 75, 74 and 51 characters. Lengths are counted in chars, not bytes,
		// so a line holding multi-byte characters can be longer than 75 octets once encoded.
		while (start < length) {
			end = Math.min(start + MAX_ICAL_LINE - 1, length);
			subStr = escapedCombo.substring(start, end);
			aIcs.append(" " + subStr + ICAL_EOL);
			start = end;
		}
		
	}										 
								 
								 
	private void appendDateTimeField(StringBuilder aIcs,
			                         String aField,
			                         long aLongDate,
			                         String aTimeZone) {
				
		// A date of 0 writes nothing, so a missing date leaves the field out entirely.
		if(aLongDate != 0) {
		
		
			// The format of the Date field is internationalised, ie, depends on the locale.
			// So we cant use the Locale form of the date from the Java API.
			// The aim is to produce something like:
			//
			//		DTSTART;TZID=Europe/London:20121214T130000
			//
			// See RFC 5545 for more details.
			if(mICalDateTimeFormatter == null) {
				mICalDateTimeFormatter = new SimpleDateFormat(ICAL_DATETIME_FORMAT);
			}
			
			// TimeZone.getTimeZone returns GMT rather than null for an unknown id. In that case
			// the fallback to UTC does not happen, and the TZID written out is still the unknown
			// id while the time is formatted in GMT.
			TimeZone eventTimeZone = null;
			String eventTimeZoneStr = null;

			if(aTimeZone != null) {
				eventTimeZoneStr = aTimeZone;
				eventTimeZone = TimeZone.getTimeZone(eventTimeZoneStr);
			}
			
			if(eventTimeZone == null) {
				// Use UTC...
				eventTimeZoneStr = "UTC";
				eventTimeZone = TimeZone.getTimeZone(eventTimeZoneStr);
			}
			
			if(eventTimeZone == null) {
				// Failed to find the required timezone!!!!!
				warnit("appendDateTimeField, Unable to get event timezone or UTC timezone!!!!");
			} else {
			
				// Set the formatters timezone to the calendar event timezone.
				mICalDateTimeFormatter.setTimeZone(eventTimeZone);						
				Date date = new Date(aLongDate);
				String dateStr = mICalDateTimeFormatter.format(date);
				String calField = aField + ";TZID=" + eventTimeZoneStr;
				
				traceit("appendDateTimeField, Field: " + calField + ", Date: " + dateStr);
				appendField(aIcs, calField, dateStr);
			}
		}	
	}	// appendDateTimeField
	
	
	private void appendDateOnlyField(StringBuilder aIcs,
            						 String aField,
            						 long aLongDate) {
		
		if(aLongDate != 0) {
			
			// All Day events are formatted in UTC rather than the event timezone, since
			// they are intended to mean a day as found on an ordinary calendar.
			// The aim is to produce something like:
			//
			//		DTSTART;VALUE=DATE:20121214
			//
			// NOTE the time section (hours:mins:secs) is omitted for all day events.
			// See RFC 5545 for more details.
			if(mICalDateOnlyFormatter == null) {
				// The date-only formatter is fixed to UTC once. All-day events are read as UTC
				// midnights, so formatting them in a local zone could shift the date by one day.
				TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
				mICalDateOnlyFormatter = new SimpleDateFormat(ICAL_DATEONLY_FORMAT);
				mICalDateOnlyFormatter.setTimeZone(timeZoneUTC);
			}
			
			Date date = new Date(aLongDate);
			String dateStr = mICalDateOnlyFormatter.format(date);
			
			traceit("appendDateOnlyField, Date: " + dateStr);
			String calField = aField + ";VALUE=DATE"; 
			appendField(aIcs, calField, dateStr);
		}
		
	}	// appendDateOnlyField
			
		
	private void appendStringField(StringBuilder aIcs,
			                       String aField,
			                       String aValue){
		
		// Empty or null values are left out rather than written as an empty property.
		if (aValue != null && !aValue.equals(""))
			appendField(aIcs, aField, aValue);
		
	}	// appendStringField
	
	
	private void appendEventReminders(StringBuilder aIcs,
			                          CalendarEvent aEvent,
			                          EventReminder[] aReminders){
	
		if(aReminders == null || aReminders.length == 0)
			return;			// nothing to do here sunny jim
			
		// Drop duplicate VALARMs: only one alarm is written per distinct minutes value,
		// tracked in a Set.
		HashSet<Integer> timeSet = new HashSet<Integer>();
	
		for (EventReminder thisReminder : aReminders){
			
			int minutes = thisReminder.mMinutes;
			int method = thisReminder.mMethod;
			
			// Only the first reminder with a given minutes value produces a VALARM. Because the
			// method is ignored, two reminders at the same offset with different methods collapse
			// into one DISPLAY alarm.
			if(timeSet.contains(minutes)) {
				// Already used this minutes value...
			} else {
				
				// Looks like we havent used this VALARM yet, so build it...
				timeSet.add(minutes);	// notate the minutes...
				appendField(aIcs, "BEGIN", "VALARM");
				
				// The minus sign places the trigger before the event start. For example, 15
				// minutes gives "-PT15M".
				String trigger = "-PT" + minutes + "M";
				String description = escapeText(aEvent.mTitle);
				appendStringField(aIcs, "TRIGGER", trigger);
				appendStringField(aIcs, "ACTION", "DISPLAY");
				appendStringField(aIcs, "DESCRIPTION", description);
			
				appendField(aIcs, "END", "VALARM");
				
			}
		}
		
	}	// appendEventReminders
	
	
	
	private byte[] getICalData(CalendarEvent aEvent,EventReminder[] aReminders){
	
		StringBuilder ics = new StringBuilder("");
		
		appendField(ics, "BEGIN", "VCALENDAR");
		appendField(ics, "CALSCALE", "GREGORIAN");
		appendField(ics, "VERSION", "2.0");
		appendField(ics, "PRODID", "-//Sample Software Ltd//CopyMyData v1.0//EN");
		appendField(ics, "BEGIN", "VEVENT");
	
		// Add each of the Event details in turn.
		appendStringField(ics, "SUMMARY", escapeText(aEvent.mTitle));
		appendStringField(ics, "DESCRIPTION", escapeText(aEvent.mDescription));
		appendStringField(ics, "LOCATION", escapeText(aEvent.mLocation));
		appendStringField(ics, "RRULE", aEvent.mRepeatRule);
		
		// Handle start date obviously differently if the event is "All Day" vs a calendar
		// relative event. In the latter case, we need to adjust by the timezone.
		if (aEvent.mIsAllDay) {
			appendDateOnlyField(ics, "DTSTART", aEvent.mLongStartDate);
		} else {
			appendDateTimeField(ics, "DTSTART", aEvent.mLongStartDate, aEvent.mTimeZone);
		}
		
		
		// There are two possible ways to define the end-date of an event:
		// - By specifying the end date/time directly
		// 		or
		// - By specifying a duration (length) of the event
		//
		// We will prefer to use the first case.
		if(aEvent.mLongEndDate != 0) {
			
			if(aEvent.mIsAllDay) {
				appendDateOnlyField(ics, "DTEND", aEvent.mLongEndDate);
			} else {	
				appendDateTimeField(ics, "DTEND", aEvent.mLongEndDate, aEvent.mTimeZone);
			}
			
		} else if(aEvent.mDuration != null) {
			
			// Durations without the "T" designator (e.g. P9H) are converted to the
			// PT form (e.g. PT9H) before being written out.
		
			String usingFormatDuration = reformatDuration(aEvent.mDuration);
			appendStringField(ics, "DURATION", usingFormatDuration);
			
		} else {
			// Some jokster has tried to define a calendar event with neither a 
			// duration or an end-date. We dont know what to do, so just write a warning and carry on.
			warnit("getICalData, No End Date or Duration for Event: " + aEvent.mEventId);
		}
		
		// Add the Event Reminders
		appendEventReminders(ics, aEvent, aReminders);
		
		// Finished with the EVENT and CALENDAR.
		appendField(ics, "END", "VEVENT");
		appendField(ics, "END", "VCALENDAR");
		
		// Return as simple array of bytes.
		String outStr = ics.toString();
		traceit("getICalData, ICS: " + outStr);
		traceit("getICalData, Duration: " + aEvent.mDuration); 
		
		// The no-argument getBytes uses the platform default charset.
		return(outStr.getBytes());
		
	}	// getICalData
	
	
	
	// Takes a duration String that may be the old format or the new format, and reformats
	// the new format into the old format.  The old format is:
	// 			PTnnnnS
	// where nnnn is one or more digits. For example:
	//			PT32400S
	//
	// The newer format is one of:
	//			PnnnH, PnnnM, PnnnS
	//			PnnnHnnnM
	//			PnnnHnnnMnnnS
	// where nnn is one or more digits.
	// For example:
	//			P9H
	// becomes PT9H.
	// 
	private String reformatDuration(String aDuration) {
		
		traceit(">> reformatDuration, Duration: " + aDuration);
		
		if(aDuration == null){
				traceit("<< reformatDuration, Duration is null");
				return(aDuration);
		}
		
		// Check whether the duration is in the new format.
		Pattern pattern = null;
		pattern = Pattern.compile(kNewDurationFormat);
		if (pattern == null) {
			errorit("<< reformatDuration, Could not compile pattern: " + kNewDurationFormat);
		} else {
			
			Matcher matcher = pattern.matcher(aDuration);
			if (!matcher.matches()) {
				traceit("<< reformatDuration, Duration: " + aDuration + " did not match : " + kNewDurationFormat);
			} else{
	
				// Ok so we have a new format duration.  So keeping it simple, just swap P character
				// for PT charaters.
				logit("reformatDuration, Duration is New Format: " + aDuration);
				// Only the leading "P" is replaced, so "P9H" becomes "PT9H" and "P1H30M" becomes
				// "PT1H30M". Strings that do not match, for example "PT32400S" or "P1D", are
				// returned unchanged.
				String oldFormatStr = "PT" + aDuration.substring(1);
				traceit("<< reformatDuration, New Duration: " + oldFormatStr);
				return(oldFormatStr);
			}
		}
		
		return(aDuration);
		
	}
	
	// Regular expression for a new format duration.
	final static String kNewDurationFormat = "(^P\\d+[HMS]$)|(^P\\d+H\\d+M$)|(^P\\d+H\\d+M\\d+S$)";

	// Escape backslash, semicolon and comma in an iCalendar TEXT value.
	private static String escapeText(String aValue) {
		if (aValue == null)
			return null;
		return aValue.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,");
	}

	
	@Override
	public GenerateResult getAccounts () {
		
		DataItem specialAll = new DataItem();
		specialAll.setItemId ("__all");
		specialAll.setDataType (2);
		
		GenerateResult result = new GenerateResult (0, specialAll);
		
		return (result);
	}
	
	@Override
	public GenerateResult getItemSummaries (String aAccountId) {
		
		traceit (">> getItemSummaries");
		
		GenerateResult result = null;
		
		// "__all" is the only account id accepted, matching the single account returned by
		// getAccounts. Any other id gets result 5101.
		if (!aAccountId.equals("__all")) {
			traceit ("getItemSummaries, Bad Account ID: " + aAccountId);
			result = new GenerateResult(5101);
		} else {
	
			CMDCachedItemBase[] cachedEvents = cacheCalendarEvents(aAccountId);
	
			int len = cachedEvents.length;
			DataItem[] dataItems = new DataItem[len];
			
			for(int i=0; i<len; i++){
				CalendarEvent thisEvent = (CalendarEvent) cachedEvents[i];
				DataItem newItem = new DataItem();
				newItem.setDataType(1);
				newItem.setItemId(thisEvent.getItemId());
				newItem.setParentAccountId(aAccountId);
				dataItems[i] = newItem;
			}
			
			result = new GenerateResult (0, dataItems);
			traceit("<< getCalendarSummaries, Num Items: " + dataItems.length);
		
		}
		return (result);
		
	}
	
	
	@Override
	public GenerateResult getFullItem (String aAccountId, String aItemId) {
		
		traceit (">> getFullItem");
		
		GenerateResult result;

		if(!aAccountId.equals("__all")) {
			traceit ("getFullItem, Bad Account ID: " + aAccountId);
			result = new GenerateResult(5101);
		} else{
			
			// Make sure the events are cached before looking the item up by its row id.
			cacheCalendarEvents(aAccountId);
			
			CalendarEvent cachedEvent = (CalendarEvent) CMDDataCacheSingleton.getItemById(1, aAccountId, aItemId);
			
			if(cachedEvent == null) {
				traceit ("getFullItem, Cannot Find Event: " +  aItemId);
				result = new GenerateResult(5103);
			} else {
				
				logit("getFullItem, Event: " + aItemId + ", Alarm: " +  cachedEvent.mHasAlarm);
				
				// Get the reminders for this entry...
				EventReminder[] reminders = null;
				// The reminders table is queried only when the event's HAS_ALARM flag is set.
				if(cachedEvent.mHasAlarm) {
					ContentResolver resolver = ApplicationSingleton.getContext().getContentResolver();
					reminders = getEventReminders(aItemId, resolver);
				}
				

				DataItem dataItem = new DataItem();
				dataItem.setDataType(1);
				dataItem.setParentAccountId(aAccountId);
				dataItem.setItemId(aItemId);
				
				byte[] dataArray = getICalData(cachedEvent, reminders);
				dataItem.internalize(dataArray);
				result = new GenerateResult (0, dataItem);
				result.setContentType("text/calendar");
			
				traceit ("<< getFullItem");
			} 
		}
		
		return (result);
	}
	
	
	private static void traceit(String aText) {  DLog.verbose(TAG, aText);  }
	private static void logit(String aText) {  DLog.log(TAG, aText);  }
	private static void warnit(String aText) {  DLog.warn(TAG, aText);  }
	private static void errorit(String aText) {  DLog.error(TAG, aText);  }
	
	
	
	
	// Class used to store details about an event reminder.
	private class EventReminder {
	
		int mMinutes;
		int mMethod;
		
		EventReminder(int aMinutes, int aMethod){
			// These -1 defaults are overwritten straight away by the arguments.
			mMinutes = -1;
			mMethod = -1;
			
			mMinutes = aMinutes;
			mMethod = aMethod;
		}
	}
	
	
	private class CalendarEvent implements CMDCachedItemBase {
		
		String		mEventId;
		String 		mTitle;
		String		mDescription;
		String		mTimeZone;
		String		mLocation;
		String		mRepeatRule;
		long		mLongStartDate;
		long		mLongEndDate;
		String		mDuration;
		boolean		mIsAllDay;
		boolean		mHasAlarm;
		boolean		mDirty;
		String		mAccountType;
		
		CalendarEvent(){
			mEventId = null;
			mTitle = null;
			mDescription = null;
			mTimeZone = null;
			mLocation = null;
			mRepeatRule = null;
			mLongStartDate = -1;
			mLongEndDate = -1;
			mDuration = null;
			mIsAllDay = false;
			mHasAlarm = false;
			mDirty = false;
			mAccountType = null;
		}
		
	    //////////////////////////////////////////////////////
		// CMDCachedItemBase interface methods
		@Override
		public String getItemId() {
			return (mEventId);
		}
	}	 // class CalendarEvent

}
