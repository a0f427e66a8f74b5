package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.apple.movetoios.view.EnterCodeFragment;
import com.apple.movetoios.view.RetryFragment;
import com.apple.movetoios.view.TransferCompleteFragment;
import com.apple.movetoios.view.TransferringFragment;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import app.core.StringIds;
import app.core.ViewIds;
import standin.OtherDevice;

/** On path A: moving each category, progress, cancel, failure, retry, summary. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /** The device family the app offers call history to. */
    private static final String FAMILY = "i" + "Phone";

    private OtherDevice device;
    /** The transfer's foreground service, once the app started it. */
    private static MainService service;

    @Before
    public void startOtherDevice() {
        TransferData.install();
        device = OtherDevice.start(PickerDriver.CODE);
        device.setDeviceFamily(FAMILY);
        PickerDriver.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    @After
    public void stopOtherDevice() {
        device.stop();
    }

    /** Pairs, ticks the rows with these ids on the picker and presses continue. */
    private static MainActivity pickAndStart(OtherDevice device, int... rows) {
        return pickAndStart(device, null, rows);
    }

    /** Same, adding a folder first through the document tree picker when one is given. */
    private static MainActivity pickAndStart(OtherDevice device, Uri folder, int... rows) {
        MainActivity activity = PickerDriver.pairToPicker(device);
        PickerDriver.startCalculationService();
        if (folder != null) {
            int add = PickerDriver.position(activity, ViewIds.addFiles);
            PickerDriver.list(activity).performItemClick(PickerDriver.row(activity, add), add, add);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(folder));
            AppDriver.idle();
        }
        for (int row : rows)
            PickerDriver.tick(activity, row);
        activity.findViewById(ViewIds.next_button).performClick();
        AppDriver.idle();
        startMainService();
        return activity;
    }

    /** Starts moving one contact that the other device keeps refusing, so the transfer stays under way. */
    private MainActivity startARefusedContactsTransfer() {
        TransferData.addContact("Ann");
        device.failUploads("text/vcard");
        MainActivity activity = pickAndStart(device, ViewIds.contacts);
        assertTrue(holding(() -> AppDriver.top(activity) instanceof TransferringFragment));
        return activity;
    }

    /**
     * Plays the system's part: runs the foreground service the app started for the upload and
     * lists it among the running services, as the activity manager does.
     */
    private static void startMainService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(WifiPairing.await(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null && MainService.class.getName().equals(intent.getComponent().getClassName())) {
                    service = AppDriver.startService(intent);
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, MainService.class);
                    ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                    shadowOf(manager).setServices(Collections.singletonList(info));
                    return true;
                }
            }
            return false;
        }));
    }

    private int items(String contentType) {
        OtherDevice.Upload upload = device.getUpload(contentType);
        return upload == null ? 0 : upload.getItems();
    }

    @Test
    public void eachCategoryReachesTheOtherDeviceAndTheSummaryShowsWhatItImported() throws Exception {
        TransferData.addContact("Ann");
        TransferData.addContact("Bob");
        TransferData.addSms(7, "+33612345678", 1, "hello");
        TransferData.addSms(7, "+33612345678", 2, "hi back");
        TransferData.addCall("+33612345678", CallLog.Calls.INCOMING_TYPE, 1700000000000L);
        TransferData.addCall("+33698765432", CallLog.Calls.OUTGOING_TYPE, 1700000100000L);
        TransferData.addEvent("Lunch", 1700000000000L);
        TransferData.addPhoto("IMG_1.jpg", 3000);
        // more than one 4 MiB piece: it goes in two
        TransferData.addPhoto("IMG_2.jpg", 4_400_000);
        Uri folder = TransferData.addFolderWithFile("Notes", "todo.txt", "milk\neggs\n".getBytes());
        device.rejectImports("text/calendar");

        MainActivity activity = pickAndStart(device, folder, ViewIds.contacts, ViewIds.messages, ViewIds.callHistory,
                ViewIds.calendar, ViewIds.cameraRoll);
        assertTrue(WifiPairing.awaitScreen(activity, TransferCompleteFragment.class));

        assertEquals(2, items("text/vcard"));
        // the messages went as one batch
        assertEquals(1, device.getUpload("multipart/mixed").getBodies().size());
        assertEquals(2, items("application/vnd.com.apple.gartetix.message+json"));
        assertEquals(2, items("application/vnd.com.apple.gartetix.call.history+json"));
        assertEquals(1, device.getUpload("text/calendar").getBodies().size());
        assertEquals(3, device.getUpload("image/jpeg").getBodies().size());
        assertEquals(2, items("image/jpeg"));
        assertEquals(1, items("application/octet-stream"));
        assertEquals("milk\neggs\n", new String(device.getUpload("application/octet-stream").getBodies().get(0)));
        // each migrator asked for the counts the other device imported
        assertTrue(device.getRequests().contains("GET /migrator (tls)"));
        // the final progress goes out after the summary is shown
        assertTrue(WifiPairing.await(() -> device.getLastProgress() != null));
        JSONObject progress = device.getLastProgress();
        assertEquals(1, progress.getInt("state"));

        // less what the other device could not import
        assertEquals("2 items", summaryRow(activity, StringIds.contactLabel));
        assertEquals("2 items", summaryRow(activity, StringIds.messageLabel));
        assertEquals("2 items", summaryRow(activity, StringIds.imageLabel));
        assertEquals("0 items", summaryRow(activity, StringIds.calendarLabel));
        activity.findViewById(ViewIds.doneButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressMovesTheTransferringScreen() {
        TransferData.addContact("Ann");
        TransferData.addPhoto("IMG_1.jpg", 2 * 1024 * 1024);
        // contacts are refused and tried again, which holds the transfer under way; the photo is
        // refused at first too, until the other uploads (the SIM removal's) have ended
        device.failUploads("text/vcard");
        device.failUploads("image/jpeg");
        MainActivity activity = pickAndStart(device, ViewIds.contacts, ViewIds.cameraRoll);
        assertTrue(holding(() -> AppDriver.top(activity) instanceof TransferringFragment));
        assertTrue(holding(() -> device.getRequests().contains("DELETE /sim (tls)")
                && Collections.frequency(device.getRequests(), "PUT /1 (tls)") > 5));
        ProgressBar bar = activity.findViewById(ViewIds.progressBar);
        assertTrue(bar.isIndeterminate());

        // progress goes to the other device when an upload ends, at most every six seconds (the
        // uploads that ended so far were within the first six); once that has passed, the photo is
        // taken and its upload sends progress, which the screen follows
        AppDriver.idleFor(6000);
        device.acceptUploads("image/jpeg");
        assertTrue(holding(() -> !bar.isIndeterminate()));
        assertEquals(95, bar.getProgress());
        TextView time = activity.findViewById(ViewIds.timeRemainingText);
        assertEquals(activity.getString(StringIds.timeRemainingFormat, "1 minute"), time.getText().toString());

        // the contacts are taken at last, so the transfer ends here and not in a later test
        device.acceptUploads("text/vcard");
        assertTrue(WifiPairing.awaitScreen(activity, TransferCompleteFragment.class));
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds (up to 20 s): a
     * refused upload is tried again meanwhile, and only given up once half a minute has passed.
     */
    private static boolean holding(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            AppDriver.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The summary row titled with this label. */
    private static String summaryRow(MainActivity activity, int label) {
        ViewGroup list = activity.findViewById(ViewIds.itemList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(ViewIds.itemTitle)).getText().toString().equals(activity.getString(label)))
                return ((TextView) row.findViewById(ViewIds.itemSubtitle)).getText().toString();
        }
        throw new AssertionError("no summary row " + activity.getString(label));
    }

    @Test
    public void cancellingMidwayTellsTheOtherDeviceAndShowsTheRetryScreen() throws Exception {
        MainActivity activity = startARefusedContactsTransfer();
        assertTrue(holding(() -> device.getRequests().contains("PUT / (tls)")));

        activity.findViewById(ViewIds.secondButton).performClick();
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        assertTrue(AppDriver.top(activity) instanceof RetryFragment);
        assertEquals(activity.getString(StringIds.canceledTitle), AppDriver.text(activity, ViewIds.retryTitle));
        assertTrue(WifiPairing.await(() -> device.getLastProgress() != null && device.getLastProgress().optInt("state") == 2));
    }

    @Test
    public void aFailingUploadShowsTheFailureScreen() {
        MainActivity activity = startARefusedContactsTransfer();
        assertTrue(holding(() -> device.getRequests().contains("PUT / (tls)")));

        // the upload is tried again for half a minute, then given up
        AppDriver.idleFor(31000);
        assertTrue(WifiPairing.awaitScreen(activity, RetryFragment.class));
        assertEquals(activity.getString(StringIds.failedTitle), AppDriver.text(activity, ViewIds.retryTitle));
    }

    @Test
    public void aCancelOnTheOtherDeviceShowsTheRetryScreenAndRetryGoesBackToTheCode() throws Exception {
        MainActivity activity = startARefusedContactsTransfer();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(joined);

        // the user cancels on the other device: its service goes away and it no longer answers
        device.cancelRemotely();
        WifiPairing.withdraw(activity, device, true);
        assertTrue(holding(() -> AppDriver.top(activity) instanceof RetryFragment));
        assertEquals(activity.getString(StringIds.canceledTitle), AppDriver.text(activity, ViewIds.retryTitle));
        // the transfer winds down and its service stops
        assertTrue(holding(() -> shadowOf(service).isStoppedBySelf()));

        activity.findViewById(ViewIds.retryButton).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.top(activity) instanceof EnterCodeFragment);
    }
}
