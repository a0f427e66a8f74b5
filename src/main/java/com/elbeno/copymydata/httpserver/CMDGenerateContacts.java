/*
 * Serves the device's contacts as items under the single pseudo-account "__all". getItemSummaries
 * first collects the IDs of aggregate contacts in a visible group. It then walks every raw contact
 * and returns one summary per aggregate contact ID. An aggregate is skipped when it is invisible,
 * or when its raw contact is an unmodified one from an account type listed in
 * EMConfig.kAccountTypesToIgnore. getFullItem takes such an aggregate ID and renders that contact
 * as vCard bytes through VCardComposer. Nothing is cached, so every summary call queries the
 * contacts provider again.
 */
package com.elbeno.copymydata.httpserver;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMConfig;
import com.elbeno.vcard.VCardComposer;
import com.elbeno.vcard.VCardConfig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CMDGenerateContacts implements CMDGenerateAPI
{

  public CMDGenerateContacts() {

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
  
  

  /**
   * Builds the selection "_id=?" with the ID as its argument so the composer handles just that
   * aggregate contact; ByteArrayOutputStream.toByteArray never returns null, so a failed init
   * gives an empty array.
   */
  private byte[] getVCardBytesFromAggregateContactId(String aAggregateContactId) {
	 
	  ByteArrayOutputStream theOutStream;
	  
	  theOutStream = new ByteArrayOutputStream();
	  
      String contactWhereString = ContactsContract.Contacts._ID + "=?";
	  String[] contactWhereStringArray = { aAggregateContactId };
    
	  outputAggregateContactsAsVCard(theOutStream, 
			           				 contactWhereString,
			                         contactWhereStringArray);

	  return theOutStream.toByteArray();
  }
  
  
  /**
   * Writes one vCard entry for each contact matched by the selection into anOutputStream, by way
   * of the output-stream handler registered on the composer.
   */
  private void outputAggregateContactsAsVCard(
		   final OutputStream		anOutputStream,
		   final String 			aContactWhereSelection,
		   final String[] 			anIdArray)
  {

    final int vCardConfig = VCardConfig.VCARD_TYPE_DEFAULT;
    final android.content.Context appContext = ApplicationSingleton.getContext();
    final VCardComposer vCardComposer = new VCardComposer(appContext, vCardConfig, false);
        
    vCardComposer.addHandler(vCardComposer.new HandlerForOutputStream(anOutputStream));
        
    boolean initSuccess;
    initSuccess = vCardComposer.init(aContactWhereSelection, anIdArray);
    
    if (!initSuccess) 
      Log.w(TAG, "Failed to init VCardComposer");
    else {
      // Entries are created until the composer passes its last row; a failed entry is logged and
      // the loop goes on, and terminate is reached only after a successful init.
      while (!vCardComposer.isAfterLast()) 
        if (!vCardComposer.createOneEntry()) 
          Log.w(TAG, "Failed to output a contact.");
        
      vCardComposer.terminate();
    }
  }

  
  
  public GenerateResult getItemSummaries(final String aAccountId) {

    traceit(">> getItemSummaries");
    GenerateResult theResult;

    final android.content.ContentResolver contentResolver = ApplicationSingleton.getContext().getContentResolver();
    CMDUtilsAccounts.getAccountTypeList();

    // The contacts database is not cached: each call queries it afresh.

    Set<String> aggregateContactIdsAlreadyReturned = new HashSet<String>();

    // Queries every aggregate contact with no projection, selection or sort order; a null cursor
    // makes moveToFirst throw, the catch logs it, and the finally skips the close.
    Cursor aggregateContactCursor = ApplicationSingleton.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                                                             null,
                                                                             null,
                                                                             null,
                                                                             null);
    Set<String> visibleAggregateContactIds = new HashSet<String>();

    try{
      if (aggregateContactCursor.moveToFirst()) {
        do{
          String aggregateContactId = aggregateContactCursor.getString(aggregateContactCursor.getColumnIndex(ContactsContract.Contacts._ID));
          String inVisibleGroup = aggregateContactCursor.getString(aggregateContactCursor.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP));

          // Visibility is compared as the string "1"; a null IN_VISIBLE_GROUP value throws inside
          // the try and ends the scan, keeping only the IDs gathered so far.
          if (inVisibleGroup.equals("1")) {
            visibleAggregateContactIds.add(aggregateContactId);
          }
        } while (aggregateContactCursor.moveToNext());
      }
    }
    catch(Exception ex) {
      errorit("Failed to get aggregate contacts: exception: " + ex.toString());
    }
    finally {
      if (aggregateContactCursor != null) {
        aggregateContactCursor.close();
      }
    }

    // The account check comes after the visibility scan, so a bad account ID still costs that
    // query before 5101 is returned.
    boolean accountIsValid = (aAccountId.equals("__all"));
    if (!accountIsValid){
      theResult = new GenerateResult(5101);
    }

    else{

      ArrayList<DataItem> contactSummariesArray = new ArrayList<DataItem>();

      Cursor contactCursor = null;



      // Unlike the aggregate query above, this raw-contact query has no try block, so any
      // exception from it or its cursor propagates to the caller.
      contactCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                                            null,
                                            null,
                                            null,
                                            null);


      int columnIndexOfDirty = contactCursor.getColumnIndex(ContactsContract.RawContacts.DIRTY);
      int columnIndexOfAccountType = contactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
      int columnIndexOfAggregateContactId = contactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);

      if (contactCursor.moveToFirst()) {
        do {
          final String dirty = contactCursor.getString(columnIndexOfDirty);
          final String accountType = contactCursor.getString(columnIndexOfAccountType);
          final String aggregateContactId = contactCursor.getString(columnIndexOfAggregateContactId);

          boolean contactIsVisible = visibleAggregateContactIds.contains(aggregateContactId);

          final String rawContactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
          final String contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


          traceit("Contact name: " + contactName);
          traceit("Raw contact ID: " + rawContactId);
          traceit("Account type: " + accountType);
          traceit("Aggregate contact ID: " + aggregateContactId);
          traceit("Dirty: " + dirty);

          // In a do-while loop, continue jumps to the moveToNext condition, so skipped rows still
          // advance the cursor.
          boolean alreadyReturnedContactWithThisAggregateId = aggregateContactIdsAlreadyReturned.contains(aggregateContactId);
          if (alreadyReturnedContactWithThisAggregateId) {
            traceit("Skipping contact: Aggregate contact already returned");
            continue;
          }

          // The ID is recorded before the visibility and account checks, so only the first raw
          // contact seen for each aggregate ID is examined; later raw contacts with that ID are
          // skipped whatever their account or dirty flag.
          aggregateContactIdsAlreadyReturned.add(aggregateContactId);


          // Invisible contacts are skipped and never returned.
          if (!contactIsVisible) {
            traceit("Skipping contact: Aggregate contact is not visible");
            continue;
          }

          // A contact is dropped when its account type matches an entry of
          // EMConfig.kAccountTypesToIgnore through CMDUtilsGeneral.itemInListIsSubstringInString
          // and its DIRTY flag is not "1"; locally modified contacts from those accounts are still
          // returned.
          boolean isNonDirtyAccountContact =  (CMDUtilsGeneral.itemInListIsSubstringInString(accountType, EMConfig.kAccountTypesToIgnore) &&
                                               !dirty.equals("1")
                                              );

          if (isNonDirtyAccountContact) {
            traceit("Skipping contact: account contact (non-dirty)");
          }     
          else{
            traceit("Returning contact");
            
            final DataItem nextItem = new DataItem();

            nextItem.setDataType(0);

            // We return the aggregate contact ID, because that's what we'll be using during the getFullItem() call
            nextItem.setItemId(aggregateContactId);
            nextItem.setParentAccountId(aAccountId);

            contactSummariesArray.add(nextItem);
          }
        } while (contactCursor.moveToNext());

        // The cursor is closed in both branches of the moveToFirst test, but not when an exception
        // escapes the loop.
        if (contactCursor != null){
          contactCursor.close();
        }
      }


      else{

        // No raw contacts found
        Log.e(TAG, "Unexpected mContactsGetMode");
        contactCursor.close();
      }

      // Return the summaries
      DataItem contactSummariesArray2[] = contactSummariesArray.toArray(new DataItem[contactSummariesArray.size()]);
      logit("contactSummariesArray.size: " + contactSummariesArray2.length);
      theResult = new GenerateResult(0, contactSummariesArray2);
      logit("<< getItemSummaries");
}
    return theResult;
}


  public GenerateResult getFullItem(final String aAccountId, final String aItemId) {

    traceit(">> getFullItem");
    GenerateResult theResult;

    // The item ID is not checked against earlier summaries; any ID goes straight into the vCard
    // query, and the status is 0 whatever the composer writes.
    boolean accountIsValid = (aAccountId.equals("__all"));

    if (!accountIsValid) {

      theResult = new GenerateResult(5101);
    }

    else {

      final DataItem fullContactItem = new DataItem();

      fullContactItem.setDataType(0);
      fullContactItem.setParentAccountId(aAccountId);

      // Get the VCard data for this aggregate contact

      final byte[] vCardDataBuffer = getVCardBytesFromAggregateContactId(aItemId);
      if (vCardDataBuffer == null) {
        Log.e(TAG, "Null vCardDataBuffer for raw contact");
      }

      // The vCard bytes become the item's body, and the text/vcard content type below tells the
      // client how to read them.
      fullContactItem.internalize(vCardDataBuffer);
      fullContactItem.setItemId(aItemId);


      theResult = new GenerateResult(0, fullContactItem);

      final String theContentTypeString = "text/vcard";

      theResult.setContentType(theContentTypeString);
      logit("<< getFullItem");
}
    return theResult;
  }




  
  /**
   * Each logging helper forwards to DLog with this class's name as the tag, at verbose, normal,
   * warning or error level.
   */
  private static void traceit(String aText) {

	  DLog.verbose("CMDGenerateContacts", aText);
  }


  private static void logit(String aText) {

	  DLog.log("CMDGenerateContacts", aText);
  }


  private static void warnit(String aText) {

	  DLog.warn("CMDGenerateContacts", aText);
  }


  private static void errorit(String aText) {

	  DLog.error("CMDGenerateContacts", aText);
  }

  private static final String TAG = "CMDGenerateContacts";
} // class CMDGenerateContacts
