/*
 * Lists the device's contacts as transfer items under the single account id "__all" and returns
 * each one as a vCard. Listing queries the Contacts table for _ID and LOOKUP_KEY and turns each
 * usable row into a DataItem whose item id is the lookup key. getFullItem passes that key to
 * readVCard, which streams the vCard through the ContentResolver. Nothing is cached: every listing
 * and fetch queries the provider again, and getCount uses the cursor from
 * ContactVCardReader.queryContactLookups.
 */
package app.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.contacts.ContactVCardReader;
import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ContactItemProvider implements ItemProvider {
  @Override
  public ItemSummary getItemSummaries(String accountId) {
    try {
      // An UnsupportedOperationException from the query becomes an empty list with status 0.
      return getContactItems(accountId);
    } catch (UnsupportedOperationException ex) {
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }
  }

  @Override
  public ItemSummary getRootSummaries() {
    DataItem item = new DataItem();
    String accountId = "__all";
    item.setItemId(accountId);
    item.setDataType(2);
    // The root holds only the "__all" account, the one id that getFullItem and the listing accept.
    return new ItemSummary(0, item);
  }

  @Override
  public FetchResult getItemResult(String accountId, String itemId) {
    // Always reports success, without checking that the contact exists.
    return FetchResult.createSuccess(accountId, itemId);
  }

  @Override
  public ItemSummary getFullItem(String accountId, String itemId) {
    Logger.debug("CMDGenerateContacts", ">> getFullItem");

    final String accountName = "__all";
    // bad account id
    if (!accountId.equals(accountName)) {
      return new ItemSummary(5101);
    }

    DataItem item = new DataItem();
    // Data type 0 matches the type ProviderFactory uses to create this provider.
    item.setDataType(0);
    item.setAccountId(accountId);

    // itemId must be a contact lookup key as produced by the listing. On any failure readVCard
    // returns an empty array, and the item still goes out with status 0.
    byte[] vCardDataBuffer = readVCard(itemId);
    if (vCardDataBuffer == null) {
      Logger.error("CMDGenerateContacts", "Null vCardDataBuffer for raw contact");
    }
    item.setRawData(vCardDataBuffer);
    item.setItemId(itemId);

    ItemSummary itemSummary = new ItemSummary(0, item);

    // Set the mime type...
    String CONTACTS_TYPE = "text/vcard";
    // The fetch response carries the "text/vcard" content type even when the body is empty.
    itemSummary.setContentType(CONTACTS_TYPE);

    return itemSummary;
  }

  @Override
  public long getCount() {
    try {
      return getContactCount();
    } catch (UnsupportedOperationException ex) {
      return 0;
    }
  }

  private long getContactCount() {
    PermissionChecker checker = new PermissionChecker();
    if (!checker.hasContactsAccess()) {
      return 0;
    }

    Context context = AppContextHolder.getContext();
    if (context == null) {
      return 0;
    }

    // The cursor is used only for its row count and is closed before returning.
    Cursor cursor = ContactVCardReader.queryContactLookups(context);
    if (cursor == null) {
      return 0;
    }

    long count = cursor.getCount();
    cursor.close();
    return count;
  }

  private ItemSummary getContactItems(String accountID) {
    PermissionChecker checker = new PermissionChecker();
    // Missing contacts permission yields an empty list with status 0, not an error.
    if (!checker.hasContactsAccess()) {
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }

    String ACCOUNT_NAME = "__all";

    // We only support this one account
    if (!accountID.equals(ACCOUNT_NAME)) {
      return new ItemSummary(5101);
    }

    final Context context = AppContextHolder.getContext();
    if (context == null) {
      Logger.error("CMDGenerateContacts", "context is invalid and your contacts won't be transferred.");
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }

    final ContentResolver resolver = context.getContentResolver();
    if (resolver == null) {
      Logger.error("CMDGenerateContacts", "content resolver is invalid and your contacts won't be transferred.");
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }

    final Uri uri = ContactsContract.Contacts.CONTENT_URI;
    final String[] projection = {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.LOOKUP_KEY
    };
    final String selection = null;
    final String[] selectionArgs = null;
    // Sorting by _ID ascending keeps the listing order stable between calls.
    final String sortOrder = ContactsContract.Contacts._ID + " ASC";

    // perform query
    Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

    if (cursor == null) {
      Logger.error("CMDGenerateContacts", "cursor is invalid and your contacts won't be transferred.");
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }

    // An empty table returns an empty list, and the cursor is closed first because the loop below
    // is skipped.
    if (!cursor.moveToFirst()) {
      Logger.info("CMDGenerateContacts", "found zero contacts.");
      cursor.close();
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }

    // Both columns are in the projection, so these lookups find them.
    int idColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
    int lookupColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

    ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
    // moveToFirst has already placed the cursor on the first row, so each pass reads the current
    // row and then advances, stopping when moveToNext fails.
    for (; ; ) {
      String id = cursor.getString(idColumnIndex);
      String lookup = cursor.getString(lookupColumnIndex);

      // Rows with a missing or empty id or lookup key are logged and skipped, so the list can be
      // shorter than getCount.
      if (id == null || lookup == null || id.length() == 0 || lookup.length() == 0) {
        Logger.error("CMDGenerateContacts", "contact is invalid. id=" + id + ", lookup=" + lookup);
      } else {
        DataItem item = new DataItem();
        item.setDataType(0);
        // The lookup key, not _ID, becomes the item id because readVCard appends it to
        // CONTENT_VCARD_URI.
        item.setItemId(lookup);
        item.setAccountId(accountID);
        dataItems.add(item);
      }

      if (!cursor.moveToNext()) {
        break;
      }
    }

    Logger.info("CMDGenerateContacts", "collected contact items. size=" + dataItems.size());

    cursor.close();

    DataItem[] dataItemsArray = new DataItem[dataItems.size()];
    dataItemsArray = dataItems.toArray(dataItemsArray);
    // Build and return the correct values
    return new ItemSummary(0, dataItemsArray);
  }

  private byte[] readVCard(String contactId) {
    final Context context = AppContextHolder.getContext();
    if (context == null) {
      Logger.error("CMDGenerateContacts", "context is invalid and your contacts won't be transferred.");
      //noinspection ZeroLengthArrayAllocation
      return new byte[0];
    }

    final ContentResolver resolver = context.getContentResolver();

    if (resolver == null) {
      Logger.error("CMDGenerateContacts", "content resolver is invalid and your contacts won't be transferred.");
      //noinspection ZeroLengthArrayAllocation
      return new byte[0];
    }

    try {
      // withAppendedPath adds the lookup key as an encoded path segment of the vCard URI.
      Uri vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contactId);
      AssetFileDescriptor fd;

      // A missing or unreadable contact throws here and ends in the catch block below.
      fd = resolver.openAssetFileDescriptor(vCardUri, "r");

      FileInputStream fis = fd.createInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      byte buffer[] = new byte[1024];
      int count;
      // Copies the vCard in 1024-byte chunks until read returns -1 at end of stream.
      while ((count = fis.read(buffer, 0, buffer.length)) != -1)
        out.write(buffer, 0, count);

      byte[] retVal = out.toByteArray();
      out.close();
      fis.close();
      fd.close();

      return retVal;

    } catch (Exception e) {
      // Any exception while opening or reading gives an empty byte array rather than null.
      Logger.error("CMDGenerateContacts", "could not read vcard. error=" + e.toString());
      //noinspection ZeroLengthArrayAllocation
      return new byte[0];
    }
  }
}
