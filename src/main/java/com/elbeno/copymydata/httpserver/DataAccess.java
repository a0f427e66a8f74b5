/*
 * Routes data requests by numeric item type. A generator from CMDGenerateFactory takes any type it
 * supports. Otherwise type 6 goes to MessagesAccess, types 3 to 5 get media file summaries where
 * summaries are asked for, and everything else fails with result code 1. Answers are wrapped in
 * the nested Result subclasses, which carry a code and DataItem arrays. getAccounts clears
 * CMDDataCacheSingleton before each lookup. Deletion always fails, and no item types are
 * advertised.
 */
package com.elbeno.copymydata.httpserver;

import android.util.Log;

import com.elbeno.copymydata.core.DLog;

public class DataAccess
{
    private static final String     TAG = "DataAccess";
    public static final String      SPECIAL_ACCOUNT_ID_ALL = "__all";
    /**
     * Built with a reference back to this DataAccess, so it exists for as long as this object
     * does.
     */
    MessagesAccess                  mMessageAccess = new MessagesAccess(this);

    public DataAccess()
    {
        logit(">> DataAccess");
        logit("<< DataAccess");
    }

    /**
     * Always returns an empty array.
     */
    DataItemTypeId[] getSupportedItemTypes()
    {
        DataItemTypeId[] itemTypes = {};

        return itemTypes;
    }

    Result deleteItem(
                DataItemTypeId aItemType,
                String         aAccountId,
                String         aId )
    {
        Result          result;

        // Deletion is not supported; always reports failure
        result = new Result(1);

        return(result);
    }

    /**
     * The generator is checked first, so a generator registered for type 6 or for types 3 to 5
     * takes priority over the branches below.
     */
    GetItemSummariesResult getItemSummaries(
                    int             aItemType,
                    String          aAccountId,
                    ProgressHandler aProgressHandler )
    {
        GetItemSummariesResult      result;

        logit("getItemSummaries");

        CMDGenerateAPI              generator;
        CMDGenerateAPI.GenerateResult  generatedResult;

        generator = CMDGenerateFactory.getGenerator(aItemType);

        if (generator != null)
        {
            generatedResult = generator.getItemSummaries(aAccountId);
            // The generator's code and items are passed through unchanged.
            result = new GetItemSummariesResult(generatedResult.mCode, generatedResult.mItems);
        }
        else if ( aItemType == 6)
        {
            result = mMessageAccess.getItemSummaries(aItemType, aAccountId, aProgressHandler);
        }
        else
        {
            // Media data sets: 3 image, 4 audio, 5 video
            if ( (aItemType == 3) ||
                            (aItemType == 4) ||
                            (aItemType == 5)
                )
            {
                // Media summaries always report code 0, whatever the array holds.
                result = getMediaFileSummaries(aItemType);
            }
            else
            {
                result = new GetItemSummariesResult(1, new DataItem[0]);
            }
        }

        return(result);
    }

    /**
     * The cache is cleared on every call, even for unsupported types, before dispatch. Unlike
     * getItemSummaries there is no media branch, so types 3 to 5 fail unless a generator handles
     * them.
     */
    GetAccountsResult getAccounts(
                    int             aAccountItemType,
                    ProgressHandler aProgressHandler )
    {
        GetAccountsResult           result;
        CMDGenerateAPI.GenerateResult  generatedResult;
        CMDGenerateAPI                 generator;

        CMDDataCacheSingleton.clearCache();

        generator = CMDGenerateFactory.getGenerator(aAccountItemType);

        if (generator != null)
        {
            generatedResult = generator.getAccounts();
            // Generator results never carry a default item id.
            result = new GetAccountsResult(generatedResult.mCode, generatedResult.mItems, null);
        }
        else if (aAccountItemType == 6)
        {
            result = mMessageAccess.getAccounts(aAccountItemType, aProgressHandler);
        }
        else
        {
            Log.w(TAG, "getAccounts, Unexpected Account Item Type: " + aAccountItemType);
            result = new GetAccountsResult(1, null, null);
        }
        return(result);
    }

    /**
     * Only a request for exactly one item is served; an empty array or several summaries give code
     * 1 with null items, and a null array throws. The data type and ids are taken from that single
     * summary.
     */
    GetItemsResult getItems(
                    DataItem[]      aSummariesOfItemsToGet,
                    ProgressHandler aProgressHandler )
    {
        GetItemsResult              result;
        DataItem                    thisSummary;
        int                         dataType;

        logit("getItems");

        if (aSummariesOfItemsToGet.length != 1)
        {
            result = new GetItemsResult(1, null);
        }
        else
        {
            thisSummary = aSummariesOfItemsToGet[0];
            dataType    = thisSummary.getDataType();

            {
                CMDGenerateAPI              generator;

                generator = CMDGenerateFactory.getGenerator(dataType);

                if (generator != null)
                {
                    String                      accountId;
                    String                      itemId;

                    accountId = thisSummary.getParentAccountId();
                    itemId = thisSummary.getItemId();

                    CMDGenerateAPI.GenerateResult  generatedResult;

                    generatedResult = generator.getFullItem(accountId, itemId);
                    // This constructor also copies the generator's content type and file when they
                    // are present.
                    result = new GetItemsResult(generatedResult);
                }
                else if (dataType == 6)
                {
                    // The whole array, which holds one element here, is passed on.
                    result = mMessageAccess.getItems(aSummariesOfItemsToGet, aProgressHandler);
                }
                else
                {
                    result = new GetItemsResult(1, null);
                }
            }
        }

        return result;
    }

   /*************************************************************************************************
    * private
    *************************************************************************************************/

    /**
     * Build a set of DataItem summaries for the media files of a particular data set.
     *
     * @param aItemSet The media data set to be reviewed.
     *
     * @return The DataItem objects.
     */
    private GetItemSummariesResult getMediaFileSummaries(
                    int     aItemSet)
    {
        DataItem[]                  summariesArray;
        CMDGenerateMediaFiles       mediaFiles;

        traceit(">> DataItem.getMediaFileSummaries");

        // A new CMDGenerateMediaFiles is made on each call; nothing is cached between calls.
        mediaFiles = new CMDGenerateMediaFiles();

        summariesArray = mediaFiles.getMediaFileSummaries(aItemSet);

        traceit("DataItem.getMediaFileSummaries");
        return (new GetItemSummariesResult(0, summariesArray));
    }

    private static void traceit(String aText) {DLog.verbose(TAG, aText);}
    private static void logit(String aText) {DLog.log(TAG, aText);}
    private static void warnit(String aText) {DLog.warn(TAG, aText);}
    private static void errorit(String aText) {DLog.error(TAG, aText);}


    /**
     * Result for getItems that also carries a content type and content file. Both default to ""
     * and never start as null; the setters can replace them later. It is an inner class, so each
     * instance belongs to a DataAccess.
     */
    public class GetItemsResult extends Result
    {
        private DataItem[]       mReturnedItems;
        private String           mContentType    = "";
        private String           mContentFile    = "";

        GetItemsResult(
                        int         aResultCode,
                        DataItem[]  aReturnedItems)
        {
            super(aResultCode);

            mReturnedItems = aReturnedItems;
        }

        GetItemsResult(
                        CMDGenerateAPI.GenerateResult aGeneratedResult)
        {
            super(aGeneratedResult.mCode);

            mReturnedItems = aGeneratedResult.mItems;

            String contentType = aGeneratedResult.getContentType();
            String contentFile = aGeneratedResult.getContentFile();

            // Null values from the generator leave the "" defaults in place.
            if (contentType != null)
            {
                mContentType = contentType;
            }

            if (contentFile != null)
            {
                mContentFile = contentFile;
            }
        }

        DataItem[] returnedItems() { return mReturnedItems; }

        String resultContentType() { return(mContentType); }
        String resultContentFile() { return(mContentFile); }

        void setResulContentType(String aContentType) { mContentType = aContentType; }
        void setResulContentFile(String aContentFile) { mContentFile = aContentFile; }
    } // GetItemsResult


    /**
     * Two flags that both default to false; the no-argument constructor leaves them that way.
     */
    public class CreateItemOptions
    {
        boolean mFileMustExist   = false;
        boolean mAppendOnly      = false;

        CreateItemOptions(
                        boolean     aFileMustExist,
                        boolean     aAppendOnly)
        {
            mFileMustExist   = aFileMustExist;
            mAppendOnly      = aAppendOnly;
        }

        CreateItemOptions()
        {
        }
    } // CreateItemOptions

    /**
     * Wraps the code and summary array returned by getItemSummaries; the array may be empty.
     */
    class GetItemSummariesResult extends Result
    {
        private DataItem[]       mReturnedItemSummaries;

        GetItemSummariesResult(
                        int         aResultCode,
                        DataItem[]  aReturnedItemSummaries )
        {
            super(aResultCode);

            mReturnedItemSummaries = aReturnedItemSummaries;
        }

        DataItem[] returnedItemSummaries() { return mReturnedItemSummaries; }
    } // GetItemSummariesResult


    /**
     * Wraps the account list and an optional default item id, which is null on every path in this
     * class; the account array is null on failure.
     */
    class GetAccountsResult extends Result
    {
        private DataItem[] mReturnedAccounts;
        private String     mDefaultItemId;

        GetAccountsResult(
                        int         aResultCode,
                        DataItem[]  aReturnedAccounts,
                        String      aDefaultItemId )
        {
            super(aResultCode);

            mReturnedAccounts = aReturnedAccounts;
            mDefaultItemId    = aDefaultItemId;
        }

        DataItem[] returnedAccounts() { return mReturnedAccounts; }
        String     defaultItemId()    { return mDefaultItemId; }
    } // GetAccountsResult
}
