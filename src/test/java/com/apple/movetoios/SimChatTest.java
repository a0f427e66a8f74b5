package com.apple.movetoios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.apple.movetoios.view.SIMFragment;
import com.apple.movetoios.view.TransferCompleteFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import app.core.StringIds;
import app.core.ViewIds;
import app.migration.ChatAppCertificate;
import app.migration.WhatsAppTarget;
import standin.ChatExportProvider;
import standin.OtherDevice;

/** Moving the SIM plan and the chat app hand-off, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SimChatTest {

    private static final String CODE = "123456";
    private static final String SIM_TYPE = "application/vnd.com.apple.gartetix.sim+json";
    private static final String CHAT_TYPE = "application/vnd.com.apple.gartetix.container.v1.1";
    private static final String PLACEHOLDER_TYPE = "application/vnd.com.apple.gartetix.placeholder.v1.1+json";

    private OtherDevice device;
    private MainActivity activity;

    @After
    public void stopDevice() {
        if (device != null)
            device.stop();
    }

    private static ShadowSubscriptionManager plans() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class));
    }

    /** The phone has one active plan, subscription 3 in slot 0. */
    private static void activateSim() {
        plans().setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0)
                .setDisplayName("Travel").setCarrierName("Carrier").setIccId("8901260000000000003")
                .setCountryIso("us").setMcc("310").setMnc("260").buildSubscriptionInfo());
        plans().setPhoneNumber(3, "+15550100");
    }

    /** Pairs with the other device (of the family the app moves plans and chats to) up to the picker. */
    private void pairWithPhone() {
        PickerDriver.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        device = OtherDevice.start(CODE);
        device.setDeviceFamily("iPhone");
        WhatsAppTarget chatApp = new WhatsAppTarget();
        device.acceptSignature(chatApp.getActivityName(), chatApp.getSignatureHash());
        device.acceptSignature(chatApp.getActivityName(), chatApp.getFallbackSignatureHash());
        activity = WifiPairing.pairToPicker(device, CODE).get();
        PickerDriver.startCalculationService();
    }

    /** Runs the main looper until the row with this id is no longer being measured. */
    private void awaitMeasured(int rowId) {
        int position = PickerDriver.position(activity, rowId);
        String measuring = activity.getString(StringIds.statusInProgress);
        assertTrue(WifiPairing.await(() -> !measuring.equals(PickerDriver.status(activity, position))));
    }

    /** Continues from the picker. */
    private void next() {
        View next = activity.findViewById(ViewIds.next_button);
        assertTrue(WifiPairing.await(next::isEnabled));
        next.performClick();
        AppDriver.idle();
    }

    /**
     * Plays the system's part once the transfer starts: runs the foreground service the app
     * started and lists it among the running services (as TransferTest does).
     */
    private static void startMainService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(WifiPairing.await(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null
                        && MainService.class.getName().equals(intent.getComponent().getClassName())) {
                    AppDriver.startService(intent);
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, MainService.class);
                    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                            .setServices(Collections.singletonList(info));
                    return true;
                }
            }
            return false;
        }));
    }

    /**
     * Ticks the SIM row and continues once it is measured (a measurement still running defers the
     * transfer to its result), the SIM taken out first if asked; the SIM screen follows once the
     * other device answered.
     */
    private View moveSim(boolean removeSimFirst) {
        PickerDriver.tick(activity, ViewIds.sim);
        awaitMeasured(ViewIds.sim);
        if (removeSimFirst)
            plans().setActiveSubscriptionInfos();
        next();
        assertTrue("sim screen " + device.getRequests(), WifiPairing.awaitScreen(activity, SIMFragment.class));
        return AppDriver.top(activity).requireView();
    }

    /** With the chat app installed and signed as accepted: pairs, taps its row, returns its export intent. */
    private Intent startChatExport() {
        ChatExportProvider.installPackage(RuntimeEnvironment.getApplication(), ChatAppCertificate.CERTIFICATE);
        pairWithPhone();
        PickerDriver.tick(activity, ViewIds.whatsapp);
        Intent export = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChatExportProvider.START_ACTION, export.getAction());
        return export;
    }

    /** Whether the picker lists a row with this view id. */
    private boolean hasRow(int id) {
        ExpandableListView list = PickerDriver.list(activity);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (PickerDriver.row(activity, i).getId() == id)
                return true;
        }
        return false;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theSimPlanShownReachesTheOtherDeviceAndIsDeletedThereWhenDeclined() throws Exception {
        activateSim();
        // beside it an eSIM in slot 1, the default data plan: the plan the screen names is the one that moves
        List<SubscriptionInfo> both = new ArrayList<>(RuntimeEnvironment.getApplication()
                .getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList());
        both.add(SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).setDisplayName("Data")
                .setCarrierName("Other Carrier").setIsEmbedded(true).buildSubscriptionInfo());
        plans().setActiveSubscriptionInfoList(both);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(4);
        pairWithPhone();

        View screen = moveSim(false);
        View item = screen.findViewById(ViewIds.simItem1);
        assertEquals(View.VISIBLE, item.getVisibility());
        assertEquals("Travel", text(item, ViewIds.title));
        assertEquals(activity.getString(StringIds.phoneNumberFormat, "+15550100"), text(item, ViewIds.description));

        // the other device's plan is cleared before the upload
        List<String> requests = device.getRequests();
        int uploaded = requests.indexOf("PUT / (tls)");
        assertTrue(requests.toString(), requests.indexOf("DELETE /sim (tls)") >= 0
                && requests.indexOf("DELETE /sim (tls)") < uploaded);
        List<byte[]> bodies = device.getUpload(SIM_TYPE).getBodies();
        assertEquals(1, bodies.size());
        JSONObject plan = new JSONObject(new String(bodies.get(0), StandardCharsets.UTF_8));
        assertEquals("Travel", plan.getString("name"));
        assertEquals("8901260000000000003", plan.getString("iccid"));
        assertEquals("+15550100", plan.getString("phone_number"));

        // declining the plan: the transfer removes it from the other device again
        screen.findViewById(ViewIds.secondaryButton).performClick();
        AppDriver.idle();
        startMainService();
        assertTrue(device.getRequests().toString(),
                WifiPairing.await(() -> device.getRequests().lastIndexOf("DELETE /sim (tls)") > uploaded));
        assertNull(device.getUpload(SIM_TYPE));
        // the transfer ends here and not in a later test
        assertTrue(WifiPairing.awaitScreen(activity, TransferCompleteFragment.class));
    }

    @Test
    public void withoutASimTheSimScreenShowsTheNoSimTextAndAnUnacceptedChatAppHasNoRow() {
        // the chat app is installed but signed by a certificate the app does not accept: no row
        ChatExportProvider.installPackage(RuntimeEnvironment.getApplication(),
                "another certificate".getBytes(StandardCharsets.US_ASCII));
        activateSim();
        pairWithPhone();
        assertFalse(hasRow(ViewIds.whatsapp));

        // the SIM is taken out after it was picked: there is no plan left to move
        View screen = moveSim(true);
        assertEquals(activity.getString(StringIds.noSimTitle), text(screen, ViewIds.title));
        assertEquals(activity.getString(StringIds.noSimMessageIphone), text(screen, ViewIds.description));
        assertEquals(View.GONE, screen.findViewById(ViewIds.simItem1).getVisibility());
        assertNull(device.getUpload(SIM_TYPE));
    }

    @Test
    @Config(instrumentedPackages = "app.migration", shadows = ChatAppCertificate.class)
    public void theVerifiedChatAppsFilesReachTheOtherDeviceBehindItsPlaceholder() throws Exception {
        Intent export = startChatExport();
        // the chat app exports its files, exposes them through its provider and reports success
        ChatExportProvider chats = ChatExportProvider.register();
        chats.setLabel("Chats");
        chats.setIcon(new byte[] {1, 2, 3});
        byte[] database = "chat database".getBytes(StandardCharsets.UTF_8);
        byte[] photo = new byte[40000];
        Arrays.fill(photo, (byte) 7);
        chats.addFile("Databases/chats.db", database, true, true);
        chats.addFile("Media/photo.jpg", photo, false, false);
        shadowOf(activity).receiveResult(export, 100, null);
        AppDriver.idle();
        awaitMeasured(ViewIds.whatsapp);
        next();
        startMainService();

        assertTrue(device.getRequests().toString(), WifiPairing.await(() -> !chats.closeStates().isEmpty()));
        assertEquals(Arrays.asList("SUCCESS"), chats.closeStates());
        List<byte[]> files = device.getUpload(CHAT_TYPE).getBodies();
        assertEquals(2, files.size());
        assertArrayEquals(database, files.get(0));
        assertArrayEquals(photo, files.get(1));
        JSONObject placeholder = new JSONObject(new String(device.getUpload(PLACEHOLDER_TYPE).getBodies().get(0),
                StandardCharsets.UTF_8));
        assertEquals("net.whatsapp.WhatsApp", placeholder.getString("id"));
        assertEquals("Chats", placeholder.getString("name"));
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(placeholder.getString("icon"), Base64.DEFAULT));
        List<String> requests = device.getRequests();
        int placeholderSent = requests.indexOf("PUT / (tls)");
        assertTrue(requests.toString(), placeholderSent >= 0 && placeholderSent < requests.indexOf("PUT /Databases/chats.db (tls)"));
    }

    @Test
    @Config(instrumentedPackages = "app.migration", shadows = ChatAppCertificate.class)
    public void anExportResultOtherThanSuccessShowsItsDialog() {
        Intent export = startChatExport();
        shadowOf(activity).receiveResult(export, 103, null);
        AppDriver.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(StringIds.secondaryCode103),
                text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(StringIds.primaryCode103),
                text(dialog.getWindow().getDecorView(), android.R.id.message));
    }
}
