package app.transfer;

import java.util.HashMap;
import java.util.Map;

//
// Class ItemCache
//
// This is a really basic 1-level cache of data items. It doesn't need to be more advanced that this, it holds
// the items for the current query, then it is reused for the next query, and so on until the data client halts.
//
public class ItemCache 
{
    /**
     * 10000 is the "nothing cached" data type that load restores, so no real type should
     * ever use it.
     */
    static private int mDataType = 10000;
    static private String mAccountId;
    static HasItemId[] mItems;
    static private Map<String,HasItemId> mItemsById;
    
    
    public static void load()
    {
        mDataType = 10000;
        mAccountId = null;
        mItems = null;
        mItemsById = null;
    }
    
    public static HasItemId[] getItems(int aDataType, final String aAccountId)
    {
        // mAccountId is null after load, so calling this before any putItems throws
        // NullPointerException unless the data type differs first.
        if ((aDataType != mDataType) || (! mAccountId.equals(aAccountId)))
        {
            // Either not caching this data type or not for this account Id, so nothing in cache.
            return null;
        }
        // This is the right data type, the items may be set to null if nothing was found for this query.
        return mItems;
    }
    
    /**
     * A duplicate item id keeps only the last item with that id, because putItems overwrites
     * earlier map entries.
     */
    public static HasItemId getItem(int aDataType, final String aAccountId, final String aItemId)
    {
        if ((aDataType != mDataType) || (! mAccountId.equals(aAccountId)) || (mItemsById == null))
        {
            // Either not caching this data type or not for this account Id, so nothing in cache.
            return null;
        }
        // This is the right data type, try and find the item id in the Hash Map.
        return mItemsById.get(aItemId);  // This can be null.
    }
    
    /**
     * Replaces the whole cache, so a query for one data type or account evicts whatever was cached
     * for any other.
     */
    public static void putItems(int aDataType, final String aAccountId, final HasItemId[] aItems)
    {
        // First clear the existing cache for any previous query.
        //
        load();       // This also clears mItemsById.
        
        mDataType = aDataType;
        mAccountId = aAccountId;
        mItems = aItems;            // This can still be null (legitimate value).
        
        if (aItems != null)
        {
            // Create a Hash Map so that requests to find individual items by ID are fast.
            //
            mItemsById = new HashMap<String,HasItemId>();
            
            int index;
            for (index = 0; index < aItems.length; index++)
            {
                HasItemId thisItem = aItems[index];
                // Null slots are skipped, so a sparse array still works; a null id from getItemId
                // is stored under the null key, which HashMap allows.
                if (thisItem != null)
                {
                    final String thisId = thisItem.getItemId();
                    mItemsById.put(thisId,thisItem);
                }
            }
        }
    }
}
