package com.elbeno.copymydata.httpserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.elbeno.copymydata.core.DLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Both public entry points reject any account id other than MMS_ACCOUNT_ID. The boundary is fixed
 * per instance, so every message rendered by one instance uses the same delimiter.
 */
public class MessagesAccessMms
{
    // Some useful ones
    private static final String MESSAGE_DB_READ = "read";
    /**
     * Column that holds the message date. getMessageWithId treats its value as seconds.
     */
    private static final String MESSAGE_DB_DATE = "date";
    private static final String MESSAGE_DB_TYPE = "type";
    /**
     * Content type column of the part table. It decides whether a part is text, SMIL or an encoded
     * attachment.
     */
    private static final String MESSAGE_DB_CONTENT_TYPE = "ct";
    /**
     * Address value that wasMessageSent treats as proof the message was sent, and that
     * addMessageAddress drops from the destination list.
     */
    private static final String MESSAGE_ADDRESS_TOKEN = "insert-address-token";

    /**
     * CRLF ends every header and surrounds every boundary line, as multipart syntax requires.
     */
    private static final String MESSAGE_EOL = "\r\n";
    private static final String MESSAGE_RESOLVER_URI = "content://mms";

    /**
     * Maximum number of characters of message text copied into the Subject header.
     */
    private static final int MAX_SUBJECT_LENGTH = 50;
    private static final int READ_BUFFER_SIZE = 8192;
    /**
     * Milliseconds getItemSummaries may spend measuring sizes before it switches to the running
     * average.
     */
    private static final long kMaxSummaryTime = 15000;          // 15 seconds
    /**
     * Fixed byte estimate calculateMessageSize adds for each text/plain or SMIL part instead of
     * measuring it.
     */
    private static final int kTextAttachmemtSize = 1000;
    private DataAccess mParentDataAcccess;

    private static String TAG = "MessagesAccessMms";

    /**
     * Set once in the constructor and only read afterwards, so a part start and the closing
     * delimiter always match.
     */
    private String mMessagePartBoundary = null;
    private String mMessagePartStart = null;
    private String mMessagePartEnd = null;

    private static final String MMS_ACCOUNT_ID = "__MMS"; 

    MessagesAccessMms(DataAccess aParentDataAccess)
    {
        mParentDataAcccess = aParentDataAccess;

        // A random UUID without dashes gives 32 hex characters. A boundary like this is unlikely
        // to occur inside message text or base64 data.
        mMessagePartBoundary = UUID.randomUUID().toString().replaceAll("-", "");
        // A part opens with CRLF, "--" and the boundary. The closing delimiter adds a trailing
        // "--".
        mMessagePartStart = MESSAGE_EOL + "--" + mMessagePartBoundary + MESSAGE_EOL;
        mMessagePartEnd = MESSAGE_EOL + "--" + mMessagePartBoundary + "--" + MESSAGE_EOL;
    }

    // Note: Internal Item ID for a message is the messages "_id" in the database.
    //       Modified Stamp for a message is its "date" in the database.
    DataAccess.GetItemSummariesResult getItemSummaries(int aItemType, String aAccountId, ProgressHandler aProgressHandler)
    {
        traceit(">> getItemSummaries, Item Type: " + aItemType + ", AccountId: " + aAccountId);

        DataAccess.GetItemSummariesResult returnValue;

        // Other accounts get result code 1 and a null item array without querying the provider.
        if (!aAccountId.equals(MMS_ACCOUNT_ID))
        {
            returnValue = mParentDataAcccess.new GetItemSummariesResult(1, null);
            traceit("<< getItemSummaries");
            return returnValue;
        }

        // The do/while(false) block lets each failure case break to the single exit while
        // returnValue is already set.
        do
        {
            Context context = ApplicationSingleton.getContext();
            ContentResolver contentResolver = context.getContentResolver();
            String uri = MESSAGE_RESOLVER_URI;
            Uri messagesUri = Uri.parse(uri);
            // No projection, selection or sort order, so every column of every MMS row comes back
            // in the provider's default order.
            Cursor mmsCursor = contentResolver.query(messagesUri, null, null, null, null);

            // A null cursor and an empty cursor both give code 0 with an empty array. To the
            // caller, having no messages is not an error.
            if (mmsCursor == null)
            {
                logit("getItemSummaries, " + "Unable to get content resolver for: " + uri);

                DataItem[] dataItems = new DataItem[0];
                returnValue = mParentDataAcccess.new GetItemSummariesResult(0, dataItems);

                break;
            }

            if (!mmsCursor.moveToFirst())
            {
                logit("getItemSummaries, " + "No matching results for: " + uri);

                DataItem[] dataItems = new DataItem[0];
                returnValue = mParentDataAcccess.new GetItemSummariesResult(0, dataItems);

                break;
            }

            ArrayList<DataItem> summaryArrayList = new ArrayList<DataItem>();
            int messageCount = 0;
            double totalMessageSizes = 0.0;
            boolean usingAverageSize = false;
            long messageAverageSize = -1;
            long startTime = System.currentTimeMillis();

            // Each iteration handles the current row, and moveToNext ends the loop after the last
            // row.
            do
            {
                try
                {
                    // We don't want to do everything within this thread for too long, especially as can't... 
                    // interrupt it. Look how long we have taken, and if we are taking too long start using 
                    // the  average size for the remaining messages. This should reduce the size of tasks.
                    if (!usingAverageSize && (messageCount > 0))
                    {
                        if ((messageCount % 50) == 0)   // Don't bother on every one...
                        {
                            if ((System.currentTimeMillis() - startTime) >= kMaxSummaryTime)
                            {
                                usingAverageSize = true;
                                // messageCount is above zero here, so this cannot divide by zero.
                                // Casting the total before dividing truncates the average to whole
                                // bytes.
                                messageAverageSize = (long)totalMessageSizes / messageCount;
                                logit("getItemSummaries, Taking too long. Now using avergae size: " + messageAverageSize);
                                logit("getItemSummaries, Total: " + totalMessageSizes + ", Count: " + messageCount);
                            }
                        }
                    }
                    
                    String messageId = getCursorString(mmsCursor, "_id");
                    DataItem dataItem = getMessageDataItemFromCursor(mmsCursor, messageId);
                    // Passing -1 as the default, before the switch, makes getMessageSize fall back
                    // to calculating. After the switch it passes the average instead.
                    long messageSize = getMessageSize(context, mmsCursor, messageId, messageAverageSize);
                    dataItem.setItemSize(Long.toString(messageSize));
                    summaryArrayList.add(dataItem);

                    // Only sizes from before the switch feed the total, so the logged average is
                    // never diluted by itself.
                    if (!usingAverageSize)
                        totalMessageSizes += messageSize;

                    ++messageCount;
                }
                catch (Exception ex)
                {
                    logit("*****getItemSummaries, Exception: " + ex);

                    // Keep going
                }
            } while (mmsCursor.moveToNext());

            mmsCursor.close();

            DataItem[] dataItems = summaryArrayList.toArray(new DataItem[summaryArrayList.size()]);
            returnValue = mParentDataAcccess.new GetItemSummariesResult(0, dataItems);

        } while (false);

        traceit("<< getItemSummaries");
        return returnValue;
    }

    /**
     * Builds a summary item from the current cursor row. The caller supplies the id, and the row
     * supplies the date. A null cursor gives null.
     */
    private DataItem getMessageDataItemFromCursor(Cursor aCursor, String aMessageId)
    {
        DataItem returnValue = null;

        do
        {
            if (aCursor == null)
            {
                logit("*****getMessageWithId, " + "NULL Cursor passed");
                break;
            }

            String messageId = aMessageId;
            long messageDate = getCursorLong(aCursor, MESSAGE_DB_DATE);

            // getCursorLong returns -1 when the date column is missing or unreadable. Clamping
            // turns that, and any negative date, into a stamp of "0".
            if (messageDate < 0)
                messageDate = 0;

            returnValue = new DataItem();
            returnValue.setParentAccountId(MMS_ACCOUNT_ID);
            returnValue.setDataType(6);
            returnValue.setItemId(messageId);
            returnValue.setModifiedStamp(String.valueOf(messageDate));

        } while (false);

        return returnValue;
    }

    /**
     * Batches are not handled. A null array or a length other than 1 gives 204. A wrong account
     * gives 1. Otherwise the result is 0 with one item, or 204 if the message could not be built.
     */
    DataAccess.GetItemsResult getItems(DataItem[] aSummariesOfItemsToGet, ProgressHandler aProgressHandler)
    {
        DataAccess.GetItemsResult returnValue;

        do
        {
            if ((aSummariesOfItemsToGet == null) ||
                (aSummariesOfItemsToGet.length != 1))                 // No batch for now
            {
                // Code 204 covers both a malformed request and a message that getMessageWithId
                // could not find or render.
                returnValue = mParentDataAcccess.new GetItemsResult(204, null);
                break;
            }

            DataItem requestedItem = aSummariesOfItemsToGet[0];
            if (!requestedItem.getParentAccountId().equals(MMS_ACCOUNT_ID))
            {
                returnValue = mParentDataAcccess.new GetItemsResult(1, null);
                break;
            }

            int resultCode = 204;
            DataItem[] dataItems = null;
            DataItem messageDataItem = getMessageWithId(requestedItem.getItemId());

            if (messageDataItem != null)
            {
                resultCode = 0;
                dataItems = new DataItem[1];
                dataItems[0] = messageDataItem;
            }

            returnValue = mParentDataAcccess.new GetItemsResult(resultCode, dataItems);
            // The content type is set only on success, because the null item array of a 204 has no
            // body to describe.
            if (resultCode == 0)
                returnValue.setResulContentType("text/plain");

        } while (false);

        return returnValue;
    }


    // TODO - We may want to consider adding support for the following...
    //  - Vcards - / Types   text/x-vcard
    //  - Location - Types   text/x-vlocation
    //  - Vcalendar - Type   text/x-vcalendar


    private DataItem getMessageWithId(String aMessageId)
    {
        DataItem returnValue = null;

        do
        {
            Context context = ApplicationSingleton.getContext();
            ContentResolver contentResolver = context.getContentResolver();
            String uri = MESSAGE_RESOLVER_URI;
            Uri messagesUri = Uri.parse(uri);
            String selection = "_id=?";
            String[] selectionArgs = new String[] { aMessageId };
            Cursor mmsCursor = contentResolver.query(messagesUri, null, selection, selectionArgs, null);

            if (mmsCursor == null)
            {
                logit("getMessageWithId, " + "Unable to get content resolver for: " + uri);
                break;
            }

            if (!mmsCursor.moveToFirst())
            {
                logit("getMessageWithId, " + "No matching results for: " + uri);
                mmsCursor.close();
                break;
            }

            try
            {
                // Reuses the summary builder so the id and modified stamp match what
                // getItemSummaries reported for this message.
                returnValue = getMessageDataItemFromCursor(mmsCursor, aMessageId);

                // The stamp is in seconds and Date expects milliseconds. Example: a stamp of
                // 1,000,000,000 becomes 1,000,000,000,000 ms.
                long modifiedStamp = Long.parseLong(returnValue.getModifiedStamp()) * 1000;
                Date messageDate = new Date(modifiedStamp);

                // Locale.US keeps the day and month abbreviations in English whatever the device
                // locale is, as mail Date headers expect.
                SimpleDateFormat sdf = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
                String mimeDateString = sdf.format(messageDate);

                long threadId = -1;

                // thread_id is read only on API 19 and later. Otherwise it stays -1, and the
                // thread header is left out below.
                if (Build.VERSION.SDK_INT >= 19)
                    threadId = getCursorLong(mmsCursor, "thread_id");

                StringBuilder stringBuilder = new StringBuilder();

                // Headers appear in the output in call order. The direction, From and To headers
                // from addMessageAddress therefore come first.
                stringBuilder = addMessageAddress(context, mmsCursor, aMessageId, stringBuilder); 
                stringBuilder = addMimeHeader("MIME-Version", "1.0", stringBuilder);
                stringBuilder = addMimeHeader("Content-Type", "multipart/mixed; boundary=\"" + mMessagePartBoundary + "\"", stringBuilder);

                // Our own proprietary headers containing additional data:
                //      threadId      - X-CMD-Message-Thread    - The identifier of the conversation (thread)
                //      messageType   - X-CMD-Message-Type      - Type of message (mms)
                //      messageBox    - X-CMD-Message-Direction - Whether it was sent or received (added in addMessageAddress)
                stringBuilder = addMimeHeader("X-CMD-Message-Type", "mms", stringBuilder);

                if (threadId >= 0)
                    stringBuilder = addMimeHeader("X-CMD-Message-Thread", Long.toString(threadId), stringBuilder);

                // The Subject header and the blank line that ends the top-level headers are
                // written inside addMessageSubjectAndText. They must come after every other
                // top-level header.
                stringBuilder = addMimeHeader("Date", mimeDateString, stringBuilder);

                stringBuilder = addMessageSubjectAndText(context, aMessageId, stringBuilder);

                // Attachments must follow the text part because both append boundary-delimited
                // parts to the same builder.
                stringBuilder = addMessageAttachments(context, aMessageId, stringBuilder);

                // The closing delimiter is appended even when no part was written, for example
                // when the part query returns nothing.
                stringBuilder.append(mMessagePartEnd);

                logit(stringBuilder.toString());

                returnValue.internalize(stringBuilder.toString().getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                logit("*****getMessageWithId, Exception: " + e);
                returnValue = null;
            }

            // Reached on both the success and the exception path, because the catch does not
            // rethrow.
            mmsCursor.close();

        } while (false);

        return returnValue;
    }

    /**
     * Queries the part rows for this message and joins every text/plain part in cursor order. It
     * writes the first 50 characters as Subject, a blank line, and one text/plain part holding all
     * the text. If the query is null or has no rows, the builder comes back unchanged.
     */
    private StringBuilder addMessageSubjectAndText(Context aContext, String aMessageId, StringBuilder aMimeHeader)
    {
        StringBuilder returnValue = aMimeHeader;

        do
        {
            String selection = "mid=?";
            String[] selectionArgs = new String[] { aMessageId };
            Uri partURI = Uri.parse("content://mms/part");
            Cursor cursor = aContext.getContentResolver().query(partURI, null, selection, selectionArgs, null);

            if (cursor == null)
                break;

            // Abort if no parts
            if (!cursor.moveToFirst())
            {
                cursor.close();
                break;
            }

            StringBuilder messageText = new StringBuilder();

            do
            {
                String partId = getCursorString(cursor, "_id");
                String contentType = getCursorString(cursor, MESSAGE_DB_CONTENT_TYPE);

                logit("Part ID:      " + partId);
                logit("Content Type: " + contentType);

                // In a do/while, continue jumps to the moveToNext condition, so skipped parts
                // still advance the cursor.
                if ((contentType == null) || (!contentType.equals("text/plain")))
                    continue;

                String message = getMessageTextPart(cursor, aContext, partId);
                logit("Body (text): " + message);

                messageText.append(message);

            } while (cursor.moveToNext());

            // Add the message part text

            int numChars = Math.min(MAX_SUBJECT_LENGTH, messageText.length());
            String subjectText = messageText.substring(0, numChars);

            // addMimeHeader turns line breaks into spaces, so multi-line text cannot split the
            // Subject header.
            returnValue = addMimeHeader("Subject", subjectText, returnValue);

            // This blank line ends the top-level header block before the first part.
            returnValue.append(MESSAGE_EOL);
            returnValue.append(mMessagePartStart);
            returnValue = addMimeHeader("Content-Type", "text/plain; charset=\"utf-8\"", returnValue);

            returnValue.append(MESSAGE_EOL);
            // The body is appended raw, without addMimeHeader, so line breaks in the text column
            // are kept here.
            returnValue.append(messageText);

            cursor.close();

        } while (false);

        return returnValue;
    }

    /**
     * Makes a second pass over the same part rows and writes each non-text part as its own body
     * part. SMIL is written inline as text. Every other type is read in full and base64-encoded.
     * Parts missing an id or content type are skipped.
     */
    private StringBuilder addMessageAttachments(Context aContext, String aMessageId, StringBuilder aMimeHeader)
    {
        StringBuilder returnValue = aMimeHeader;

        do
        {
            String selection = "mid=?";
            String[] selectionArgs = new String[] { aMessageId };
            Uri partURI = Uri.parse("content://mms/part");
            Cursor cursor = aContext.getContentResolver().query(partURI, null, selection, selectionArgs, null);

            if (cursor == null)
                break;

            // Abort if no parts
            if (!cursor.moveToFirst())
            {
                cursor.close();
                break;
            }

            int numAttachments = 0;

            do
            {
                String partId = getCursorString(cursor, "_id");
                String contentType = getCursorString(cursor, MESSAGE_DB_CONTENT_TYPE);
                if ((partId == null) || (contentType == null))
                    continue;

                logit("Content Type:" + contentType);

                // Text parts have already been added by addMessageSubjectAndText
                if (contentType.equals("text/plain"))
                {
                    logit("addMessageAttachments, Skipping text attachment as we have already added those");
                }
                else
                {
                    ++numAttachments;

                    returnValue.append(MESSAGE_EOL);
                    returnValue.append(mMessagePartStart);
                    returnValue = addMimeHeader("Content-Type", contentType, returnValue);

                    // SMIL goes in as readable text, so it gets no Content-Transfer-Encoding
                    // header.
                    if (contentType.equals("application/smil"))
                    {
                        returnValue.append(MESSAGE_EOL);
                        String smilMessage = getMessageTextPart(cursor, aContext, partId);
                        logit("SMIL: " + smilMessage);
                        returnValue.append(smilMessage);
                    }
                    else
                    {
                        // The whole part is loaded into memory. If it cannot be read the result is
                        // an empty string, so the part keeps its headers but has an empty body.
                        String messagePart = getEncodedMessagePartWithId(aContext, partId);
                        returnValue = addMimeHeader("Content-Transfer-Encoding", "BASE64", returnValue);
                        returnValue.append(MESSAGE_EOL);
                        returnValue.append(messagePart);
                    }
                }
            } while (cursor.moveToNext());

            cursor.close();

            logit("addMessageAttachments, Got - Attachments " + numAttachments);

        } while (false);

        return returnValue;
    }

    /**
     * Prefers the text column of the current part row. If that value is null, it reads the part
     * stream as UTF-8. readLine drops line terminators and the lines are joined with nothing, so
     * "a\nb" becomes "ab". Read errors are swallowed, and whatever was read, possibly an empty
     * string, is returned.
     */
    private String getMessageTextPart(Cursor aCursor, Context aContext, String aPartId)
    {
        String returnValue = getCursorString(aCursor, "text");

        if (returnValue == null)
        {
            String uri = "content://mms/part/" + aPartId;
            Uri partURI = Uri.parse(uri);
            InputStream inputStream = null;
            StringBuilder stringBuilder = new StringBuilder();

            try
            {
                inputStream = aContext.getContentResolver().openInputStream(partURI);
                if (inputStream != null)
                {
                    InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(isr);
                    String temp = reader.readLine();
                    while (temp != null) 
                    {
                        stringBuilder.append(temp);
                        temp = reader.readLine();
                    }
                }
            }
            catch (Exception ex)
            {
            }

            // Runs after both success and failure, because the catch above swallows every
            // exception.
            closeStream(inputStream);

            returnValue = stringBuilder.toString();
        }
 
        return returnValue;
    }
    
    /**
     * Reads the part in chunks of READ_BUFFER_SIZE into memory and encodes it with Base64.CRLF,
     * which ends the encoded lines with CRLF to match the rest of the MIME text. Any failure
     * returns an empty string.
     */
    private String getEncodedMessagePartWithId(Context aContext, String aPartId)
    {
        String returnValue = "";
        String uri = "content://mms/part/" + aPartId;
        Uri partURI = Uri.parse(uri);
        InputStream inputStream = null;

        try
        {
            inputStream = aContext.getContentResolver().openInputStream(partURI);
            if (inputStream != null)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
                     bytes.write(buffer, 0, bytesRead);

                returnValue = Base64.encodeToString(bytes.toByteArray(), Base64.CRLF);
            }
        }
        catch (Exception e)
        {
            logit("*****getMmsImageByPartId, Exception: " + e);
            returnValue = "";
        }

        closeStream(inputStream);

        return returnValue;
    }

    /**
     * Counts a message as sent when the sender address equals the address token or, on API 19 and
     * later, when msg_box is 2. Otherwise it returns false. The initial true is overwritten on
     * every path. aFromAddress must not be null, which the caller checks.
     */
    private boolean wasMessageSent(Cursor aMessageCursor, String aFromAddress)
    {
        boolean returnValue = true;

        traceit(">> wasMessageSent, From: " + aFromAddress);

        do
        {
            if (aFromAddress.equals(MESSAGE_ADDRESS_TOKEN))
            {
                returnValue = true;
                traceit("<< wasMessageSent, YES (" + MESSAGE_ADDRESS_TOKEN + ")");
                break;
            }

            // msg_box is read only on API 19 and later, so on older versions any message whose
            // sender is not the token counts as received.
            if (Build.VERSION.SDK_INT >= 19)
            {
                int messageBox = getCursorInteger(aMessageCursor, "msg_box");

                logit("wasMessageSent, Message Box: " + messageBox);

                if (messageBox == 2)
                {
                    returnValue = true;
                    traceit("<< wasMessageSent, YES (InBox)");
                    break;
                }
            }

            returnValue = false;
            traceit("<< wasMessageSent, NO");

        } while (false);

        return returnValue;
    }

    /**
     * Reads the address rows of the message. The first row is taken as the sender and produces the
     * direction and From headers. Each later usable row produces a To header. Example: rows
     * [token, 555, 777] give direction "sent", an empty From, and To 555 and To 777.
     */
    private StringBuilder addMessageAddress(    Context aContext, 
                                                Cursor aMessageCursor, 
                                                String aMessageId,
                                                StringBuilder aMimeHeader)
    {
        StringBuilder returnValue = aMimeHeader;

        do
        {
            String selection = "msg_id=?";
            String[] selectionArgs = new String[] { aMessageId };
            // Uri.encode escapes the id before MessageFormat puts it into the path, and the id is
            // also bound as the msg_id selection argument.
            String uri = MessageFormat.format("content://mms/{0}/addr", Uri.encode(aMessageId));
            Uri addressUri = Uri.parse(uri);
            Cursor mmsCursor = aContext.getContentResolver().query(addressUri, null, selection, selectionArgs, null);

            if (mmsCursor == null)
            {
                logit("addMessageAddressAddressNumber, " + "Could not resolve: " + uri);
                break;
            }

            if (!mmsCursor.moveToFirst())
            {
                logit("addMessageAddress, " + "No results for: " + uri);
                mmsCursor.close();
                break;
            }

            // The first row is used as the sender whatever its type column says. The type is only
            // logged.
            String fromNumber = getCursorString(mmsCursor, "address");
            long addressType = getCursorLong(mmsCursor, "type");

            logit("addMessageAddress, From Number: " + fromNumber + ", Type: " + addressType);

            // A null sender address writes no address headers at all, so the message has neither
            // From nor To.
            if (fromNumber == null)
            {
                logit("addMessageAddress, " + "Could not get from address using: " + uri);
                mmsCursor.close();
                break;
            }

            boolean messageWasSent = wasMessageSent(aMessageCursor, fromNumber);
            String messageDirection = messageWasSent ? "sent" : "received";

            returnValue = addMimeHeader("X-CMD-Message-Direction", messageDirection, returnValue);

            // For sent messages the From value is left blank and the sender address is not shown.
            if (messageWasSent)
                returnValue = addMimeHeader("From", "", returnValue);     // Blank as we sent
            else
                returnValue = addMimeHeader("From", fromNumber, returnValue);

            int numDestinationNumbers = 0;

            // Moving on from the first row means the sender is never repeated as a To header.
            while (mmsCursor.moveToNext())
            {
                String destinationNumber = getCursorString(mmsCursor, "address");
                addressType = getCursorLong(mmsCursor, "type");

                logit("addMessageAddress, Next Number: " + destinationNumber + ", Type: " + addressType);

                if (destinationNumber == null)
                {
                    logit("addMessageAddress, " + "Could not get destination address using: " + uri);
                    continue;
                }

                if (destinationNumber.equals(MESSAGE_ADDRESS_TOKEN))
                {
                    logit("addMessageAddress, " + "Skipping destination address " + destinationNumber);
                    continue;
                }

                ++numDestinationNumbers;

                // TODO, could have a "To", a "BCC" and a "CC"
                returnValue = addMimeHeader("To", destinationNumber, returnValue);
            }

            // It may be the case where we don't have any destination addresses
            if (numDestinationNumbers == 0)
            {
                logit("addMessageAddress, " + "No destination addresses, adding blank");
                returnValue = addMimeHeader("To", "", returnValue);
            }

            mmsCursor.close();

        } while (false);

        return returnValue;
    }

    /**
     * Accepts null and ignores close failures, so callers can call it in every case.
     */
    private void closeStream(InputStream aStream)
    {
        if (aStream != null)
        {
            try
            {
                aStream.close();
            }
            catch (Exception e)
            {
                // Best effort
            }
        }
    }

    /**
     * Writes "Name: value" followed by CRLF into the given builder and returns that builder for
     * chaining. Each CRLF, LF and CR becomes a space, so a value cannot start a new header line.
     * Example: "a\r\nb" becomes "a b", while "a\n\rb" becomes "a  b". aValue must not be null.
     */
    private StringBuilder addMimeHeader(String aName, String aValue, StringBuilder aStringBuilder)
    {
        String sanitizedValue = aValue.replace(MESSAGE_EOL, " ").replace("\n", " ").replace("\r", " ");

        aStringBuilder.append(aName).append(": ").append(sanitizedValue).append(MESSAGE_EOL);

        return aStringBuilder;
    }

    /**
     * Estimates the encoded size in a fixed order. First it uses the m_size column on API 19 and
     * later, multiplied by 1.4. Next it uses aDefaultEncodedSize unless that is -1. Last it calls
     * calculateMessageSize, multiplied by 1.4. Example: m_size "1000" gives 1400.
     */
    private long getMessageSize(Context aContext, Cursor aCursor, String aMessageId, long aDefaultEncodedSize)
    {
        traceit(">> getMessageSize, Message: " + aMessageId + ", Default Size: " + aDefaultEncodedSize);

        long returnValue = -1;
        String sizeStr = null;

        if (Build.VERSION.SDK_INT >= 19)
            sizeStr = getCursorString(aCursor, "m_size");

        if (sizeStr != null)
        {
            traceit("getMessageSize, Got Size From DB: " + sizeStr);

            try
            {
                long size = Long.parseLong(sizeStr);
                // The factor 1.4 allows for the base64 overhead of about four output bytes per
                // three input bytes, plus line breaks and headers.
                returnValue = (long)(size * 1.4);           // Assume a MIME encoding overhead
            }
            catch (Exception nfe)
            {
                errorit("getMessageSize, " + "Exception Parsing DB Size: " + sizeStr);
                // A parse failure resets to the -1 marker, so the fallbacks below still run.
                returnValue = -1;
            }
        }

        if (returnValue == -1)
        {
            if (aDefaultEncodedSize != -1)
            {
                logit("getMessageSize, Using Default Size: " + aDefaultEncodedSize);
                // The default is an average of values that were already scaled, so it is used as
                // it is, without the 1.4 factor again.
                returnValue = aDefaultEncodedSize;
            }
            else
            {
                logit("getMessageSize, " + "Calculating Message Size");

                long size = calculateMessageSize(aContext, aMessageId);
                returnValue = (long)(size * 1.4);           // Assume a MIME encoding overhead
            }
        }

        logit("<< getMessageSize, Encoded Size Estimate: " + returnValue);

        return returnValue;
    }

    /**
     * Adds kTextAttachmemtSize for each text/plain or SMIL part and the stat size of each other
     * part, opened through a file descriptor. Parts with no id or type, a null descriptor, a size
     * of -1 or an exception add nothing. Example: text, SMIL and a 50,000-byte image give 52,000.
     */
    private long calculateMessageSize(Context aContext, String aMessageId)
    {
        traceit(">> calculateMessageSize, Message: " + aMessageId);

        String selection = "mid=?";
        String[] selectionArgs = new String[] { aMessageId };
        Uri partURI = Uri.parse("content://mms/part");
        Cursor cursor = aContext.getContentResolver().query(partURI, null, selection, selectionArgs, null);
        long returnValue = 0;

        do
        {
            if (cursor == null)
            {
                traceit("<< calculateMessageSize, Query returned null");
                break;
            }

            // Abort if no parts
            if (!cursor.moveToFirst())
            {
                traceit("<< calculateMessageSize, No attachments");
                cursor.close();
                break;
            }

            int numAttachments = 0;

            do
            {
                String partId = getCursorString(cursor, "_id");
                String contentType = getCursorString(cursor, MESSAGE_DB_CONTENT_TYPE);
                if ((partId == null) || (contentType == null))
                {
                    warnit("calculateMessageSize, Could not get Part Id/Content Type for message: " + aMessageId);
                    continue;
                }

                // Text and SMIL are not measured here, so their cost is a flat estimate whatever
                // their real length.
                if (contentType.equals("text/plain"))
                {
                    returnValue += kTextAttachmemtSize;
                    continue;
                }

                // SMIL parts are estimated with a fixed size
                if (contentType.equals("application/smil"))
                {
                    returnValue += kTextAttachmemtSize;
                    continue;
                }

                ++numAttachments;
            
                try
                {
                    ParcelFileDescriptor pfd;
                    String uri = "content://mms/part/" + partId;
                    Uri tempUri = Uri.parse(uri);

                    pfd = aContext.getContentResolver().openFileDescriptor(tempUri, "r");
                    if (pfd == null)
                    {
                        warnit("calculateMessageSize, Unable to get file descriptor for part: " + partId + " (" + aMessageId + ")");
                        continue;
                    }

                    // getStatSize returns -1 when the provider cannot report a size, and that case
                    // is skipped instead of being subtracted from the total.
                    long size = pfd.getStatSize();
                    if (size == -1)
                    {
                        warnit("calculateMessageSize, Unable to get file size for part: " + partId + " (" + aMessageId + ")");
                        continue;
                    }

                    pfd.close();

                    returnValue += size;

                }
                catch (Exception e)
                {
                    errorit("calculateMessageSize, Exception: " + e + " (Message: " + aMessageId + ", Part: " + partId + ")");
                }
            } while (cursor.moveToNext());

            cursor.close();

            logit("<< calculateMessageSize, Attachments " + numAttachments + ", Total Size: " + returnValue);

        } while (false);

        return returnValue;
    }

    /**
     * Returns null when the column is absent (index -1) or the read throws. A null stored value
     * also comes back as null, so callers must check.
     */
    private String getCursorString(Cursor aCursor, String aColumnName)
    {
        String returnValue = null;

        try
        {
            int idx = aCursor.getColumnIndex(aColumnName);
            if (idx != -1)
                returnValue = aCursor.getString(idx);
        }
        catch (Exception e)
        {
            logit("*****getCursorString, Column: " + aColumnName + " - Exception: " + e);
            returnValue = null;
        }

        return returnValue;
    }

    /**
     * Returns -1 when the column is absent or the read fails. Callers cannot tell that apart from
     * a stored -1.
     */
    private long getCursorLong(Cursor aCursor, String aColumnName)
    {
        long returnValue = -1;

        try
        {
            int idx = aCursor.getColumnIndex(aColumnName);
            if (idx != -1)
                returnValue = aCursor.getLong(idx);
        }
        catch (Exception e)
        {
            logit("*****getCursorLong, Column: " + aColumnName + " - Exception: " + e);
            returnValue = -1;
        }

        return returnValue;
    }

    /**
     * Uses the same -1 convention as getCursorLong, but for int columns such as msg_box.
     */
    private int getCursorInteger(Cursor aCursor, String aColumnName)
    {
        int returnValue = -1;

        try
        {
            int idx = aCursor.getColumnIndex(aColumnName);
            if (idx != -1)
                returnValue = aCursor.getInt(idx);
        }
        catch (Exception e)
        {
            logit("*****getCursorInteger, Column: " + aColumnName + " - Exception: " + e);
            returnValue = -1;
        }

        return returnValue;
    }

    /**
     * Each wrapper sends text to the matching DLog level under this class's TAG.
     */
    private static void traceit(String aText)              { DLog.verbose(TAG, aText); }
    private static void logit(String aText)                { DLog.log(TAG, aText); }
    private static void warnit(String aText)               { DLog.warn(TAG, aText); }
    private static void errorit(String aText)              { DLog.error(TAG, aText); }
}
