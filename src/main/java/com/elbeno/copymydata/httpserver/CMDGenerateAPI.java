/*
 * Defines the three generate calls that a data source implements, each answering with a
 * GenerateResult that pairs a status code with data items and, when set, a content type and
 * content file path.
 */
package com.elbeno.copymydata.httpserver;

//
// Interface CMDGenerateAPI
//
// Generate functions called by the Generate Output stage of the network HTTP server.
//
public interface CMDGenerateAPI 
{
    public class GenerateResult
    {
        /**
         * Implementations return 0 on success and other codes, such as 5101, on errors.
         */
        int      mCode;
        DataItem[] mItems;
        
        String mContentType;
        /**
         * Stays null unless setContentFile is called.
         */
        String mContentFile;
        
        GenerateResult ( final int aCode, final DataItem[] aItems )
        {
            mCode  = aCode;
            mItems = aItems;
        }

        GenerateResult ( final int aCode, final DataItem aOneItem )
        {
            mCode  = aCode;
            mItems = new DataItem[1];
            mItems[0] = aOneItem;
        }

        /**
         * Uses an empty array rather than null, so a code-only result still has a readable length.
         */
        GenerateResult ( final int aCode )
        {
            mCode  = aCode;
            mItems = new DataItem[0];
        }
        
        void   setContentType ( final String aContentType ) { mContentType = aContentType; }
        String getContentType ()   { return mContentType; }
        
        void   setContentFile ( final String aContentFile ) { mContentFile = aContentFile; }
        String getContentFile ()   { return mContentFile; }
    }

    public GenerateResult getAccounts ();
    public GenerateResult getItemSummaries ( final String aAccountId );
    public GenerateResult getFullItem ( final String aAccountId, final String aItemId );
}
