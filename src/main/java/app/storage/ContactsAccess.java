package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;
import app.transfer.DataItem;

/**
 * All contacts as data set 9 of the legacy data server: one account "__all" holding one item,
 * "contacts", whose content is every contact's vCard one after the other.
 */
public class ContactsAccess {
    private static final String ACCOUNT_ID = "__all";
    private static final String ITEM_ID = "contacts";

    public DataItem[] getAccounts() {
        DataItem account = new DataItem();
        account.setItemId(ACCOUNT_ID);
        account.setDataType(2);
        return new DataItem[]{account};
    }

    public DataItem[] getSummaries() {
        DataItem summary = newItem();
        summary.setItemSize(Integer.toString(readVCards().length));
        return new DataItem[]{summary};
    }

    public DataItem getItem() {
        DataItem item = newItem();
        item.setRawData(readVCards());
        return item;
    }

    private DataItem newItem() {
        DataItem item = new DataItem();
        item.setDataType(9);
        item.setAccountId(ACCOUNT_ID);
        item.setItemId(ITEM_ID);
        return item;
    }

    /**
     * Empty without the contacts permission or a context; a contact whose vCard cannot be opened
     * is left out.
     */
    private byte[] readVCards() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Context context = AppContextHolder.getContext();
        if ((context == null) || !new PermissionChecker().hasContactsAccess()) {
            return output.toByteArray();
        }

        ContentResolver resolver = context.getContentResolver();
        String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                ContactsContract.Contacts._ID + " ASC")) {
            while ((cursor != null) && cursor.moveToNext()) {
                String key = cursor.getString(0);
                if (key == null) {
                    continue;
                }
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
                try (InputStream input = resolver.openInputStream(uri)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((input != null) && ((read = input.read(buffer)) > 0)) {
                        output.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    Logger.warn("ContactsAccess", "could not read a vcard. error=" + e);
                }
            }
        } catch (Exception e) {
            Logger.error("ContactsAccess", "could not read contacts. error=" + e);
        }
        return output.toByteArray();
    }
}
