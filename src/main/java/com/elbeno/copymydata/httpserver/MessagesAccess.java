/*
 * Routes message requests to an SMS helper or an MMS helper, chosen by comparing the account id
 * against two fixed pseudo-account ids. getAccounts advertises those two ids as account items, and
 * callers then pass them back to getItems and getItemSummaries. Every result is created as an
 * inner-class instance of the parent DataAccess. Status 0 marks success, 204 means no items were
 * supplied, and 1 covers every other failure.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

public class MessagesAccess {
	private static String TAG = "MessagesAccess";
	private static final String SMS_ACCOUNT_ID = "__SMS";
	private static final String MMS_ACCOUNT_ID = "__MMS";
	private DataAccess mParentDataAcccess = null;
	private MessagesAccessSms mSmsMessageAccess = null;
	private MessagesAccessMms mMmsMessageAccess = null;
						
    /**
     * Both helpers receive the same parent, so their results come from the same DataAccess
     * instance.
     */
    MessagesAccess(DataAccess aParentDataAccess) {
        mParentDataAcccess = aParentDataAccess;
		
    	mSmsMessageAccess = new MessagesAccessSms(mParentDataAcccess);
    	mMmsMessageAccess = new MessagesAccessMms(mParentDataAcccess);
    }
   
    /**
     * Exactly one summary is accepted: an empty array gives 204 and two or more give 1, both
     * without calling a helper; an account id matching neither pseudo-account also gives 1.
     */
    DataAccess.GetItemsResult getItems(DataItem[] aSummariesOfItemsToGet, ProgressHandler aProgressHandler) {
    	DataAccess.GetItemsResult result; 
    	if (aSummariesOfItemsToGet.length == 0) {
			logit("getItems, No items to get supplied");
			result = mParentDataAcccess.new GetItemsResult(204, null);
    	}
		else if (aSummariesOfItemsToGet.length != 1) {
			logit("getItems, Too many items to get passed (max is 1): " + aSummariesOfItemsToGet.length);
			result =  mParentDataAcccess.new GetItemsResult(1, null);
		}
		else {
	    	DataItem summaryItem = aSummariesOfItemsToGet[0];
	    	String accountId = summaryItem.getParentAccountId();
	    	logit("getItems, AccountId: " + accountId);
	    	
	    	if (accountId.equals(SMS_ACCOUNT_ID))
	        	result = mSmsMessageAccess.getItems(aSummariesOfItemsToGet, aProgressHandler);
	    	else if (accountId.equals(MMS_ACCOUNT_ID))
	        	result = mMmsMessageAccess.getItems(aSummariesOfItemsToGet, aProgressHandler);
	    	else
	        	result = mParentDataAcccess.new GetItemsResult(1, null);
    	}
    	
    	return result;
    }
       
    /**
     * Exceptions thrown inside the try, including one from a null aAccountId, are caught here, so
     * the caller always receives a result object rather than an exception.
     */
    DataAccess.GetItemSummariesResult getItemSummaries(int aItemType, String aAccountId, ProgressHandler aProgressHandler) {
    	traceit(">> getItemSummaries, Item Type: " + aItemType + ", AccountId: " + aAccountId);
		DataAccess.GetItemSummariesResult result = null;

		try {
    	    // An account id matching neither pseudo-account leaves result null, which the check
    	    // below turns into status 1.
    	    if (aAccountId.equals(SMS_ACCOUNT_ID))
    	    	result = mSmsMessageAccess.getItemSummaries(aItemType, aAccountId, aProgressHandler);
    	    else if (aAccountId.equals(MMS_ACCOUNT_ID))
    	    	result = mMmsMessageAccess.getItemSummaries(aItemType, aAccountId, aProgressHandler);
		}
		catch(Exception e) {
			errorit("getItemSummaries, Exception: " + e);
		    result = null;
		}
		
		// MUST return an object
		if (result == null)
			result =  mParentDataAcccess.new GetItemSummariesResult(1, null);

    	traceit("<< getItemSummaries");
		return result;
    }
    
    /**
     * Returns the fixed SMS and MMS accounts
     */
    DataAccess.GetAccountsResult getAccounts(int aAccountItemType, ProgressHandler aProgressHandler) {
    	logit("getAccounts, Account-Item-Type: " + aAccountItemType);
 
    	// Only the id and type are set, and the other fields keep their empty defaults, so toJson
    	// writes "__SMS" as this item's relativePath.
    	DataItem smsAccount = new DataItem();
    	smsAccount.setItemId(SMS_ACCOUNT_ID);
    	smsAccount.setDataType(DataItemTypeId.EAccount);
 
    	DataItem mmsAccount = new DataItem();
    	mmsAccount.setItemId(MMS_ACCOUNT_ID);
    	mmsAccount.setDataType(DataItemTypeId.EAccount);
    	
    	// Array of two items
    	DataItem[] accountsArray = { smsAccount, mmsAccount };
    	
    	// Status 0 with the two account items; the third constructor argument is null.
    	DataAccess.GetAccountsResult result = mParentDataAcccess.new GetAccountsResult(0, accountsArray, null);
    	return result;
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
