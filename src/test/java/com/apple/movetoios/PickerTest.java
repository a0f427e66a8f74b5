package com.apple.movetoios;

import static com.apple.movetoios.PickerDriver.awaitStatus;
import static com.apple.movetoios.PickerDriver.grant;
import static com.apple.movetoios.PickerDriver.pairToPicker;
import static com.apple.movetoios.PickerDriver.position;
import static com.apple.movetoios.PickerDriver.put;
import static com.apple.movetoios.PickerDriver.row;
import static com.apple.movetoios.PickerDriver.startCalculationService;
import static com.apple.movetoios.PickerDriver.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.format.Formatter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.apple.movetoios.service.CalculationService;
import com.apple.movetoios.view.DataPickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core.StringIds;
import app.core.ThemeIds;
import app.core.ViewIds;
import app.storage.ScopedFileStore;
import standin.OtherDevice;

/** Picking data categories after pairing with the other device; sizes from CalculationService. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION};

    private OtherDevice device;

    @Before
    public void startOtherDevice() {
        device = OtherDevice.start(PickerDriver.CODE);
    }

    @After
    public void stopOtherDeviceAndService() {
        device.stop();
        PickerDriver.stopCalculationService();
    }

    private static String items(MainActivity activity, int count) {
        return activity.getResources().getQuantityString(ThemeIds.itemCount, count, count);
    }

    private static String items(MainActivity activity, int count, long bytes) {
        return activity.getResources().getQuantityString(ThemeIds.itemCountWithSize, count, count,
                Formatter.formatFileSize(activity, bytes));
    }

    @Test
    public void pickerShowsTheCountsAndSizesMeasuredFromContactsMessagesAndPhotos() throws Exception {
        PickerDriver.providers("com.android.contacts", "sms", "mms", "media");
        put(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup"}, new Object[]{"a"}, new Object[]{"b"}, new Object[]{"c"});
        put(Telephony.Sms.CONTENT_URI, new String[]{"_id"}, new Object[]{1}, new Object[]{2});
        for (int i = 0; i < 8; i++)
            put(Telephony.Mms.CONTENT_URI, new String[]{"_id"}, new Object[]{i});
        put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_size"},
                new Object[]{1, 1_500_000L}, new Object[]{2, 2_000_000L});
        put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_size"}, new Object[]{3, 1_000_000L});
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        grant(MEDIA);

        MainActivity activity = pairToPicker(device);
        startCalculationService();
        int contacts = tick(activity, ViewIds.contacts);
        int messages = tick(activity, ViewIds.messages);
        int photos = tick(activity, ViewIds.cameraRoll);

        // contacts 512 bytes each (below 1 MiB: count only); SMS 512 and MMS 131200 bytes each
        awaitStatus(activity, contacts, items(activity, 3));
        awaitStatus(activity, messages, items(activity, 10, 2 * 512 + 8 * 128 * 1025));
        awaitStatus(activity, photos, items(activity, 3, 4_500_000L));
        assertTrue(activity.findViewById(ViewIds.next_button).isEnabled());
    }

    @Test
    public void tickingACategoryWithoutItsPermissionAsksAndADenialExplains() throws Exception {
        PickerDriver.providers("com.android.contacts");
        put(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup"}, new Object[]{"a"}, new Object[]{"b"});
        MainActivity activity = pairToPicker(device);
        startCalculationService();

        int contacts = tick(activity, ViewIds.contacts);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(StringIds.permissionrequest_contact),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.dismiss();

        // asked again, and granted this time: the category is measured
        tick(activity, ViewIds.contacts);
        request = shadowOf(activity).getLastRequestedPermission();
        grant(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitStatus(activity, contacts, items(activity, 2));
    }

    @Test
    public void anAddedFolderIsMeasuredByTheCalculationServiceUntilItStops() throws Exception {
        String authority = "com.android.externalstorage.documents";
        PickerDriver.providers(authority);
        Uri tree = DocumentsContract.buildTreeDocumentUri(authority, "primary:Music");
        String[] columns = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
                Document.COLUMN_SIZE};
        put(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music"), columns,
                new Object[]{"primary:Music", "Music", Document.MIME_TYPE_DIR, 0L});
        put(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:Music"), columns,
                new Object[]{"primary:Music/a.mp3", "a.mp3", "audio/mpeg", 3_000_000L},
                new Object[]{"primary:Music/.nomedia", ".nomedia", "application/octet-stream", 10L},
                new Object[]{"primary:Music/Live", "Live", Document.MIME_TYPE_DIR, 0L});
        put(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:Music/Live"), columns,
                new Object[]{"primary:Music/Live/b.mp3", "b.mp3", "audio/mpeg", 1_000_000L});
        MainActivity activity = pairToPicker(device);
        CalculationService service = startCalculationService();

        ExpandableListView list = PickerDriver.list(activity);
        int add = position(activity, ViewIds.addFiles);
        list.performItemClick(row(activity, add), add, add);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        AppDriver.idle();

        int folder = position(activity, activity.getString(StringIds.files) + " - Music");
        awaitStatus(activity, folder, items(activity, 2, 4_000_000L));
        assertTrue(ScopedFileStore.getInstance().contains(
                DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music").toString()));

        // the same folder picked again is not listed twice
        int rows = list.getExpandableListAdapter().getGroupCount();
        add = position(activity, ViewIds.addFiles);
        list.performItemClick(row(activity, add), add, add);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(tree));
        AppDriver.idle();
        assertEquals(rows, list.getExpandableListAdapter().getGroupCount());

        PickerDriver.stopCalculationService();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tooLittleRoomOnTheOtherDeviceShowsTheFinishDialogInsteadOfStarting() throws Exception {
        // 60000 MB of photos; the other device has 64000 MB free and keeps 5120 MB of it
        PickerDriver.providers("media");
        put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_size"},
                new Object[]{1, 30_000L << 20}, new Object[]{2, 30_000L << 20});
        grant(MEDIA);
        MainActivity activity = pairToPicker(device);
        startCalculationService();
        int photos = tick(activity, ViewIds.cameraRoll);
        awaitStatus(activity, photos, items(activity, 2, 60_000L << 20));

        activity.findViewById(ViewIds.next_button).performClick();
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(StringIds.error_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(AppDriver.top(activity) instanceof DataPickerFragment);
        assertTrue(device.getUploadTypes().isEmpty());
    }
}
