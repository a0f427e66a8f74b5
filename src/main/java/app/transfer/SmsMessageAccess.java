package app.transfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.core.AppContextHolder;
import app.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Exposes the device SMS store as a single pseudo account, turning each inbox or sent message into
 * a DataItem whose content is a small MIME text message.
 */
public class SmsMessageAccess {
	private static String TAG = "MessagesAccessSms";
	/**
	 * Account id that marks an item as SMS; items whose parent account differs are ignored by
	 * getItems and getItemSummaries.
	 */
	private static final String SMS_ACCOUNT_ID = "__SMS";
	private static final String SMS_DB_ADDRESS = "address";
	private static final String SMS_DB_PERSON = "person";
	private static final String SMS_DB_DATE = "date";
	private static final String SMS_DB_READ = "read";
	private static final String SMS_DB_TYPE = "type";
	private static final String SMS_DB_BODY = "body";
	private static final String SMS_DB_STATUS = "status";
	/**
	 * Values of the provider's type column; only these two are handled, so drafts, outbox and
	 * other types are skipped.
	 */
	private static final int SMS_DB_TYPE_SENT = 2;
	private static final int SMS_DB_TYPE_INBOX = 1;
	/*
	 * Parent data access, used to build the results returned to the caller.
	 */
	private DataAccess mParentDataAcccess;
	
	SmsMessageAccess(DataAccess aParentDataAccess) {
		mParentDataAcccess= aParentDataAccess;
	}
	
	/**
	 * Appends one "Name: value" header ending in CRLF and returns the same builder; a null value
	 * throws NullPointerException.
	 */
	StringBuilder addMimeHeader(String aName, String aValue, StringBuilder aOutput) {
		/*
		 * Replace line breaks so the value stays on a single header line.
		 */
		aValue= aValue.replace("\r\n", " ");
		// The CRLF pair is replaced first so that it turns into one space, not two.
		aValue= aValue.replace("\n", " ");
		aValue= aValue.replace("\r", " ");
		aOutput.append(aName).append(": ").append(aValue).append("\r\n");
		return aOutput;
	}
	
	/*
	 * Get a message from a message identifier.
	 */
	DataItem getMessageFromId(String aId) {
		/*
		 * All the message details that we will return the caller
		 */
		DataItem tempDataItem = null;
		/*
		 * Get the SMS content provider, ready to perform a query.
		 */
		Context context = AppContextHolder.getContext();
		ContentResolver contentResolver = (ContentResolver)context.getContentResolver();
		ContentValues values = new ContentValues();
		Uri messagesUri= Uri.parse("content://sms");
		// The id is bound as a selection argument, so at most the one matching row is expected; an
		// empty cursor yields null.
		Cursor c= contentResolver.query(messagesUri, null, "_ID=?", new String[] { String.valueOf(aId) }, null);
		if (c == null) {
			return tempDataItem;
		}
		/*
		 * Look up the column numbers of the fields we need.
		 */
		int indexAddress= c.getColumnIndex(SMS_DB_ADDRESS);
		int indexDate= c.getColumnIndex(SMS_DB_DATE);
		int indexBody= c.getColumnIndex(SMS_DB_BODY);
		int indexRead= c.getColumnIndex(SMS_DB_READ);
		int indexType= c.getColumnIndex(SMS_DB_TYPE);
		int indexId= c.getColumnIndex("_ID");
		// Returns null on a null cursor, a missing row, an unhandled type or a failure before the
		// DataItem is created.
		if (c != null) {
			if (c.moveToFirst()) {
				long smsType= c.getLong(indexType);
				/*
				 * Default to unknown, not implemented message type.
				 */
				MessageDirection msgDirection= MessageDirection.EMessageDirectionUnknown;
				/*
				 * Skip if not implemented message type
				 */
				if (smsType == SMS_DB_TYPE_INBOX) {
					/*
					 * Message received.
					 */
					msgDirection= MessageDirection.EMessageReceived;
				}
				if (smsType == SMS_DB_TYPE_SENT) {
					/*
					 * Message sent.
					 */
					msgDirection= MessageDirection.EMessageSent;
				}
				// The cursor is closed here because this path returns before the common close at
				// the end.
				if (msgDirection == MessageDirection.EMessageDirectionUnknown) {
					/*
					 * Skip if unknown or not implemented
					 */
					if (c != null) {
						c.close();
					}
					return tempDataItem; // always null
				}
				/*
				 * Try to get information about the message.
				 */
				try {
					String address= c.getString(indexAddress);
					// The provider stores milliseconds; dividing gives whole seconds, for example
					// 1700000000123 becomes 1700000000.
					long rawModTimestamp= c.getLong(indexDate) / 1000; // in seconds since the epoch
					String text= c.getString(indexBody);
					String readStringValue = c.getString(indexRead);
					// A null read value throws here, which the outer catch logs, and null is then
					// returned.
					if (readStringValue.equalsIgnoreCase("1")) {
					}
					String msgId= c.getString(indexId);
					/*
					 * Attempt to get the Thread Id for this message. This is only possible on KitKat and later, so
					 * perform the operation for KitKat and later only.
					 */
					long threadId= -1;
					// The thread id stays -1 below KitKat or when the column is missing, which
					// leaves out the thread header.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						/*
						 * We are on KitKat or newer. Just care about Message Threads.
						 */
						threadId= getCursorLong(c, "thread_id");
					}
					// Once created, the item is returned even if building the MIME body fails
					// later, so a caller can receive an item without content.
					tempDataItem= new DataItem();
					try {
						tempDataItem.setAccountId(SMS_ACCOUNT_ID);
						// Data type 6 must match the value set in getItemSummaries so that
						// summaries and fetched items agree.
						tempDataItem.setDataType(6);
						tempDataItem.setItemId(msgId);
						tempDataItem.setModifiedStamp(String.valueOf(rawModTimestamp));
						/*
						 * Force this object to be a message by encoding the details as Mime.
						 */
						StringBuilder bMimeMessage= new StringBuilder();
						if (msgDirection == MessageDirection.EMessageReceived) {
							/*
							 * Received messages are from 'them'
							 */
							addMimeHeader("From", address, bMimeMessage);
							addMimeHeader("To", "", bMimeMessage);
							addMimeHeader("X-CMD-Message-Direction", "received", bMimeMessage);
						} else {
							/*
							 * Sent message are from 'us'
							 */
							addMimeHeader("From", "", bMimeMessage);
							addMimeHeader("To", address, bMimeMessage);
							addMimeHeader("X-CMD-Message-Direction", "sent", bMimeMessage);
						}
						// The subject holds at most the first 50 characters; a 120 character body
						// gives a 50 character subject, and a 30 character body is used whole.
						int subEnd= text.length();
						/*
						 * Subject is made up from the first 50 characters of message content.
						 */
						if (subEnd > 50)
							subEnd= 50;
						String subject= text.substring(0, subEnd);
						addMimeHeader("Subject", subject, bMimeMessage);
						// The charset in this header must match the getBytes("UTF-8") encoding
						// below.
						addMimeHeader("Content-Type", "text/plain; charset=\"utf-8\"", bMimeMessage);
						addMimeHeader("X-CMD-Message-Type", "sms", bMimeMessage);
						/*
						 * Add the thread identifier, if it is available.
						 */
						if (threadId >= 0) {
							addMimeHeader("X-CMD-Message-Thread", Long.toString(threadId), bMimeMessage);
						}
						/*
						 * We have a suitable text format for the date.
						 */
						SimpleDateFormat sdf= new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
						/*
						 * Convert the date from seconds back to milliseconds.
						 */
						long longMilliseconds= rawModTimestamp * 1000;
						/*
						 * Pretty useful line, converts a millisecond value into text formatted in the local timezone.
						 */
						String strDate= sdf.format(new Date(longMilliseconds));
						addMimeHeader("Date", strDate, bMimeMessage);
						/*
						 * Blank line separates headers from content.
						 */
						bMimeMessage.append("\r\n");
						/*
						 * Message content is the SMS text
						 */
						bMimeMessage.append(text);
						tempDataItem.setRawData(bMimeMessage.toString().getBytes("UTF-8"));
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		// The cursor is closed on every path that reaches here, including after caught exceptions.
		if (c != null) {
			c.close();
		}
		return tempDataItem;
	}
	
	/*
	 * Get content of one or more Message items.
	 */
	DataAccess.ItemResult buildItemsResult(DataItem[] aSummariesOfItemsToGet) {
		/*
		 * For messages we assume we have been given message identifiers, we will pick out any that indicate they
		 * are SMS messages.
		 */
		ArrayList<DataItem> dataItemsList = new ArrayList<DataItem>();
		/*
		 * We process all the items that we've been asked to process.
		 */
		for (int i = 0; i < aSummariesOfItemsToGet.length; i++) {
			/*
			 * For every item we might process, first see if it matches any attributes
			 * that we're interested in. If it doesn't then skip it.
			 */
			DataItem tempDataItem= aSummariesOfItemsToGet[i];
			// Items whose parent account is null throw NullPointerException here.
			if (!tempDataItem.getAccountId().equals(SMS_ACCOUNT_ID)) {
				continue;
			}
			// Missing or unhandled messages are silently left out, so the result can hold fewer
			// items than were requested.
			DataItem messageFound= getMessageFromId(tempDataItem.getItemId());
			/*
			 * If we get a message then place it in the list of data items.
			 */
			if (messageFound != null) {
				dataItemsList.add(messageFound);
			}
		}
		/*
		 * Convert messages to a raw data item array.
		 */
		DataItem[] dataItems = (DataItem[]) dataItemsList.toArray(new DataItem[dataItemsList.size()]);

		/*
		 * Send the DataItem array back to the caller. Don't merge the messages, just leave
		 * them as completed data items.
		 */
		DataAccess.ItemResult getItemsResult= mParentDataAcccess.new ItemResult(0, dataItems);
		/*
		 * Set the expected content type of the results.
		 */
		getItemsResult.setTitle("text/plain");
		return getItemsResult;
	}	
	
	/*
	 * Get the summaries of Message items: the identifier and modified time of each message.
	 */
	DataAccess.SummariesResult listItemSummaries(int aDataType, String aAccountId) {
		traceit(">> getItemSummaries, Item Type: " + aDataType + ", AccountId: " + aAccountId);
		/*
		 * This is the final result of the get messages summary call.
		 */
		DataAccess.SummariesResult itemsResult= null;
		/*
		 * Summaries found; stays null if we were not asked about the SMS account.
		 */
		DataItem[] dataItems= null;

		DataItem tempDataItem= null;
		ArrayList<DataItem> smsList= null;
		// For any other account, dataItems is still null, so this always returns code 1 with no
		// items.
		if (!aAccountId.equals(SMS_ACCOUNT_ID)) {
			/*
			 * Not the SMS account, so there is nothing we can return.
			 */
			if (dataItems != null) {
				/*
				 * We have a list of message summaries, so set those results.
				 */
				itemsResult= mParentDataAcccess.new SummariesResult(0, dataItems);
			} else {
				/*
				 * We were unable to find the account.
				 */
				itemsResult= mParentDataAcccess.new SummariesResult(1, null);
			}
			traceit("<< getItemSummaries");
			return itemsResult;
		}
		smsList= new ArrayList<DataItem>();
		/*
		 * Get the SMS content provider
		 */
		Context context = AppContextHolder.getContext();
		ContentResolver contentResolver = (ContentResolver)context.getContentResolver();
		ContentValues values = new ContentValues();
		Uri smsUri= Uri.parse("content://sms");
		// Queries every SMS row; unhandled types are filtered in the loop below.
		Cursor c= contentResolver.query(smsUri, null, null, null, null);
		if (c == null) {
			/*
			 * If null then we can't read the SMS/MMS messages. Return no dataItems.
			 */
			logit("getItemSummaries, Unable to get content resolver for: " + smsUri);
			// An unreadable provider is reported as success with an empty list, not as an error.
			dataItems= new DataItem[0];
			itemsResult = mParentDataAcccess.new SummariesResult(0, dataItems);
			traceit("<< getItemSummaries");
			return itemsResult;
		}
		/*
		 * We got the cursor. Loop round the SMS messages and add a dataItem to the list of messages.
		 */
		int indexId= c.getColumnIndex("_ID");
		int indexType= c.getColumnIndex(SMS_DB_TYPE);
		int indexDate= c.getColumnIndex(SMS_DB_DATE);
		if (c.moveToFirst()) {
			do {
				long smsType= c.getLong(indexType);
				/*
				 * Default to unknown, not implemented message type.
				 */
				MessageDirection msgDirection= MessageDirection.EMessageDirectionUnknown;
				/*
				 * Skip if not implemented message type
				 */
				if (smsType == SMS_DB_TYPE_INBOX) {
					/*
					 * Message received.
					 */
					msgDirection= MessageDirection.EMessageReceived;
				}
				if (smsType == SMS_DB_TYPE_SENT) {
					/*
					 * Message sent.
					 */
					msgDirection= MessageDirection.EMessageSent;
				}
				// continue inside do-while still runs moveToNext, so skipping a row never stops
				// the loop.
				if (msgDirection == MessageDirection.EMessageDirectionUnknown) {
					/*
					 * Skip if unknown or not implemented
					 */
					continue;
				}
				try {
					String msgId= c.getString(indexId);
					/*
					 * Put the time in terms of seconds since the epoch.
					 */
					long rawModTimestamp= (c.getLong(indexDate)) / 1000;
					tempDataItem= new DataItem();
					tempDataItem.setAccountId(SMS_ACCOUNT_ID);
					tempDataItem.setDataType(6);
					tempDataItem.setItemId(msgId);
					tempDataItem.setModifiedStamp(String.valueOf(rawModTimestamp));
					smsList.add(tempDataItem);
				} catch (Exception e) {
					// A row that fails is logged and skipped; the remaining rows are still listed.
					warnit("getItemSummaries, Exception (Getting Message Details): " + e);
				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		// toArray never returns null, so the else branch below is never taken here.
		dataItems= (DataItem[]) smsList.toArray(new DataItem[smsList.size()]);
		/*
		 * Return either the error or the results.
		 */
		if (dataItems != null) {
			/*
			 * We have a list of message summaries, so set those results.
			 */
			itemsResult= mParentDataAcccess.new SummariesResult(0, dataItems);
		} else {
			/*
			 * We were unable to find the account.
			 */
			itemsResult= mParentDataAcccess.new SummariesResult(1, null);
		}
		traceit("<< getItemSummaries");
		return itemsResult;
	}
	/*
	 * Read a long value from the named column, or -1 if the column is missing or can't be read.
	 */
	private long getCursorLong(Cursor aCursor, String aColumn) {
		// -1 means "not available"; callers check for a negative value.
		long threadId= -1;
		try {
			int colThreadId= aCursor.getColumnIndex(aColumn);
			if (colThreadId != -1) {
				threadId= aCursor.getLong(colThreadId);
			}
		} catch (Exception e) {
			logit("*****getCursorLong, Column: " + aColumn + " - Exception: " + e);
			/*
			 * Just pretend we didn't get it by resetting the threadId
			 */
			threadId= -1;
		}
		return threadId;
	}
	/**
	 * Logs a column's value as text, or a placeholder when the index is -1.
	 */
	private void logColumn(String aTitle, int aIndex, Cursor aCursor) {
		String threadId= "--no column--";
		if (aIndex != -1) {
			threadId= aCursor.getString(aIndex);
		}
		logit(aTitle + ": " + threadId);
	}
	/*
	 * Local Types
	 */
	private static enum MessageDirection {EMessageSent, EMessageReceived, EMessageDirectionUnknown};
	
	/*
	 * Log using default mechanism.
	 */
	private static void traceit(String aText) {  
		Logger.trace(TAG, aText);
	}
	/*
	 * Log using default mechanism.
	 */
	private static void logit(String aText) {
		Logger.log(TAG, aText);
	}	
	/*
	 * Log a warning.
	 */
	private static void warnit(String aText) {  
		Logger.warn(TAG, aText);
	}
	/*
	 * Log an error.
	 */
	private static void errorit(String aText) {  
		Logger.error(TAG, aText);
	}	
}
