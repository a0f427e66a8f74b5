package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Base64OutputStream;

import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MmsMessageProvider {

    private static String logTag = "MessagesAccessMms";

    private String boundary = null, boundaryLine = null, closingBoundary = null;
    private PrintStream mimeStream = null;
    private String mimeFilePath = null;
    private DataAccess provider;

    MmsMessageProvider( DataAccess provider )
    {
        this.provider = provider;

        // A random UUID with its dashes removed gives a 32-character hex boundary. It is fixed for
        // the life of this instance, so every message built here uses the same delimiter.
        boundary = UUID.randomUUID().toString().replaceAll( "-", "" );
        // Each delimiter starts with CRLF, so "--boundary" always begins on its own line, even
        // right after body text that has no trailing line break.
        boundaryLine = "\r\n" + "--" + boundary + "\r\n";
        closingBoundary = "\r\n" + "--" + boundary + "--\r\n";
    }

    private void appendMessageAddresses( Context context, Cursor cursor, String messageId , PrintStream stream ) 
    {
        String selectionAdd = "msg_id=?";
        String uriStr = MessageFormat.format("content://mms/{0}/addr", messageId );
        Uri addrUri = Uri.parse( uriStr );
        Cursor addressCursor = context.getContentResolver().query( addrUri , null, selectionAdd, new String[] { messageId }, null);
        if ( addressCursor == null )
        {
            new StringBuilder().append( "addMessageAddressAddressNumber, Could not resolve: " ).append( uriStr );
            return;
        }

        int destCount = 0;
        if ( addressCursor.moveToFirst() )
        {
            // The first address row is taken as the sender. The loop below treats the remaining
            // rows as recipients.
            String fromAddress = getCursorString( addressCursor, "address" );
            long type = getCursorLong( addressCursor, "type" );
            new StringBuilder().append("addMessageAddress, From Number: ").append( fromAddress ).append( ", Type: " ).append( type );
            if ( fromAddress == null )
            {
                new StringBuilder().append( "addMessageAddress, Could not get from address using: " ).append( uriStr );
                return;
            }
            
            if ( wasMessageSent( cursor, fromAddress ) )
            {
                writeHeader( "X-CMD-Message-Direction", "sent", stream );
                // For sent messages the From value is left empty rather than naming the device's
                // own number.
                writeHeader( "From", "", stream );
            }
            else
            {
                writeHeader( "X-CMD-Message-Direction", "received", stream );
                writeHeader( "From", fromAddress, stream );
            }
              
            // remaining rows are the destination addresses
            String nextNumber;
            while ( addressCursor.moveToNext() )
            {
                nextNumber = getCursorString( addressCursor, "address" ); 
                long type2 = getCursorLong( addressCursor, "type" );
                new StringBuilder().append( "addMessageAddress, Next Number: " ).append( nextNumber ).append( ", Type: " ).append( type2 );
                if ( nextNumber == null )
                {
                    new StringBuilder().append( "addMessageAddress, Could not get destination address using: " ).append( uriStr );
                }
                else if ( nextNumber.equals( "insert-address-token" ) )
                {
                    new StringBuilder().append( "addMessageAddress, Skipping destination address " ).append( nextNumber );
                }
                else
                {
                    destCount++;
                    writeHeader( "To", nextNumber, stream );
                }
            }
            
            // This ensures a To header is always present, even when every recipient row was
            // skipped or null.
            if ( destCount == 0 )
                writeHeader( "To", "", stream );  // no destination address found
            
            addressCursor.close();
        }
        else
            new StringBuilder().append( "addMessageAddress, No results for: " ).append( uriStr );
    }

    private void appendTextBody( Context context, String messageId, PrintStream stream ) 
    {
        String rawText, partId, contentType, fullText;
        String selectionPart = "mid=?";
        Uri mmsPartUri = Uri.parse( "content://mms/part" );
        Cursor cursor = context.getContentResolver().query( mmsPartUri, null, selectionPart, new String[] { messageId }, null );
        if ( cursor == null )
            return;
        
        if ( !cursor.moveToFirst() )
        {
            cursor.close();
            return;
        }
        
        fullText = new StringBuilder().toString();
        do 
        {
            partId = getCursorString( cursor, "_id" );
            contentType = getCursorString( cursor, "ct" );
            new StringBuilder().append("Part ID:      ").append(partId);
            new StringBuilder().append("Content Type: ").append(contentType);

            if ( contentType != null && contentType.equals( "text/plain" ) )
            {
                rawText = readTextPart( cursor, context, partId );
                new StringBuilder().append("Body (text): ").append(rawText);
                fullText += rawText;
            }
      
        } while ( cursor.moveToNext() );
        
        // The Subject is the first 50 characters of all text parts joined together. It must be
        // written before the blank line below, which ends the top-level header block.
        writeHeader( "Subject", fullText.substring( 0, Math.min( 50, fullText.length() ) ), stream );
        // This blank line closes the message headers. Every header written by getMessageWithId
        // must come before this call.
        stream.append( "\r\n" );
        stream.append( boundaryLine );
        writeHeader("Content-Type", "text/plain; charset=\"utf-8\"", stream );
        stream.append( "\r\n" );

        // The text is written exactly as read, with no transfer encoding. The part is declared as
        // UTF-8, and the stream writes UTF-8.
        stream.append( fullText );
        
        cursor.close();  // release resources
    }

    private void writeHeader( String name, String value, PrintStream stream )
    {
        // A line break inside a value would end the header and begin a new line, so CR and LF are
        // each replaced with a space. CRLF is replaced first so that it becomes a single space,
        // not two.
        value = value.replace( "\r\n"," " ).replace( "\n", " " ).replace( "\r", " " );
        stream.append( name ).append( ": " ).append( value ).append( "\r\n" );
    }
    
    /**
     * The shared text stream is closed first and the file is reopened in append mode. This puts
     * the Base64 bytes after everything written so far.
     */
    private void appendEncodedPart( Context context, String partId )
    {
        Uri partUri = Uri.parse( "content://mms/part/" + partId );
        closeMimeStream();
        PrintStream msgStream = getMimeMessageStream( true );

        InputStream inputStream = null;
        try 
        {
            inputStream = context.getContentResolver().openInputStream( partUri );
            if ( inputStream != null )
            {
                // Base64.CRLF ends each encoded line with CRLF instead of a bare LF, which matches
                // the line endings used in the rest of the message.
                Base64OutputStream base64stream = new Base64OutputStream( msgStream, Base64.CRLF );
                
                int bytesRead;
                byte buffer[] = new byte[ 8192 ];
                while ((bytesRead = inputStream.read( buffer, 0, 8192 )) != -1 )
                    base64stream.write( buffer, 0, bytesRead);
                
                // Closing the Base64 stream flushes its final padded block and also closes
                // msgStream. That is why closeMimeStream below only has to clear the field, and
                // why callers must fetch a new stream afterwards.
                base64stream.close();
            }
            
        } 
        catch ( Exception ex )
        {
            Logger.w( logTag, "appendEncodedMessagePartWithId, Exception: " + ex );
        }
        
        // This runs on both the success and the exception path, so the part's input stream is
        // released either way.
        closeQuietly( inputStream );
        closeMimeStream();
    }

    private void appendMessageAttachments( Context context, String messageId ) 
    {
        Logger.d( logTag, ">> appendMessageAttachments" );
        String contentType, partId;
        String selectionPart = "mid=?";
        Uri mmsPartUri = Uri.parse( "content://mms/part" );
        Cursor cursor = context.getContentResolver().query( mmsPartUri, null, selectionPart, new String[] { messageId }, null);
        if ( cursor == null )
            return;
        
        int attachmentCount = 0;
        if ( !cursor.moveToFirst() )
        {
            cursor.close();
            return;
        }
        
        PrintStream stream = getMimeMessageStream( true );
        do 
        {
            partId = getCursorString( cursor, "_id" );
            contentType = getCursorString( cursor, "ct" );
            if ( partId == null || contentType == null )
                continue;
            
            new StringBuilder().append("Content Type:").append(contentType);
            // text/plain parts were already written by appendTextBody, so only the other parts are
            // added here as separate MIME parts.
            if ( !contentType.equals( "text/plain" ) )
            {
                attachmentCount++;
                stream.append( "\r\n" );
                stream.append( boundaryLine );
                
                writeHeader( "Content-Type", contentType, stream );
                
                // SMIL is written as raw text with no Content-Transfer-Encoding, unlike the binary
                // parts, which are Base64-encoded.
                if ( contentType.equals( "application/smil" ) )
                {
                    stream.append( "\r\n" );
                    String smil = readTextPart( cursor, context, partId );
                    new StringBuilder().append("SMIL: ").append(smil);
                    stream.append( smil );
                }
                else
                {
                    writeHeader( "Content-Transfer-Encoding", "BASE64", stream );
                                        
                    stream.append( "\r\n" );  // transition to binary

                    appendEncodedPart( context, partId );
                    // The stream held before appendEncodedPart was closed inside it. A fresh
                    // append-mode stream is needed for the next boundary.
                    stream = getMimeMessageStream( true );
                }
            }
      
        } while( cursor.moveToNext() );
        
        cursor.close();
        
        closeMimeStream();  // flush all output to stream
        new StringBuilder().append("<< appendMessageAttachments, Attachments: ").append(attachmentCount);
    }

    private long calculateMessageSize( Context context, String messageId )
    {
        Logger.d( logTag, ">> calculateMessageSize, Message: " + messageId );
        String contentType, partId;
        String selectionPart = "mid=?";
        Uri mmsPartUri = Uri.parse( "content://mms/part" );
        Cursor cursor = context.getContentResolver().query( mmsPartUri, null, selectionPart, new String[] { messageId }, null );
        if ( cursor == null )
        {
            Logger.d( logTag, "<< calculateMessageSize, Query returned null" );
            return 0;
        }

        int attachmentCount = 0;
        if ( !cursor.moveToFirst() )
        {
            Logger.d( logTag, "<< calculateMessageSize, No attachments" );
            cursor.close();
            return 0;
        }
        
        long totalSize = 0;
        do 
        {
            partId = getCursorString( cursor, "_id" );
            contentType = getCursorString( cursor, "ct" );
            if ( partId == null || contentType == null )
            {
                Logger.w( logTag, "calculateMessageSize, Could not get Part Id/Content Type for message: " + messageId );
                // Inside do-while, continue jumps to the moveToNext() condition, so the loop still
                // advances past the skipped row.
                continue;
            }
            
            // Text and SMIL parts each count as 1000 bytes and are not opened. For example, two
            // text parts plus a 30000-byte image total 32000 before the 1.4 factor.
            long fileSize = 1000;  // fixed size used for text and SMIL parts
            if ( !contentType.equals( "text/plain" ) && !contentType.equals( "application/smil" ) )
            {
                // this is a content item
                attachmentCount++;
                try
                {
                    Uri partUri = Uri.parse( "content://mms/part/" + partId );
                    ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor( partUri, "r" );
                    if ( fd == null )
                    {
                        Logger.w( logTag, "calculateMessageSize, Unable to get file descriptor for part: " + partId + " (" + messageId + ")" );
                        continue;
                    }

                    fileSize = fd.getStatSize();
                    // getStatSize returns -1 when the descriptor is not a regular file. Such a
                    // part adds nothing to the total.
                    if ( fileSize == -1 )
                    {
                        Logger.w( logTag, "calculateMessageSize, Unable to get file size for part: " + partId + " (" + messageId + ")" );
                        continue;
                    }
                    
                    fd.close();
                }
                catch ( Exception ex )
                {
                    Logger.e( logTag, "calculateMessageSize, Exception: " + ex + " (Message: " + messageId + ", Part: " + partId + ")" );
                    continue;
                }
            }
            
            totalSize += fileSize;
        
        } while( cursor.moveToNext() );
        
        cursor.close();

        new StringBuilder().append("<< calculateMessageSize, Attachments ").append(attachmentCount)
                .append(", Total Size: ").append(totalSize);

        return totalSize;
    }
    
    private void closeMimeStream()
    {
        if ( mimeStream == null )
            return;
        
        try { mimeStream.close(); } 
        catch (Exception ex) { Logger.e( logTag, "closeMimeStream, Exception: " + ex ); }
        
        mimeStream = null;
    }

    private void closeQuietly( InputStream inputStream )
    {
        if ( inputStream == null )
            return;
        
        try { inputStream.close(); } catch ( Exception ex ) { }
    }
    
    private void deleteMimeMessageFile() 
    {
        if ( mimeFilePath == null )
            return;
        
        try { new File( mimeFilePath ).delete(); } 
        catch (Exception ex) { Logger.e( logTag, "deleteMimeMessageFile, Exception: " + ex ); }
        
        mimeFilePath = null;
    }

    /**
     * These cursor helpers return -1 or null when the column is absent or cannot be read. A stored
     * value of -1 cannot be told apart from a missing one.
     */
    private int getCursorInteger( Cursor cursor, String columnName ) 
    {
        int result = -1;
        try
        {
            int dataIndex = cursor.getColumnIndex( columnName );
            if (dataIndex != -1) 
                result = cursor.getInt( dataIndex );
        }
        catch (Exception e) 
        {
            new StringBuilder().append( "*****getCursorInteger, Column: " ).append( columnName )
                    .append(" - Exception: " ).append( e );
        }

        return result;
    }
    
    private long getCursorLong( Cursor cursor, String columnName )
    {
        long result = -1;
        try
        {
            int dataIndex = cursor.getColumnIndex( columnName );
            if (dataIndex != -1) 
                result = cursor.getLong( dataIndex );
        }
        catch (Exception e) 
        {
            new StringBuilder().append( "*****getCursorLong, Column: " ).append( columnName )
                    .append(" - Exception: " ).append( e );
        }

        return result;
    }
    
    private String getCursorString( Cursor cursor, String columnName ) 
    {
        String result = null;
        try
        {
            int dataIndex = cursor.getColumnIndex( columnName );
            if (dataIndex != -1) 
                result = cursor.getString( dataIndex );
        }
        catch (Exception e) 
        {
            new StringBuilder().append( "*****getCursorString, Column: " ).append( columnName )
                    .append(" - Exception: " ).append( e );
        }

        return result;
    }
    
    private DataAccess.SummariesResult queryItemSummaries( int dataType, String accountId ) 
    {
        Logger.d(logTag, ">> getItemSummaries, Item Type: " + dataType + ", AccountId: " + accountId );
        if ( !new PermissionChecker().hasSmsAccess() )
            return provider.new SummariesResult( 0, new DataItem[] {} );
        
        // Only the "__MMS" account is served. Any other account gets status 1 with no items.
        boolean mmsRequested = accountId.equals( "__MMS" );
        if ( !mmsRequested )
        {
            // only the MMS account is handled here
            DataAccess.SummariesResult is = provider.new SummariesResult( 1, null );
            Logger.d( logTag, "<< getItemSummaries" );
            return is;
        }

        Context context = AppContextHolder.getContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse( "content://mms" );
        Cursor cursor = null;
        try
        {
            cursor = cr.query( uri, null, null, null, null );
        }
        catch ( Exception e )
        {
            Logger.e( logTag, "failed to get mms cursor - exception: " + e );
        }
        
        if ( cursor == null )
        {
            new StringBuilder().append( "getItemSummaries, Unable to get content resolver for: ").append( uri );
            DataAccess.SummariesResult is = provider.new SummariesResult( 0, new DataItem[] {} );
            Logger.d(logTag, "<< getItemSummaries" );
            return is;
        }
        
        // An empty result returns status 0 with an empty item array.
        if ( !cursor.moveToFirst() )
        {
            new StringBuilder().append( "getItemSummaries, No matching results for: " ).append( uri );
            DataAccess.SummariesResult is = provider.new SummariesResult( 0, new DataItem[] {} );
            Logger.d( logTag, "<< getItemSummaries" );
            return is;
        }
       
        List<DataItem> dataItemList = new ArrayList<DataItem>();

        long elapsedStart = SystemClock.elapsedRealtime();

        // we will calculate message size based on item sizes
        // after 15 seconds of running, we don't calculate anymore - just estimate the remaining sizes
        double runningTotal = 0;
        int itemCount = 0;
        long averageMessageSize = -1;
        boolean takingTooLong = false;
        do
        {
            try
            {
                // The clock is only checked on every 50th item, never on item 0, so the division
                // below never divides by zero.
                if ( !takingTooLong && itemCount > 0 && itemCount % 50 == 0 )
                {
                    // every 50th item, calculate if it's taking too long
                    if ( SystemClock.elapsedRealtime() - elapsedStart >= 15000 )
                    {
                        takingTooLong = true;
                        // takingTooLong never returns to false, so runningTotal stops growing and
                        // the average stays fixed for the rest of the loop.
                        averageMessageSize = (long)runningTotal / itemCount;
                        new StringBuilder().append( "getItemSummaries, Taking too long. Now using avergae size: " ).append( averageMessageSize );
                        new StringBuilder().append( "getItemSummaries, Total: " ).append( runningTotal ).append( ", Count: " ).append( itemCount );
                        takingTooLong = true;
                    }
                }
                
                String itemId = getCursorString( cursor, "_id" );
                DataItem item = createItemSummary( cursor, itemId );
                // A defaultSize of -1 means no average is known yet, so getMessageSize falls back
                // to reading the part sizes.
                long encodedSize = getMessageSize( context, cursor, itemId, averageMessageSize );
                item.setItemSize( Long.toString( encodedSize ) );
                dataItemList.add( item );
                
                if ( !takingTooLong )
                    runningTotal += encodedSize;

                itemCount++;
            }
            catch (Exception e) 
            {
                new StringBuilder().append( "*****getItemSummaries, Exception: " ).append( e );
            }
        } while ( cursor.moveToNext() );
        
        cursor.close();

        DataAccess.SummariesResult is = provider.new SummariesResult( 0, dataItemList.toArray( new DataItem[ dataItemList.size() ] ) );
        Logger.d( logTag, "<< getItemSummaries" );
        return is;
    }
    
    private DataItem createItemSummary( Cursor cursor, String messageId ) 
    {
        if ( cursor == null )
            return null;

        long time = getCursorLong( cursor, "date" );
        // A missing date column returns -1 here, and any negative value is clamped to 0.
        if ( time < 0 )
            time = 0;

        DataItem item = new DataItem();
        item.setAccountId( "__MMS" );
        item.setDataType( 6 );
        item.setItemId( messageId );
        item.setModifiedStamp( String.valueOf( time ) );  // in seconds
        return item;
    }

    private long getMessageSize( Context context, Cursor cursor, String messageId, long defaultSize )
    {
        Logger.d( logTag, ">> getMessageSize, Message: " + messageId + ", Default Size: " + defaultSize );

        long encodedSize = -1;   // need to allow for encoding increase from input to MIME message which includes Base64 encoded message
        String encodedSizeStr = getCursorString( cursor, "m_size" );
        if ( encodedSizeStr != null )
        {
            Logger.d( logTag, "getMessageSize, Got Size From DB: " + encodedSizeStr );

            try
            {
                // The 1.4 factor covers Base64 growth (4 output bytes per 3 input bytes, about
                // 1.33) plus CRLF line breaks and headers. For example, m_size 100000 gives an
                // estimate of 140000.
                encodedSize = (long)(1.4 * Long.parseLong( encodedSizeStr ));   // leave space for encoding inc.
            }
            catch ( Exception ex ) 
            { 
                encodedSize = -1L; 
                Logger.e( logTag, "getMessageSize, Exception Parsing DB Size: " + encodedSizeStr );
            }
        }
        
        if ( encodedSize == -1 )
        {
            if ( defaultSize != -1 )
            {
                // use what we were given
                new StringBuilder().append( "getMessageSize, Using Default Size: " ).append( defaultSize );
                encodedSize = defaultSize;
            }
            else
            {
                // we need to calculate the size
                long actualSize = calculateMessageSize( context, messageId );
                encodedSize = (long)(1.4 * actualSize);   // leave space for encoding inc.
            }
        }
        
        new StringBuilder().append("<< getMessageSize, Encoded Size Estimate: ").append(encodedSize);
        return encodedSize;
    }
    
    private String readTextPart( Cursor cursor, Context context, String partId )
    {
        // The part's inline "text" column is used when present. Otherwise the part data is read
        // from its own URI.
        String partText = getCursorString( cursor, "text" );
        if ( partText != null )
            return partText;
        
        Uri partUri = Uri.parse( "content://mms/part/" + partId );
        StringBuilder sb = new StringBuilder(); 
        
        InputStream inputStream = null;
        try 
        {
            inputStream = context.getContentResolver().openInputStream( partUri );
            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader( inputStream, StandardCharsets.UTF_8 );
                BufferedReader reader = new BufferedReader( inputStreamReader );
                String line;
                // readLine drops line terminators, so the lines of a multi-line part are joined
                // with no separator.
                while ( (line = reader.readLine()) != null) 
                    sb.append( line );
            }
        } 
        catch ( Exception ex ) {}
        
        closeQuietly( inputStream );
        return sb.toString();
    }

    private DataAccess.ItemResult getMessageWithId( String messageId )
    {
        Logger.d( logTag, ">> getMessageWithId, ID: " + messageId );
        Context context = AppContextHolder.getContext();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse( "content://mms" );
        String whereClause = "_id=?";
        Cursor cursor = contentResolver.query( uri, null, whereClause, new String[] { messageId }, null );
        if ( cursor == null )
        {
            new StringBuilder().append( "<< getMessageWithId, Unable to get content resolver for: " ).append( uri );
            return null;
        }

        // When no row matches the ID, null is returned, and getItemContents turns that into status
        // 204.
        if ( !cursor.moveToFirst() )
        {
            new StringBuilder().append( "<< getMessageWithId, No matching results for: " ).append( uri );
            return null;
        }

        DataAccess.ItemResult itemContents = null;
        try
        {
            DataItem summary = createItemSummary( cursor, messageId );
            if ( summary == null )
            {
                new StringBuilder().append( "<< getMessageWithId, Unable to get message data for ID: " ).append( messageId );
                return null;
            }
            
            DataAccess.ItemResult contents = provider.new ItemResult( 0, new DataItem[] { summary } );
            contents.setTitle( "text/plain" );

            long time = Long.parseLong( summary.getModifiedStamp() );
            // The date column is in seconds, while Date expects milliseconds. For example, 1000
            // becomes 1000000.
            time *= 1000;  // convert to millis for the date format
            Date dateTime = new Date( time );
            // Locale.US keeps the day and month names in English whatever the device locale is, as
            // a Date header requires.
            DateFormat dateFormat = new SimpleDateFormat( "E, d MMM yyyy HH:mm:ss Z", Locale.US );  // RFC 5322 
            String dateText = dateFormat.format( dateTime );
            long threadId = getCursorLong( cursor, "thread_id" );
            // append=false truncates the file, so the output from any previous message is
            // discarded.
            PrintStream stream = getMimeMessageStream( false );
            // Address headers are written first, and the other headers follow. All of them must
            // precede appendTextBody, which ends the header block.
            appendMessageAddresses( context, cursor, messageId, stream );

            writeHeader( "MIME-Version", "1.0", stream );
            writeHeader( "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"", stream );
            writeHeader( "X-CMD-Message-Type", "mms", stream );
            if ( threadId >= 0 )
                writeHeader( "X-CMD-Message-Thread", Long.toString( threadId ), stream );
            writeHeader( "Date", dateText, stream );
            
            appendTextBody( context, messageId, stream );
            // The text stream is closed here because appendMessageAttachments reopens the same
            // file in append mode. The new stream must begin after everything already written.
            closeMimeStream();  // need to flush text mime body before adding attachments

            appendMessageAttachments( context, messageId );  // attach all sub parts to prepare completion of message
            
            // After the attachments have closed the stream, the file is reopened in append mode
            // for the final delimiter.
            stream = getMimeMessageStream( true );  // add closing boundary to message
            stream.append( closingBoundary );

            // contents are only returned when the whole message was written
            itemContents = contents;
        }
        catch ( Exception e ) 
        {
            new StringBuilder().append( "getMessageWithId, Exception: " ).append( e );
        }
        
        // Closing flushes the buffered output, because the PrintStream is created without
        // autoflush.
        closeMimeStream();  // flush closing text, if needed
        
        // now we set the summary to the file name containing the
        // contents we are returning
        // the contents file is deleted when cleanup() is called
        if ( itemContents != null )
            itemContents.setSummary( mimeFilePath );

        cursor.close();
        Logger.d( logTag, "<< getMessageWithId" );
        return itemContents;
    }
    
    private PrintStream getMimeMessageStream( boolean append )
    {
        try
        {
            if ( mimeFilePath == null )
            {
                File file = AppContextHolder.getContext().getDir( "cmd", Context.MODE_PRIVATE );
                file.mkdirs();
                // Every message is built in this one fixed file. Only one message can be built at
                // a time per instance, and each new build overwrites the last.
                mimeFilePath = file.getAbsolutePath() + File.separator + "mmsbuilder.txt";
                Logger.d( logTag, "getMimeMessageStream, Will Build MMS In: " + mimeFilePath );
            }
            
            if ( mimeStream == null )
            {
                File file = new File( mimeFilePath );
                FileOutputStream current = new FileOutputStream( file, append );
                // autoflush is false, so the data only reaches the file when the stream is closed.
                mimeStream = new PrintStream( current, false, "UTF-8" );
            }
        }
        catch ( Exception ex )
        {
            Logger.e( logTag, "getMimeMessageStream, Exception: " + ex );
        }
            
        return mimeStream;
    }
    
    private boolean wasMessageSent( Cursor cursor, String fromAddress )
    {
        Logger.d( logTag, ">> wasMessageSent, From: " + fromAddress );
        // The placeholder token appearing as the first address marks the message as sent, before
        // msg_box is checked.
        if ( fromAddress.equals( "insert-address-token" ) )
        {
            Logger.d( logTag, "<< wasMessageSent, YES (insert-address-token)" );
            return true;
        }
        
        int messageBox = getCursorInteger( cursor, "msg_box" );
        new StringBuilder().append( "wasMessageSent, Message Box: " ).append( messageBox );
        // A msg_box value of 2 is the only value treated as sent. A missing column gives -1, which
        // counts as received.
        if ( messageBox == 2 )
        {
            Logger.d( logTag, "<< wasMessageSent, YES (InBox)" );
            return true;
        }
        
        Logger.d( logTag, "<< wasMessageSent, NO" );
        return false;
    }

    public void cleanup()
    {
        // This deletes the file whose path was returned as the contents summary. The caller must
        // finish reading it before calling this.
        deleteMimeMessageFile();    
    }
    
    DataAccess.SummariesResult getItemSummaries( int dataType, String accountId )
    {
        try
        {
            return queryItemSummaries( dataType, accountId );
        }
        catch ( UnsupportedOperationException e )
        {
            // the MMS content provider does not support the query
            return provider.new SummariesResult( 0, new DataItem[] {} );
        }
    }

    DataAccess.ItemResult getItemContents( DataItem[] items )
    {
        // we only support individually getting MMS contents (of a single item)
        if ( items == null || items.length != 1 )
            return provider.new ItemResult( 204, null );
        
        DataItem item = items[0];
        if ( !item.getAccountId().equals( "__MMS" ) )
            // only MMS content requests are supported
            return provider.new ItemResult( 1, null );

        DataAccess.ItemResult contents = null;
        String messageId = item.getItemId();

        contents = getMessageWithId( messageId );
        if ( contents == null )
        {
            // the requested MMS message could not be read
            new StringBuilder().append( "getItems, Unable to get message contents, ID: " ).append( messageId );
            // A message that could not be built is reported with status 204 and no contents.
            contents = provider.new ItemResult( 204, null );
        }
        
        return contents;
    }
}
