package com.elbeno.copymydata.httpserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.elbeno.copymydata.core.DLog;

import java.io.File;

import org.json.JSONObject;

/**
 * Serves one audio category, chosen by mMediaDataType, from the external MediaStore under the
 * single account "__all".
 */
public class CMDGenerateAudio implements CMDGenerateAPI 
{
    public static final String ContentTypeMajor       = "audio";
    public static final String ContentTypeDefaultMinor = "mp3";
    
    public static final String TrackTitleKey    = "title";
    public static final String ArtistKey        = "artist";
    public static final String AlbumKey         = "album";
    public static final String TrackDurationKey = "duration";
    public static final String TrackNumberKey   = "trackNum";
    public static final String TrackDisplayNameKey = "display";
    public static final String ComposerKey      = "composer";
    public static final String YearKey          = "year";


    //
    // Private Data Section
    //

    private static final String TAG = "CMDGenerateAudio";
    
    private int mColumnIndexItemId      = -1;
    private int mColumnIndexMediaPath   = -1;
    private int mColumnIndexArtist      = -1;
    private int mColumnIndexAlbum       = -1;
    private int mColumnIndexTitle       = -1;
    private int mColumnIndexComposer    = -1;
    private int mColumnIndexYear        = -1;
    private int mColumnIndexDuration    = -1;
    private int mColumnIndexTrackNum    = -1;
    private int mColumnIndexDisplay     = -1;
    private int mMediaDataType          = -1;
    
    //
    // Construction and Initialisation Functions
    //
    CMDGenerateAudio ( final int aAudioType )
    {
        mMediaDataType = aAudioType;  // The audio data type: music, podcasts, ringtones, etc.
    }
    
    //
    // public functions
    //
    @Override
    public GenerateResult getAccounts ()
    {
        logit (">> getAccounts");
        final DataItem specialAccountAll = new DataItem ();
        specialAccountAll.setItemId( "__all" );
        specialAccountAll.setDataType( 2 );

        final GenerateResult result = new CMDGenerateAPI.GenerateResult( 0, specialAccountAll );

        logit ("<< getAccounts");
        return result;
    }

    @Override
    public GenerateResult getItemSummaries ( final String aAccountId )
    {
        logit (">> getItemSummaries");
        GenerateResult result;
        
        // aAccountId must not be null, or this throws; only "__all" is accepted.
        if ( ! aAccountId.equals( "__all" ) )
        {
            logit ("getItemSummaries, Bad Account ID: " + aAccountId );
            result = new GenerateResult (5101);
        }
        else
        {
            // Read in the audio summaries and then cache the resulting DataItems and any supplied item Ids. This
            // prevents rapid subsequent Generate -> Process -> Generate calls to each pull in the same data again.
            //
            final AudioDataItem[] items = readAudioSummaries (mMediaDataType, aAccountId);
    
            // A null result is cached too, so a later getFullItem call still finds no cached items
            // and queries again.
            CMDDataCacheSingleton.setItems( mMediaDataType, aAccountId, items );
            
            // The readAudioSummaries returns null if the audio database could not be queried.
            if (items == null)
            {
                // 204 is returned when the audio query failed, which readAudioSummaries reports by
                // returning null.
                result = new GenerateResult (204);
            }
            else
            {
                result = new GenerateResult (0, items);
                logit ("<< getItemSummaries, Num Items: " + items.length );
            }
        }
        return result;
    }
    
    @Override
    public GenerateResult getFullItem ( final String aAccountId, final String aItemId )
    {
        logit (">> getFullItem");
        GenerateResult result;
        
        if ( ! aAccountId.equals( "__all" ) )
        {
            logit ("getFullItem, Bad Account ID: " + aAccountId );
            result = new GenerateResult (5101 );
        }
        else
        {
            // The item has been requested from the processing stage. A getItemSummaries call was made for this
            // particular processing call so the items are usually in the cache.
            //
            final CMDCachedItemBase[] items = CMDDataCacheSingleton.getItems(mMediaDataType, aAccountId);
    
            // getItems also returns null when the cache holds another type or account, so this
            // re-read replaces that cache.
            if (items == null)
            {
                // No cache items are available for this account, they maybe weren't read. Read them now.
                //
                final AudioDataItem[] theseItems = readAudioSummaries (mMediaDataType, aAccountId);
    
                CMDDataCacheSingleton.setItems( mMediaDataType, aAccountId, theseItems );
            }
            
            // Look up this one by Id, which is reasonably quick.
            //
            final AudioDataItem audioItem = (AudioDataItem)CMDDataCacheSingleton.getItemById(mMediaDataType, aAccountId, aItemId);
            if (audioItem == null)
            {
                logit ("getFullItem, Cannot Find Item: " + aItemId );
                result = new GenerateResult (5103); 
            }
            else
            {
                final DataItem  fullItem = new DataItem ();
                fullItem.setDataType( mMediaDataType );
                fullItem.setParentAccountId( aAccountId );
                fullItem.setItemId(aItemId);
    
                // Get the file URL and content type from this item.
                //
                final String   mediaContentFile = audioItem.mMediaContentPath;
                final String   mediaContentType = getContentType( mediaContentFile );
                
                result = new GenerateResult (0, fullItem );
                result.setContentFile( mediaContentFile );
                result.setContentType( mediaContentType );
                
                logit ("<< getFullItem");
            }
        }
        return result;
    }
    
    //
    // private functions
    //
    private class AudioMetaData
    {
        String    mArtist         = null;
        String    mAlbum          = null;
        String    mTrackTitle     = null;
        String    mTrackDuration  = null;
        String    mTrackNum       = null;
        String    mTrackDisplay   = null;
        String    mComposer       = null;
        String    mYear           = null;
        
        /**
         * Null fields are left out of the JSON because JSONObject.put removes the key for a null
         * value; "" is returned on failure.
         */
        public String toJson ()
        {
            final String data;
            
            try
            {  
                final JSONObject json   = new JSONObject ();
            
                json.put( ArtistKey,            mArtist        );
                json.put( AlbumKey,             mAlbum         );
                json.put( TrackTitleKey,        mTrackTitle    );
                json.put( TrackDurationKey,     mTrackDuration );
                json.put( TrackNumberKey,       mTrackNum      );
                json.put( TrackDisplayNameKey,  mTrackDisplay  );
                json.put( ComposerKey,          mComposer      );
                json.put( YearKey,              mYear          );
            
                data = json.toString ();
            }
            catch (Exception e)
            {
                warnit ("toJson, Exception: " + e );
                return "";
            }
            
            return data;
        }
    }
    
    //
    // Class AudioDataItem
    //
    private class AudioDataItem extends DataItem implements CMDCachedItemBase
    {
        public String mMediaContentPath;
        
        @Override
        public String getItemId()
        {
            return super.getItemId();
        }
    }


    //
    // Private functions
    // 
    private Cursor queryDatabase ( final ContentResolver aResolver, final int aMediaType )
    {
        String   selection;
        
        final String[] proj = {  
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                };
         
        // Default is the whole external audio database. If a subset of these entries is chosen
        // then the filtering is done in the query, not the uri. 
        selection = null;
        
        // Only types 10 to 14 narrow the query; any other type reads every external audio row.
        if (mMediaDataType == 10)     // Any uri, but as Music
            selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " == 1";
        if (mMediaDataType == 11)     // Any uri, but as Podcasts
            selection = MediaStore.Audio.AudioColumns.IS_PODCAST + " == 1";
        if (mMediaDataType == 13)     // Any uri, but as Ringtones  
            selection = MediaStore.Audio.AudioColumns.IS_RINGTONE + " == 1";
        if (mMediaDataType == 12)     // Any uri, but as Alarms
            selection = MediaStore.Audio.AudioColumns.IS_ALARM + " == 1";
        if (mMediaDataType == 14)     // Any uri, but as Notification
            selection = MediaStore.Audio.AudioColumns.IS_NOTIFICATION + " == 1";

        // query can return null, which makes the getColumnIndex calls below throw;
        // readAudioSummaries catches that and returns null.
        final Cursor cursor = aResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);
        
        // Column indexes are stored in fields that getAudioItem reads, so this must run before any
        // row is read.
        mColumnIndexItemId      = cursor.getColumnIndex( MediaStore.Audio.Media._ID ); 
        mColumnIndexArtist      = cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST );
        mColumnIndexAlbum       = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM );
        mColumnIndexTitle       = cursor.getColumnIndex( MediaStore.Audio.Media.TITLE );
        mColumnIndexTrackNum    = cursor.getColumnIndex( MediaStore.Audio.Media.TRACK );
        mColumnIndexMediaPath   = cursor.getColumnIndex( MediaStore.Audio.Media.DATA );
        mColumnIndexComposer    = cursor.getColumnIndex( MediaStore.Audio.Media.COMPOSER );
        mColumnIndexYear        = cursor.getColumnIndex( MediaStore.Audio.Media.YEAR );
        mColumnIndexDuration    = cursor.getColumnIndex( MediaStore.Audio.Media.DURATION ); 
        mColumnIndexDisplay     = cursor.getColumnIndex( MediaStore.Audio.Media.DISPLAY_NAME );
        
        return cursor;
    }
    
    /**
     * Returns null when the file on disk is gone, and the caller then drops that row.
     */
    private AudioDataItem getAudioItem ( final Cursor aCursor )
    {
        AudioDataItem item = new AudioDataItem ();
        
        final String   itemId     = CMDUtilsCursor.getStringField(aCursor, mColumnIndexItemId    );
        final String   mediaPath  = CMDUtilsCursor.getStringField(aCursor, mColumnIndexMediaPath );

        // Check that this file actually exists before reading any further. This is a safety thing, there is a 
        // slight risk of a file being deleted by a different app or via the USB connection while the list of files 
        // is being read.
        //
        final File     mediaFile      = new File( mediaPath );
        if ( ! mediaFile.exists () )
        {
            item = null;
        }
        else
        {
            final String   mediaSize = Long.toString ( mediaFile.length () );
            
            item.setItemId   ( itemId );
            item.setDataType ( mMediaDataType );
            item.setItemSize ( mediaSize );

            item.mMediaContentPath = mediaPath;

            final AudioMetaData   metaData = new AudioMetaData ();

            metaData.mArtist        = CMDUtilsCursor.getStringField(aCursor, mColumnIndexArtist   );
            metaData.mAlbum         = CMDUtilsCursor.getStringField(aCursor, mColumnIndexAlbum    );
            metaData.mTrackTitle    = CMDUtilsCursor.getStringField(aCursor, mColumnIndexTitle    );
            metaData.mTrackNum      = CMDUtilsCursor.getStringField(aCursor, mColumnIndexTrackNum );
            metaData.mComposer      = CMDUtilsCursor.getStringField(aCursor, mColumnIndexComposer );
            metaData.mYear          = CMDUtilsCursor.getStringField(aCursor, mColumnIndexYear     );
            metaData.mTrackDuration = CMDUtilsCursor.getStringField(aCursor, mColumnIndexDuration );
            metaData.mTrackDisplay  = CMDUtilsCursor.getStringField(aCursor, mColumnIndexDisplay  );

            // The duration is sent in seconds, not milliseconds
            try
            {
                // Example: 215500 ms / 1000 = "215" seconds, because integer division drops the
                // remainder. A missing or non-numeric value becomes "".
                final int duration = (Integer.parseInt( metaData.mTrackDuration ) ) / 1000;
                metaData.mTrackDuration = Integer.toString(duration);
            }
            catch ( Exception e )
            {
                metaData.mTrackDuration = "";
            }

            logit ("Audio Item, Id:       " + itemId   + ", Url: " + mediaPath );                
            logit ("Audio Item, Artist:   " + metaData.mArtist + ", Album: " + metaData.mAlbum + ", Title: " + metaData.mTrackTitle );
            logit ("Audio Item, Composer: " + metaData.mComposer + ", Year: " + metaData.mYear + ", Duration: " + metaData.mTrackDuration );

            item.setMetaData ( metaData.toJson() );
        }
        
        return item;
    }
    
    private AudioDataItem[] readAudioSummaries ( final int aMediaType, final String aAccountId )
    {
        logit (">> readAudioSummaries");
      
        Cursor query = null;
        int numExpectedItems = -1;
        int numActualItems   = 0;
        
        AudioDataItem[]  items = null;
        
        try       // in case of exceptions on this thread (SecurityException for wrong permissions, etc.)
        {
            final ContentResolver contentResolver = ApplicationSingleton.getContext ().getContentResolver ();
            
            query = queryDatabase( contentResolver, aMediaType );
            
            // Now read the items counted by the Cursor
            //
            numExpectedItems = query.getCount();
            // The array is sized for every row, then trimmed below when missing files were
            // skipped.
            items = new AudioDataItem [ numExpectedItems ];

            if ( query.moveToFirst() )
            {
                do
                {
                    // Get the audio details for the field under the cursor.
                    //
                    final AudioDataItem thisItem = getAudioItem ( query );
                    if ( thisItem != null )
                    {
                        // Some attributes are the same for all items, so add that here.
                        thisItem.setDataType( aMediaType );
                        thisItem.setParentAccountId( aAccountId );
                       
                        items[numActualItems] = thisItem;
                        numActualItems++;
                    }
                    
                } while (query.moveToNext());
            }
        } 
        catch (Exception ex)
        {
            warnit ("*******readAudioSummaries, Exception: " + ex);
            // After an exception, items may still be null, or may hold partly filled entries that
            // are then trimmed.
            if ( query != null)
            {
                query.close();
                query = null;
            }
        }

        if ( query != null )
            query.close ();
        
        // Check if the items array needs to be squeezed because items were missed. Do a copy.
        if ( numActualItems < numExpectedItems )
        {
            final AudioDataItem[] readItems = new AudioDataItem[numActualItems];
            System.arraycopy( items, 0, readItems, 0, numActualItems );
            items = readItems;
        }
        
        logit ("<< readAudioSummaries");
        
        return items;
    }


    //
    // private functions
    //
    private String getContentType ( final String aMediaPath )
    {
        return CMDUtilsHttp.getContentType ( aMediaPath, ContentTypeMajor, ContentTypeDefaultMinor );
    }

    //
    // Log helper functions
    //
    private static void traceit ( final String aText )
    {
        DLog.verbose (TAG, aText);
    }

    private static void logit ( final String aText )
    {
        DLog.log (TAG, aText);
    }

    private static void warnit ( final String aText )
    {
        DLog.warn (TAG, aText);
    }
    
    private static void errorit ( final String aText )
    {
        DLog.error (TAG, aText);
    }
}
