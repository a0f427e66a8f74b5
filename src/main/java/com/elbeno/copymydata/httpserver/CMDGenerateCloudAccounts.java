/*
 * Publishes the device's accounts, as read from AccountManager, as data items under one
 * pseudo-account "__all". getAccounts hands out that pseudo-account. getItemSummaries reads every
 * account into CloudDataItem objects and stores them in CMDDataCacheSingleton, keyed by the
 * constructor's data type and the account ID. getFullItem looks an item up in that cache, reading
 * the accounts first when the cache holds nothing, and returns the item's name and type as a JSON
 * body. Each item ID is the account's position in the AccountManager list.
 */
package com.elbeno.copymydata.httpserver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.elbeno.copymydata.core.DLog;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class CMDGenerateCloudAccounts implements CMDGenerateAPI
{
  public static final String ContentTypeMajor = "application";
  public static final String ContentTypeMinor = "json";

  public static final String ItemIdKey = "itemID";
  public static final String AccountNameKey = "accountName";
  public static final String AccountTypeKey = "accountType";


  /**
   * Keys every cache read and write and is stamped on each CloudDataItem, though getAccounts
   * stamps its pseudo-account with 2 instead.
   */
  private int mDataType = -1;


  CMDGenerateCloudAccounts(int aDataType) {

    mDataType = aDataType;
  }


  /**
   * Returns a single item whose ID "__all" is the only account ID that getItemSummaries and
   * getFullItem accept.
   */
  public GenerateResult getAccounts() {

    DataItem specialAllAccountItem = new DataItem();

    specialAllAccountItem.setItemId("__all");
    specialAllAccountItem.setDataType(2);

    GenerateResult theResult = new GenerateResult(0, specialAllAccountItem);

    return theResult;
  }



  public GenerateResult getItemSummaries(final String aAccountId) {

    logit(">> getItemSummaries");
    GenerateResult theResult;

    // A null aAccountId throws NullPointerException here instead of producing status 5101.
    final boolean accountIsValid = aAccountId.equals("__all");
    if (!accountIsValid) {
      // Only the special all-items account is accepted
      logit("getItemSummaries, Bad Account ID: " + aAccountId);

      theResult = new GenerateResult(5101);
    }

    else {

      // The accounts are re-read on every call, and setItems is called even when the read returned
      // null.
      final CloudDataItem cloudAccountSummaries[] = readCloudAccountSummaries(mDataType,  aAccountId);

      // Cache 'em
      CMDDataCacheSingleton.setItems(mDataType, aAccountId, cloudAccountSummaries);

      // Null comes back only when reading failed before the array was allocated; an empty account
      // list gives an empty array and status 0, not 204.
      if (cloudAccountSummaries == null) {

        theResult = new GenerateResult(HttpURLConnection.HTTP_NO_CONTENT);
        }
      else {

        theResult = new GenerateResult(0, cloudAccountSummaries);
        logit("<< getItemSummaries, Num Items: " + cloudAccountSummaries.length);
        }          
    }

    return theResult;
  }




  public GenerateResult getFullItem(final String aAccountId, final String aItemId) {

    logit(">> getFullItem, Account: " + aAccountId + ", Item: " + aItemId);
    GenerateResult theResult;

    final boolean accountIsValid = aAccountId.equals("__all");
    if (!accountIsValid) {

      logit("getFullItem, Bad Account ID: " + aAccountId);

      theResult = new GenerateResult(5101);
    } 

    else{

      // Find this item
      CMDCachedItemBase cachedItems[] = CMDDataCacheSingleton.getItems(mDataType, aAccountId);
      // Only a null cache entry triggers a fresh read; a non-null entry is reused as is, even if
      // accounts changed since it was stored.
      if (cachedItems == null) {
        // Cache is empty: Hasn't pre-fetched
        // This is allowed
        final CloudDataItem cloudAccountSummaries[] = readCloudAccountSummaries(mDataType,  aAccountId);

        // Cache 'em
        CMDDataCacheSingleton.setItems(mDataType, aAccountId, cloudAccountSummaries);
      }

      // Item IDs are account indexes as strings, so "2" finds the third account of the last read;
      // the cast holds for entries this class stored.
      final CloudDataItem cloudCalItem = (CloudDataItem)CMDDataCacheSingleton.getItemById(mDataType, aAccountId, aItemId);
      if (cloudCalItem == null) {

        logit("getFullItem, Cannot Find Item: " + aItemId);
        theResult = new GenerateResult(5103);
        }

      else {

        final JSONObject cloudCalJson = cloudCalItem.cloudToJson();
        // Null here means one of the JSONObject.put calls threw inside cloudToJson.
        if (cloudCalJson == null) {

          // Couldn't retrieve data for this item
          logit("getFullItem, Could not get data for item: " + aItemId);
          theResult = new GenerateResult(HttpURLConnection.HTTP_NO_CONTENT);
          }

        else {

          DataItem theItem = new DataItem();

          theItem.setDataType(mDataType);
          theItem.setParentAccountId(aAccountId);
          theItem.setItemId(aItemId);

          // The body is the JSON text encoded with the platform default charset, since getBytes()
          // is called with no charset.
          theItem.internalize(cloudCalJson.toString().getBytes());

          theResult = new GenerateResult(0, theItem);
          String theContentTypeString = ContentTypeMajor + '/' + ContentTypeMinor;
          theResult.setContentType(theContentTypeString);

          logit("<< getFullItem");
          }
        }
    }

    return theResult;
  }



  /**
   * Inner, non-static class so that its constructor can read the enclosing instance's mDataType;
   * implementing CMDCachedItemBase lets CMDDataCacheSingleton find it by item ID.
   */
  private class CloudDataItem extends DataItem implements CMDCachedItemBase
  {
	private String mAccountName;
	private String mAccountType;
	
    CloudDataItem(String aAccountId, int aAccountNum, String aAccountName, String aAccountType) {

      // The ID is the account's index, so the first account becomes "0" and the fourth "3".
      setItemId(Integer.toString(aAccountNum));
      setDataType(CMDGenerateCloudAccounts.this.mDataType);
      setParentAccountId(aAccountId);
      
      mAccountName = aAccountName;
      mAccountType = aAccountType;
    }

    // From CMDCachedItemBase, to allow retrieval from the cache
    public String getItemId() {

      return super.getItemId();
    }
    
    /**
     * Returns an object with the three keys itemID, accountName and accountType, or null if any
     * put throws.
     */
    public JSONObject cloudToJson() {
  	  JSONObject theJson;

      theJson = new JSONObject();
      try {
		theJson.put(ItemIdKey,      getItemId());
		theJson.put(AccountNameKey, mAccountName);
		theJson.put(AccountTypeKey, mAccountType);
  	  }
      catch(Exception anException) {
    	  
    	  warnit("toJson, Exception: " + anException);
          theJson = null;
      }
      
      return theJson;
    }
    
  }




  /**
   * Returns null if the context, AccountManager or account list could not be obtained; otherwise
   * an array of the items built before any exception.
   */
  private CloudDataItem[] readCloudAccountSummaries(final int aMediaType, final String aAccountId) {

    logit(">> readCloudAccountSummaries");

    CloudDataItem cloudDataItems[] = null;
    int numExpectedItems = -1;
    int numActualItems = 0;

    logit("readCloudAccountSummaries, Entering Try...");
    try {
      Context theContext = ApplicationSingleton.getContext();
      logit("readCloudAccountSummaries, Got App Context");

      AccountManager theAccountManager = AccountManager.get(theContext);
      logit("readCloudAccountSummaries, Got Account Manager");
      
      Account[] listOfAccounts = theAccountManager.getAccounts();

      numExpectedItems = listOfAccounts.length;
      logit("readCloudAccountSummaries, Expected Accounts: " + numExpectedItems);
      
      // The array is sized to the account count; numActualItems tracks how many slots were
      // actually filled.
      cloudDataItems = new CloudDataItem[numExpectedItems];
      
      for (int thisAccountIndex = 0; thisAccountIndex < numExpectedItems; thisAccountIndex++){
        Account thisAccount = listOfAccounts[thisAccountIndex];
        String agentAccountName = thisAccount.name;
        String agentAccountType = thisAccount.type;

        logit("readCloudAccountSummaries"
              + ", Index: "  + thisAccountIndex
              + ", Name: "   + agentAccountName
              + ", Type: "   + agentAccountType);

        
        CloudDataItem nextItem = new CloudDataItem(aAccountId,
                  						         thisAccountIndex, 
                  						         agentAccountName, 
                  						         agentAccountType);

        cloudDataItems[numActualItems] = nextItem;
        numActualItems++;                
        }
    }
    catch(Exception anException) {


      // Catch any exceptions
      warnit("*******readCloudAccountSummaries, Exception: " + anException);
    }

    // Trims the array when an exception stopped the loop early: with 4 accounts and a failure
    // while building the third, numActualItems is 2 and only slots 0 and 1 are kept.
    if (cloudDataItems != null && numActualItems != numExpectedItems) {

      // Tidy up the array for any failed adds
      CloudDataItem tmp[] = new CloudDataItem[numActualItems];
      System.arraycopy(cloudDataItems, 0, tmp, 0, numActualItems);

      cloudDataItems = tmp;
    }

    logit("<< readCloudAccountSummaries");
    return cloudDataItems;
  }


  /**
   * Each logging helper forwards to DLog with this class's name as the tag, at verbose, normal,
   * warning or error level.
   */
  private static void traceit(String aText) {

	  DLog.verbose("CMDGenerateCloudAccounts", aText);
  }


  private static void logit(String aText) {

	  DLog.log("CMDGenerateCloudAccounts", aText);
  }


  private static void warnit(String aText) {

	  DLog.warn("CMDGenerateCloudAccounts", aText);
  }


  private static void errorit(String aText) {

	  DLog.error("CMDGenerateCloudAccounts", aText);
  }


  // Constants
  private static final String TAG = "CMDGenerateCloudAccounts";
}
