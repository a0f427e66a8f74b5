/*
 * Parses a GET request path and its query parameters into a request description that the GET
 * handler reads through the getters. The constructor splits the path and chooses between the
 * account form and the files form. A builder then looks up the data-set name in one of two maps
 * and fills the account and item fields. Only a known data-set name marks the item valid.
 * Afterwards, the constructor applies the byte-range options.
 */
package app.transfer;

import app.logging.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UrlRequestItem
{
    // ---------- Private Constants
	// -----------------------------------------------------

    private static final 	String TAG = "CMDUrlRequestItem";
    
	/**
	 * Data-set names used in the account form, matched exactly and case-sensitively.
	 */
	private static final Map<String, Integer> mDataSetIdByName = new HashMap<String, Integer>() {{
	    put("messages",     	6);
	    put("contacts",    		0);
	    put("calendar",  		1);
	    put("bookmarks",		7);
	    put("applications",		8);
	    put("settings",			9);
	    put("music",			10);
	    put("video",			15);
	    put("cloud",			17);
	    put("ebooks",			16);
	    put("calllog",			19);
	}};
	/**
	 * Names used only under "files". The same name can map to a different id here: "music" gives
	 * 10 in the account form but 4 under files.
	 */
	private static final Map<String, Integer> mDataSetIdByFile = new HashMap<String, Integer>() {{
	    put("music",			4);
	    put("video",			5);
	    put("photo",			3);
	}};

	
    // ---------- Private Variables
	// -----------------------------------------------------

    private boolean 	mIsValid = false;

    /**
     * True only for a files-form path that names an item. The handler then streams a file instead
     * of querying data access.
     */
    private boolean		mIsFileRequest = false;
    
    private String		mMode;
    private String		mVersion;
    
    private String 		mDataSet;

    private int 		mDataSetId;
    
    private String 		mAccountId;
    
    private String 		mItemId;
    
    /**
     * A value of -1 asks for the whole item. Both fields keep -1 when the path has an unknown
     * format.
     */
    private long 		mDataStartOffset = -1;
    private int			mDataLengthWanted = -1;

    UrlRequestItem(String aUrlPath, Map<String, String> aParams)
    {
		// Split into parts
		
    	logit("CMDUrlRequestItem, UrlPath: " + aUrlPath);
    	
	    if (aUrlPath != null) {
	    	
	        // A limit of 6 keeps everything after the fifth separator in one element.
	        // "/m/v/files/music/a/b.mp3" gives parts[5] = "a/b.mp3".
	        String[] parts = aUrlPath.split(File.separator, 6);
	        
	        // Leading "/" yields an empty parts[0], so "/m/v/contacts" has only 4 parts and stays
	        // invalid.
	        if (parts.length < 5) {
	        	logit("CMDUrlRequestItem, Not enough fields: " + parts.length);
	        } else {
	
		        if (parts[3].equals("files")) {
		        	
		        	buildMediaRequestItem(aUrlPath);
		        	
		        } else if (parts[4].equals("accounts")){
		
		        	buildAccountRequestItem(aUrlPath);
		        	
		        } else {
		        	// Returning here also skips reading the start and length options.
		        	warnit("CMDUrlRequestItem, Unknown request format");
		        	return;
		        }
		        
				// Get any special options
	
				long startOffset = ParamUtils.getLongParam(aParams, "start");
				int lengthWanted = (int)ParamUtils.getLongParam(aParams, "length");
				
				mDataStartOffset = startOffset;
				mDataLengthWanted = lengthWanted;
				
				// A start with no length reads a 16384-byte segment.
				if (mDataStartOffset >= 0 && mDataLengthWanted == -1) {
					mDataLengthWanted = 16384;
				}
				
				// Mode and version are kept only for a recognised data set.
				if (mIsValid) {
					mMode = parts[1];
					mVersion = parts[2];
				}
				logit("CMDUrlRequestItem, Start: " + mDataStartOffset + ", Length:    " + mDataLengthWanted);
	        }
	    }
    }

    private void buildAccountRequestItem(String aUrlPath) {
    	
    	// Account request is of the form
    	// /mode/version/data-set/accounts/account-id/item-id
    	
        String[] parts = aUrlPath.split(File.separator);
        // Split without a limit drops trailing empty strings. "/m/v/contacts/accounts/a1/i9" gives
        // n = 7, so account "a1" and item "i9"; any further segments are ignored.
        int n = parts.length;
    	
		String d = parts[3];
	    logit("buildAccountRequestItem, D: " + d + ", N: " + n);

        Integer id = mDataSetIdByName.get(d);
		if (id == null) {
	    	logit("buildAccountRequestItem, Unknown DataSet: " + d);
			return;
		}
		
		mIsValid = true;
		mDataSet = d;
		mDataSetId = id;
		mAccountId = null;
		mItemId = null;

		// A path ending at "accounts" leaves both ids null, and the handler then lists accounts.
		if (n > 5) {
			mAccountId = parts[5];
			if (mAccountId.length() == 0) {
				mAccountId = null;
			}
		}
			
		if (n > 6) {
			mItemId = parts[6];
			if (mItemId.length() == 0) {
				mItemId = null;
			}
		}
    }
    
    private void buildMediaRequestItem(String aUrlPath) {
    	
    	// File requests are of the form
    	// /mode/version/files/data-set/item-id
    	
        String[] parts = aUrlPath.split(File.separator, 6);
        int n = parts.length;
    	
		String d = parts[4];
	    logit("buildMediaRequestItem, D: " + d + ", N: " + n);

        Integer id = mDataSetIdByFile.get(d);
		if (id == null) {
	    	logit("buildMediaRequestItem, Unknown DataSet: " + d);
			return;
		}
		
		mIsValid = true;
		mDataSet = d;
		mDataSetId = id;
		// Files-form requests carry this fixed account id, so a path with no item becomes a
		// summaries query over it.
		mAccountId = "__all";
		mItemId = null;

		if (n > 5) {
			mItemId = parts[5];
			if (mItemId.length() == 0) {
				mItemId = null;
			}
		}
		
		// "/m/v/files/music/" leaves an empty item, so the request stays valid but is not a file
		// request.
		mIsFileRequest = (mItemId == null) ? false : true;
    }
    
    public boolean isValid() {
    	return mIsValid;
    }

    public boolean isFileRequest() {
    	return mIsFileRequest;
    }
    
    public String getMode() {
    	return mMode;
    }
    
    public String getVersion() {
    	return mVersion;
    }
    
    public String getDataSet() {
    	return mDataSet;
    }

    public int getDataSetId() {
    	return mDataSetId;
    }

    public String getAccountId() {
    	return mAccountId;
    }

    public String getItemId() {
    	return mItemId;
    }
    
    public long getDataStartOffset() {
    	return mDataStartOffset;
    }
    
    public int getDataLengthWanted() {
    	return mDataLengthWanted;
    }
    
	// ---------------------------------------------------------------------
	// Logging
	// ---------------------------------------------------------------------

	private static void traceit(String aText) {
		Logger.trace("CMDUrlRequestItem", aText);
	}

	private static void logit(String aText) {
		Logger.log("CMDUrlRequestItem", aText);
	}
	
	private static void warnit(String aText) {
		Logger.warn("CMDUrlRequestItem", aText);
	}
	
	private static void errorit(String aText) {
		Logger.error("CMDUrlRequestItem", aText);
	}

}
