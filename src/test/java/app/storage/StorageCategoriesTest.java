package app.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.apple.movetoios.PickerDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContextHolder;

/** The estimates the picker shows: per-item sizes, what counts, and nothing without access. */
@RunWith(RobolectricTestRunner.class)
public class StorageCategoriesTest {

    private Application app;

    @Before
    public void providersWithRows() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
        PickerDriver.providers("com.android.contacts", "sms", "mms", "media", "com.android.calendar");
        PickerDriver.put(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup"}, new Object[]{"a"});
        PickerDriver.put(Telephony.Sms.CONTENT_URI, new String[]{"_id"}, new Object[]{1});
        PickerDriver.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_size"}, new Object[]{1, 900L});
        PickerDriver.put(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, new Object[]{1}, new Object[]{2});
    }

    private static void assertUsage(long count, long bytes, StorageUsage usage) {
        assertEquals(count, usage.getCount());
        assertEquals(bytes, usage.getSize());
    }

    @Test
    public void withoutAccessACategoryMeasuresEmpty() {
        StorageCategories categories = new StorageCategories();
        assertUsage(0, 0, categories.contactsUsage());
        assertUsage(0, 0, categories.messagesUsage());
        assertUsage(0, 0, categories.photosAndVideosUsage());
        assertUsage(0, 0, categories.calendarsUsage());
        assertUsage(0, 0, categories.accountsUsage());
    }

    @Test
    public void calendarsCount256BytesAnEventAndAccountsOnlyGoogleOnesAt5KiB() {
        PickerDriver.grant(Manifest.permission.READ_CALENDAR, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS);
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("me@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("work@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("me", "com.example.mail"));

        StorageCategories categories = new StorageCategories();
        assertUsage(2, 2 * 256, categories.calendarsUsage());
        assertUsage(2, 2 * 5 * 1024, categories.accountsUsage());
    }
}
