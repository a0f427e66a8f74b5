package com.elbeno.copymydata.httpserver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import com.elbeno.copymydata.core.DLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class CMDGenerateBookmarks implements CMDGenerateAPI 
{
    //
    // Private Definitions
    //
    private class BookmarkItem implements CMDCachedItemBase
    {
        String mBookmarkId  = null;
        String mTitle       = null;
        String mFolder      = null;
        String mUrl         = null;
        byte[] mIcon        = null;
        
        @Override
        public String getItemId() { return mBookmarkId;  }
    }

    //
    // Public Definitions
    //
    public static final String ContentTypeMajor = "application";
    public static final String ContentTypeMinor = "json";
    
    //
    // Private Data Section
    //
    private static final String TAG = "CMDGenerateBookmarks";
    
    private int mColumnIndexIsBookmark  = -1;
    private int mColumnIndexTitle       = -1;
    private int mColumnIndexUrl         = -1;
    private int mColumnIndexItemId      = -1;
    private int mColumnIndexIcon        = -1;

    
    //
    // Public functions
    //
    public CMDGenerateBookmarks()
    {
        traceit (">> CMDGenerateBookmarks");

        traceit ("<< CMDGenerateBookmarks");
    }

    private Cursor initDatabase ( final ContentResolver aResolver )
    {
        traceit(">> initDatabase");

        final String  selection = null;
           
        // A null projection returns all columns; a missing column gives index -1 from
        // getColumnIndex.
        final Cursor cursor = aResolver.query(Browser.BOOKMARKS_URI, null, selection, null, null);
        if (cursor == null)
        {
            errorit("<< initDatabase, Bookmarks query returned null");
            return null;
        }
        traceit("initDatabase, Got Query Cursor");

        mColumnIndexIsBookmark      = cursor.getColumnIndex( Browser.BookmarkColumns.BOOKMARK );
        mColumnIndexTitle           = cursor.getColumnIndex((Browser.BookmarkColumns.TITLE));
        mColumnIndexUrl             = cursor.getColumnIndex((Browser.BookmarkColumns.URL));
        mColumnIndexIcon            = cursor.getColumnIndex((Browser.BookmarkColumns.FAVICON));
        mColumnIndexItemId          = cursor.getColumnIndex((Browser.BookmarkColumns._ID));

        traceit("<< initDatabase");

        return cursor;
    }

    /**
     * Rows whose BOOKMARK flag is not 1 (for example history entries) give null and are skipped.
     */
    private BookmarkItem getBookmarkItem ( final Cursor aCursor )
    {
        boolean isBookmark = false;
        isBookmark = CMDUtilsCursor.getIntField(aCursor, mColumnIndexIsBookmark) == 1;

        BookmarkItem bookmark   = new BookmarkItem ();
        if (! isBookmark)
            bookmark = null;
        else
        {
            bookmark.mBookmarkId  = CMDUtilsCursor.getStringField(aCursor, mColumnIndexItemId);
            bookmark.mTitle       = CMDUtilsCursor.getStringField(aCursor, mColumnIndexTitle);
            bookmark.mUrl         = CMDUtilsCursor.getStringField(aCursor, mColumnIndexUrl);
            bookmark.mIcon        = CMDUtilsCursor.getBlobField(aCursor, mColumnIndexIcon);
            // This scheme has no folders, so the folder is always the empty string.
            bookmark.mFolder      = "";   // no folder found inside this scheme
            traceit ("bookmark, Id: " + bookmark.mBookmarkId  + ", Title: " + bookmark.mTitle + ", Url: " + bookmark.mUrl);
        }

        return bookmark;
    }

    private BookmarkItem[] readBookmarks()
    {
      traceit (">> readBookmarks");
      BookmarkItem[] items = null;

      final ArrayList<BookmarkItem> itemsList = new ArrayList<BookmarkItem>();

      Cursor query = null;

      try       // in case of exceptions on this thread (SecurityException for wrong permissions, etc.)
      {
        final Context context = ApplicationSingleton.getContext ();

        // Just a check since the getContext isn't exact.
        //
        if ( context == null  )
        {
            errorit ("readBookmarks, No application context set" );
            return items;   // null, no entries read
        }

        final ContentResolver contentResolver = context.getContentResolver ();

        // Just a check since the Content Resolver may also be null.
        //
        if ( contentResolver == null  )
        {
            errorit ("readBookmarks, No content resolver available" );
            return items;   // null, no entries read
        }

        query = initDatabase(contentResolver);
        if (query == null)
        {
            errorit ("readBookmarks, Could not initialise the database");
        }
        else
        {
          // Now read the items counted by the Cursor
          //
          if (query.moveToFirst())
          {
            do
            {
                // Get the bookmark details for the field under the cursor.
                //
                final BookmarkItem thisItem = getBookmarkItem(query);
                if (thisItem != null)
                    itemsList.add(thisItem);

            } while (query.moveToNext());
          }
        }

      }
      catch (Exception ex)
      {
        warnit ("*******readBookmarks, Exception: " + ex);
      }

      if ( query != null )
      {
        query.close ();
        query = null;
      }

      // Turn the array list into an array. This can contain no items but not necessarily null.
      items = itemsList.toArray(new BookmarkItem [itemsList.size()] );

      traceit ("<< readBookmarks");

      return items;
    }

    /**
     * Reads bookmarks only when the cache has none for data type 7 and this account.
     */
    private CMDCachedItemBase[] cacheBookmarks( final String aAccountId )
    {
        traceit (">> cacheBookmarks");

        // Retrieve the Bookmarks and then cache them. This prevents rapid subsequent Generate -> Process -> Generate calls
        // each pulling in the same data again.
        final CMDCachedItemBase[] items = CMDDataCacheSingleton.getItems(7, aAccountId);
        // Cached items are returned as-is; an empty cached array has length 0, not null.
        if (items == null)
        {
            // Not found in the cache, so read them in and set the cache contents
            final BookmarkItem[] readItems = readBookmarks();
            if (readItems == null)
            {
                traceit("<< cacheBookmarks, No items read");
                return new BookmarkItem[0];
            }
            CMDDataCacheSingleton.setItems( 7, aAccountId, readItems );
            // A null result from readBookmarks is returned above as an empty array and is not cached.
            if (readItems != null)
            {
                traceit("<< cacheBookmarks, Num Items: " + readItems.length);
                return readItems;
            }
        }

        traceit("<< cacheBookmarks, Num Items: " + items.length);

        return items;
    }

    private byte[] buildBookmarkData ( BookmarkItem aItem )
    {
        String text;

        try
        {
          // Get the icon in base64 string form, or empty string if no icon found
          String icon = CMDUtilsImage.convertBlobToPngBase64String(aItem.mIcon);
          if (icon == null)
              icon = "";

          // Build a JSON string here from these details. Extract the bare essentials only.
          final JSONObject jsonBookmarks = new JSONObject();
          jsonBookmarks.put("itemID", aItem.getItemId());
          jsonBookmarks.put("itemTitle", aItem.mTitle);
          jsonBookmarks.put("itemFolder", aItem.mFolder);
          jsonBookmarks.put("itemUrl", aItem.mUrl);
          jsonBookmarks.put("itemIcon", icon);
          text = jsonBookmarks.toString();

          traceit ("getBookmarkData, Text: " + text);
        }
        catch ( Exception e )
        {
            warnit ("buildBookmarkData, Exception: " + e );
            return null;
        }

        // Send these details back as an array of bytes
        return text.getBytes();
    }

    // Override functions
    @Override
    public GenerateResult getAccounts ()
    {
        final DataItem specialAccountAll = new DataItem ();
        specialAccountAll.setItemId( "__all" );
        specialAccountAll.setDataType( 2 );

        final GenerateResult res = new GenerateResult(0, specialAccountAll);

        return res;
    }

    @Override
    public GenerateResult getItemSummaries ( final String aAccountId )
    {
        traceit (">> getItemSummaries");

        GenerateResult res;

        if ( ! aAccountId.equals( "__all" ) )
        {
            // This is a bit lame, only accept the special "__all" value at the moment.
            //
            traceit ("getItemSummaries, Bad Account ID: " + aAccountId );
            res = new GenerateResult (5101);
        }
        else
        {
            // Read in the bookmarks, then cache the resulting items and their Ids.
            //
            final CMDCachedItemBase[] items = cacheBookmarks(aAccountId);

            // Casting to BookmarkItem below assumes the cache for type 7 was filled only by
            // readBookmarks.
            final int numItems = items.length;
            final DataItem[] summaries = new DataItem[numItems];

            int index;
            for (index = 0; index < numItems; index++ )
            {
                final BookmarkItem thisItem = (BookmarkItem)items[index];

                final DataItem thisSummary = new DataItem();
                thisSummary.setDataType( 7 );
                thisSummary.setItemId ( thisItem.getItemId());
                thisSummary.setParentAccountId( aAccountId );
                summaries[index] = thisSummary;
            }

            res = new GenerateResult (0, summaries );

            traceit ("<< getItemSummaries, Num Items: " + summaries.length );
        }

        return res;
    }

    @Override
    public GenerateResult getFullItem ( final String aAccountId, final String aItemId )
    {
            traceit (">> getFullItem");
            GenerateResult res;

            if ( ! aAccountId.equals( "__all" ) )
            {
                traceit ("getFullItem, Bad Account ID: " + aAccountId );
                res = new GenerateResult (5101 );
            }
            else
            {
                // The item has been requested from the processing stage. getItemSummaries has been called for this
                // particular processing call so the items are usually in the cache.
                //
                cacheBookmarks(aAccountId);

                // Look up this one by Id, which is reasonably quick.
                //
                final BookmarkItem bookmarkitem = (BookmarkItem)CMDDataCacheSingleton.getItemById( 7, aAccountId, aItemId );
                if (bookmarkitem == null)
                {
                    traceit ("getFullItem, Cannot Find Item: " + aItemId );
                    res = new GenerateResult (5103);
                }
                else
                {
                    final DataItem  fullItem = new DataItem ();
                    fullItem.setDataType( 7 );
                    fullItem.setParentAccountId( aAccountId );
                    fullItem.setItemId(aItemId);

                    // Takes the Bookmark source item data (title, url, icon, etc) and turn it into a array of JSON-formatted bytes
                    final byte[] itemData = buildBookmarkData (bookmarkitem);

                    // Save these bytes inside the DataItem
                    fullItem.internalize (itemData);

                   res = new GenerateResult (0, fullItem );
                   final String contentType = ContentTypeMajor + "/" + ContentTypeMinor;
                   res.setContentType( contentType );

                   traceit ("<< getFullItem");
                }
            }

            return res;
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
