/*
 * Holds the description of one transferable data item as a set of string fields plus an integer
 * type code, together with an optional raw byte payload. Other classes in the package fill it in
 * through the package-private setters and read it back through the getters. toJson turns the
 * string fields into a JSONObject under the public key constants. The raw payload is handled
 * separately through internalize and externalize and is never part of the JSON.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

import org.json.JSONObject;

public class DataItem {
	private static final String TAG = "DataItem";

	private String mModifiedStamp = "";	
	private String mGlobalItemId = "";
	private String mItemId = "";
	private String mParentAccountId = "";
	private String mReadableSummary = "";	
	private String mItemSize = "";
	private String mRelativePath = "";
	private String mMetaData = "";
	/**
	 * Starts at EUnknown (10000) until setDataType is called; it is meant to hold a DataItemTypeId
	 * code, but any int is accepted.
	 */
	private int mDataType = DataItemTypeId.EUnknown;
	
	/**
	 * Stays null until internalize is called, so externalize returns null for items that never
	 * received a payload.
	 */
	private byte[] mRawData;
	
	void setItemId(String aItemId) {
		mItemId = aItemId;
	}
	
	void setParentAccountId(String aAccountId) {
		mParentAccountId = aAccountId;
	}
	
	void setModifiedStamp(String aModifiedStamp) {
		mModifiedStamp = aModifiedStamp;
	}
	
	void setGlobalItemId(String aGlobalItemId) {
		mGlobalItemId = aGlobalItemId;
	}
	
	void setItemSize(String aItemSize) {
		mItemSize = aItemSize;
	}
	
	void setDataType(int aDataType) {
		mDataType = aDataType;
	}
	
	void setHumanReadableSummary(String aSummary) {
		mReadableSummary = aSummary;
	}
	
	void setRelativePath(String aRelativePath) {
		mRelativePath = aRelativePath;
	}
	
	void setMetaData(String aMetaData) {
		mMetaData = aMetaData;
	}
	
	String getItemId() {
		return mItemId;
	}	

	String getParentAccountId() {
		return mParentAccountId;
	}	
	  
	int getDataType() {
		return mDataType;
	}

	String getModifiedStamp() {
		return mModifiedStamp;
	}

	String getGlobalItemId() {
		return mGlobalItemId;
	}

	String getItemSize() {
		return mItemSize;
	}

	String getHumanReadableSummary() {
		return mReadableSummary;
	}

	String getRelativePath() {
		return mRelativePath;
	}

	String getMetaData() {
		return mMetaData;
	}
	
    /**
     * Keeps the caller's array reference without copying, so later writes to that array show up
     * through externalize.
     */
    void internalize(byte[] aData) {
		mRawData = aData;

    }
    
    byte[] externalize() {
    	return mRawData;
    }
    
    // Keys...
    public static final String ModifiedStampKey = "modifiedStamp";
    public static final String GlobalIdKey = "globalID";
    public static final String ItemIdKey = "itemID";
    public static final String AccountIdKey = "accountID";
    public static final String ReadableSummaryKey = "readableSummary";
    public static final String ItemSizeKey = "itemSize";
    public static final String RelativePathKey = "relativePath";
    public static final String MetaDataKey = "metaData";
    
    /**
     * Returns null if any put throws, so callers must check the result; for example, mRelativePath
     * "" with mItemId "42" gives relativePath "42".
     */
    public JSONObject toJson() {
    	JSONObject json = new JSONObject();
        try {
        	json.put(ModifiedStampKey, mModifiedStamp);
        	json.put(GlobalIdKey, mGlobalItemId);
        	json.put(ItemIdKey, mItemId);
        	json.put(AccountIdKey, mParentAccountId);
        	json.put(ReadableSummaryKey, mReadableSummary);
        	json.put(ItemSizeKey, mItemSize);
        	json.put(MetaDataKey, mMetaData);
        	
        	// Falls back to the item id when there is no relative path
        	if ((mRelativePath == null) || (mRelativePath.length() == 0))
        		json.put(RelativePathKey, mItemId);
        	else 
        		json.put(RelativePathKey, mRelativePath);
        }
        catch(Exception e) {
        	warnit("toJson, Exception: " + e);
        	json = null;
        }
    	
    	return json;
    }

    private static void traceit(String aText) {
        DLog.verbose(TAG, aText);
    }
    
    private static void logit(String aText) {
        DLog.log(TAG, aText);
    }
       
    private static void warnit(String aText) {
        DLog.warn(TAG, aText);
    }

    private static void errorit(String aText) {
        DLog.error(TAG, aText);
    }
 }
