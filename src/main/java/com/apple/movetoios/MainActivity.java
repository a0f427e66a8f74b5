/*
 * Runs a phone-to-phone data migration as one activity: setup screens collect consent, permissions
 * and device settings, then a code starts a connection over USB or Wi-Fi. A picker gathers what to
 * send, and a transferring screen follows progress until it completes or a retry screen appears.
 * Control flows from fragment actions and network callbacks into the inner listener classes, which
 * change the shared connectionState and errorCode, update the current client held by clientManager
 * and push the next screen. Discovery results feed clientManager, deviceInfoManager and
 * serverVoucher, and serverVoucher's answers decide which MigrationClient is current. Discovery
 * runs only between onResume and onPause, and several background results are posted to the main
 * looper before any screen is touched.
 */
package com.apple.movetoios;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.apple.movetoios.activity.Activity;
import com.apple.movetoios.view.AcknowledgementFragment;
import com.apple.movetoios.view.AnalyticsFragment;
import com.apple.movetoios.view.ConnectingFragment;
import com.apple.movetoios.view.DataPickerFragment;
import com.apple.movetoios.view.DeviceFragment;
import com.apple.movetoios.view.EnterCodeFragment;
import com.apple.movetoios.view.EulaFragment;
import com.apple.movetoios.view.FindYourCodeFragment;
import com.apple.movetoios.view.HotspotFragment;
import com.apple.movetoios.view.IntroFragment;
import com.apple.movetoios.view.RetryFragment;
import com.apple.movetoios.view.SIMFragment;
import com.apple.movetoios.view.SIMImportFragment;
import com.apple.movetoios.view.SettingsFragment;
import com.apple.movetoios.view.TransferCompleteFragment;
import com.apple.movetoios.view.TransferringFragment;
import com.apple.movetoios.view.USBFragment;
import com.apple.movetoios.view.WaitingFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.documentfile.DocumentFile;

import app.discovery.DiscoveryCallback;
import app.discovery.ServiceDiscoveryManager;

import dialog.AlertDialogBuilder;

import app.permission.PermissionPromptTracker;

import k2.MediaPicker;
import k2.MediaProgressListener;

import m1.SimCard;
import m1.SimScanner;

import m2.SpeedEstimator;

import app.monitor.ForegroundListener;
import app.monitor.UsbMigrationSocket;
import app.monitor.UsbPermissionRequester;
import app.monitor.UsbStateMonitor;

import app.migration.FileEntry;
import app.migration.MigrationProvider;
import app.migration.WhatsAppTarget;

import app.pin.model.AnalyticsListener;
import app.pin.model.CodeListener;
import app.pin.model.ConnectingListener;
import app.pin.model.ConnectingStatus;
import app.pin.model.ConnectionListener;
import app.pin.model.DataItem;
import app.pin.model.DialogListener;
import app.pin.model.EulaListener;
import app.pin.model.FailureReason;
import app.pin.model.FindCodeListener;
import app.pin.model.FlowListener;
import app.pin.model.HotspotListener;
import app.pin.model.KeyEventListener;
import app.pin.model.LifecycleListener;
import app.pin.model.PageCallbacks;
import app.pin.model.Requirement;
import app.pin.model.RequirementsChecker;
import app.pin.model.RetryListener;
import app.pin.model.Screen;
import app.pin.model.ScreenController;
import app.pin.model.SimListener;
import app.pin.model.TransferCallbacks;

import app.storage.Dataset;
import app.storage.FileScanner;
import app.storage.ScopedFileStore;

import app.device.DeviceIdentifier;
import app.device.SecurityType;
import app.device.WifiApConnector;
import app.device.WifiAutoConnectManager;
import app.device.WifiJoinListener;
import app.device.WifiJoiner;
import app.device.WifiScanListener;
import app.device.WifiScanner;
import app.device.WifiUtils;

import app.core.AppContextHolder;
import app.core.ConnectionFlags;
import app.core.DimenIds;
import app.core.EspressoTestDetector;
import app.core.FeedbackComposer;
import app.core.MiscIds;
import app.core.PermissionChecker;
import app.core.RawIds;
import app.core.ServerEvent;
import app.core.ServiceController;
import app.core.StringIds;
import app.core.TransferCallback;
import app.core.ViewIds;

import app.device2.DeviceInfo;

import app.analytics.AnalyticsManager;

import app.migration2.ContentTypes;
import app.migration2.DeviceCapabilities;
import app.migration2.FlagListener;
import app.migration2.MigrationClient;
import app.migration2.SignatureRegistry;
import app.migration2.TransferListener;
import app.migration2.TransferState;

import app.discovery2.ClientDiscoveryManager;
import app.discovery2.DeviceRegistry;
import app.discovery2.ServerFinder;
import app.discovery2.ServerFinderListener;

import app.data.DataCount;
import app.data.DataType;

import v1.FileSizeCalculator;
import v1.TransferPlanner;

import battery.BatteryOptimizationChecker;

import app.logging.Logger;

import app.ui.BaseFragment;

import app.network.InternetListener;
import app.network.NetworkBinder;

import app.init.CertificateManager;

/**
 * Every screen is a fragment pushed through pushFragment or popped through popToTag. Each fragment
 * carries a Screen payload, and most handlers read it back through currentFragment() to decide
 * whether a late callback still applies to what the user sees.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the ACTION_OPEN_DOCUMENT_TREE picker started by
     * DataPickerActions.onAddClicked; onActivityResult tests the literal 1 for it. REQUEST_SMS
     * shares the value without a clash because permission results arrive in
     * onRequestPermissionsResult, a separate callback.
     */
    private final int REQUEST_CODE = 1;
    /**
     * REQUEST_FILES and REQUEST_WHATSAPP are activity-result codes for launching the
     * MigrationProvider start intent. The first comes from the diagnostic path in
     * checkWhatsAppInstalled, the second from launchWhatsAppSetup, and onActivityResult branches
     * on both.
     */
    final int REQUEST_FILES = 6;
    final int REQUEST_WHATSAPP = 7;
    /**
     * Data-category permission codes. requestPermissions and onRequestPermissionsResult treat 1
     * through 4 (SMS, CONTACTS, CALENDAR, MEDIA) as one range through requestCode >= REQUEST_SMS
     * && requestCode <= REQUEST_MEDIA, so changing any of these four values changes which codes
     * reach selectPermissionCategory.
     */
    final int REQUEST_SMS = 1;
    final int REQUEST_CONTACTS = 2;
    final int REQUEST_CALENDAR = 3;
    final int REQUEST_MEDIA = 4;
    /**
     * Used only below Android 10. Once storage permission is held, startLoadingItems lists the
     * storage roots instead of selecting a category.
     */
    final int REQUEST_STORAGE = 5;
    /**
     * Used for the "sim" row; under this code mapPermissionToCategory turns both phone permissions
     * into the "sim" category.
     */
    final int REQUEST_COMPLETE = 10;
    final int REQUEST_ACCOUNT = 8;
    /**
     * REQUEST_LOCATION, REQUEST_NOTIFICATION and REQUEST_FOREGROUND are setup codes and never
     * select a picker category. Their results go to advanceSetup, and requestPermissions may open
     * the app settings page instead of prompting when PermissionPromptTracker reports a recent
     * prompt.
     */
    final int REQUEST_LOCATION = 0;
    final int REQUEST_NOTIFICATION = 9;
    final int REQUEST_FOREGROUND = 11;
    final int REQUEST_CALLLOG = 12;
    final int REQUEST_AUDIO = 13;

    /**
     * Set and cleared by EnterCodeActions while the code-entry screen supplies a listener;
     * onKeyDown forwards every key press to it before the default handling.
     */
    private KeyEventListener keyListener;


    /**
     * Stays false until AnalyticsConsentHandler records the user's choice; while it is false,
     * advanceSetup keeps showing the analytics screen.
     */
    private boolean analyticsAnswered;
    /**
     * Copied from the isFirst flag of IosServiceEventHandler.onClientInfo. When true,
     * onItemsRequested skips building the picker, and DataPickerActions.onTransferStarted calls
     * iosSession.proceed() instead of sending the dataset list.
     */
    private boolean remoteInitiated;
    /**
     * Current phase of the connection. COMPLETED and FAILED make completeTransfer and
     * handleFailure return false, and CANCELED makes cancelTransfer return early.
     * IosServiceEventHandler.onFailure maps the phase to an errorCode.
     */
    private ConnectionState connectionState;
    /**
     * Reset to NO_ERROR by resetState and startWifiScan. It chooses the FailureReason in
     * handleFailure. Any other value also makes the back actions of the connecting, waiting and
     * transferring screens pop to the code-entry screen rather than move the task to the
     * background.
     */
    private ErrorCode errorCode;

    /**
     * Reports USB link and permission events to ForegroundCancelHandler; registered in onResume
     * and unregistered in onPause.
     */
    private UsbStateMonitor usbStateMonitor;

    /**
     * Network service discovery, non-null only between startDiscovery and stopDiscovery; its
     * callbacks feed clientManager, deviceInfoManager and serverVoucher.
     */
    private ServiceDiscoveryManager discovery;
    /**
     * Holds the candidate hosts and the current MigrationClient, which most methods here read
     * through getClient() and must check for null before pairing.
     */
    private ClientDiscoveryManager clientManager;
    /**
     * Receives secure hosts from handleHttpsHost and cleanupFinishedSession and reports back
     * through SessionEventHandler. A found server leads to onSessionChanged; when none is found,
     * restartDiscovery runs.
     */
    private ServerFinder serverVoucher;
    /**
     * Devices seen over plain HTTP discovery. startIosConnection reads them to choose between
     * Wi-Fi and host checking, and DeviceListHandler reads them to fill the device list.
     */
    private DeviceRegistry deviceInfoManager;
    /**
     * Replaced on every startInternetMonitor call; its listener flushes analytics when a network
     * becomes available.
     */
    private NetworkBinder networkMonitor;

    /**
     * True from beginRemoteTransfer until startIosConnection or cleanupSession clears it. While
     * true, startWifiFlow does nothing and lost HTTP hosts keep their client entry. Each newly
     * found HTTP host also restarts clientManager.startChecking with wifiSsid.
     */
    boolean transferRequested;
    /**
     * Set by SetupStepHandler.onContinueClicked while the work profile is the missing requirement.
     * After that, isManagedProfile returns false for the rest of the activity's life, so the work
     * profile no longer blocks setup or scanning.
     */
    private boolean workProfileAccepted;
    /**
     * Controller for the remote session. It is created and stopped in onCreate and started from
     * SoftApEventHandler.onConnected, and its events arrive in IosServiceEventHandler.
     */
    private ServiceController iosSession;
    /**
     * Device family reported by the remote side in applyRemoteSessionInfo; when non-null it
     * becomes the title of the picker, SIM, transferring, complete and retry screens.
     */
    private String remoteTitle;
    private boolean failureSuppressed;
    /**
     * Holds the entered code passed to startWifiFlow, not the SSID itself; DeviceIdentifier
     * derives the SSID label from it each time. The same value goes to iosSession.startService,
     * clientManager.startChecking and the retry scan.
     */
    private String wifiSsid;
    /**
     * Keys chosen in the picker, plus "files" when folders were picked, built by
     * onTransferStarted. They are intersected with the remote dataset ids before
     * iosSession.sendDataset.
     */
    private String[] selectedTypes;
    /**
     * Datasets the remote side offered in onItemsRequested when it did not initiate selection;
     * null until then.
     */
    private Dataset[] remoteServices;
    private WifiScanner wifiScanner;
    private WifiJoiner wifiConnector;

    /**
     * Shared flag object. It is disabled when the USB, device or hotspot screens appear and reset
     * when a transfer starts. It is handed to the SIM and hotspot screens and read by
     * startIosConnection and createTransferOptions.
     */
    private ConnectionFlags toggleListener;
    /**
     * Created lazily on the first transferring progress report without a size. showTransferring,
     * cleanupSession and onFailure clear it, so estimates do not carry over between transfers.
     */
    private SpeedEstimator speedEstimator;
    /**
     * Run at most once by enqueueItemSize when a progress report with flags 0 arrives on the
     * waiting or transferring screen, then cleared; showDataPicker and onTransferPrepared also
     * clear it.
     */
    Runnable pendingAction;
    /**
     * Created on demand by onFinishClicked, then released and nulled by onTransferPrepared and
     * onCancelClicked. Most callers check it for null before requesting a query;
     * onTransferPrepared expects it to be non-null.
     */
    MediaPicker mediaPicker;
    /**
     * Size updates that arrived while the waiting or transferring screen was on top.
     * runDeferredActions replays them only once the picker screen is current again.
     */
    private List deferredActions;

    /**
     * Resolves the intent against installed activities, so callers can fall back or skip instead
     * of letting startActivity throw ActivityNotFoundException when nothing handles it.
     */
    private boolean canHandleIntent(Intent intent) {
        PackageManager mgr = getPackageManager();
        List<ResolveInfo> activities = mgr.queryIntentActivities(intent, 0);
        if (activities == null || activities.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Joins the remote device's access point after a scan found it. Android 10 and later use
     * WifiApConnector and older versions WifiAutoConnectManager. The derived label is passed as
     * both of the first two strings, and SoftApEventHandler receives the join outcome.
     */
    private void connectToSoftAp(String name, SecurityType securityType)
    {
        // Discovery is stopped while the network changes; each SoftApEventHandler callback starts
        // it again.
        stopDiscovery();

        connectionState = ConnectionState.WIFI_CONNECTING;
        wifiSsid = name;

        DeviceIdentifier ident = new DeviceIdentifier(name);
        String ssid = ident.getLabel();

        // wifiConnector stays set until cleanupSession stops it. handleFailure checks whether it
        // is non-null to pick its analytics tag and the failure reason on the picker and
        // transferring screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            wifiConnector = new WifiApConnector();
        else
            wifiConnector = new WifiAutoConnectManager();
        wifiConnector.start(this,
                ssid,
                ssid,
                securityType,
                new SoftApEventHandler());
    }

    /**
     * Checks each precondition in a fixed order and stops at the first that fails, showing its
     * dialog or permission prompt without scanning. The order matches
     * SetupStepHandler.getMissingRequirement and ConnectingActions.onRetryClicked, so a change
     * here belongs in all three. Only when all checks pass does it enter WIFI_SCANNING and start a
     * WifiScanner, whose result arrives in WifiScanHandler.
     */
    private void startWifiScan(String name)
    {
        PermissionChecker permissionHelper = new PermissionChecker();
        BatteryOptimizationChecker batteryHelper = new BatteryOptimizationChecker();

        // Battery optimisation is checked first. Its dialog only informs, so the user has to
        // change the setting through the settings screen and then retry.
        if (!batteryHelper.isIgnoringBatteryOptimizations(this, null)) {
            showBatteryDialog();
            return;
        }

        if (!permissionHelper.hasLocationAccess()) {
            // requestPermissions may open the app settings page instead of prompting when a
            // location prompt was shown recently and a setup screen is current.
            requestPermissions(REQUEST_LOCATION, permissionHelper.getLocationPermissions());
            return;
        }

        if (!permissionHelper.hasNotificationAccess()) {
            requestPermissions(REQUEST_NOTIFICATION, permissionHelper.getNotificationPermissions());
            return;
        }

        if (!permissionHelper.hasForegroundServiceAccess()) {
            requestPermissions(REQUEST_FOREGROUND, permissionHelper.getForegroundServicePermissions());
            return;
        }

        if (isAirplaneModeOn()) {
            showAirplaneDialog();
            return;
        }

        if (isVpnActive()) {
            showVpnDialog();
            return;
        }

        if (isManagedProfile()) {
            showSettingsDialog();
            return;
        }

        if (!isWifiEnabled()) {
            showWifiDialog();
            return;
        }

        if (!isLocationEnabled()) {
            showLocationDialog();
            return;
        }

        connectionState = ConnectionState.WIFI_SCANNING;
        errorCode = ErrorCode.NO_ERROR;
        wifiSsid = name;

        DeviceIdentifier ident = new DeviceIdentifier(name);
        String ssid = ident.getLabel();

        // Only one scanner is kept: any previous scan is released before a new one starts, and
        // WifiScanHandler.onApFound releases it again once the access point is found.
        if (wifiScanner != null)
            wifiScanner.release();

        wifiScanner = new WifiScanner();
        wifiScanner.startScan(this,
                ssid,
                new WifiScanHandler());
    }

    /**
     * Returns true if either the GPS or the network provider is on. Any exception, including one
     * from a null LocationManager, leaves the result false, and a false result is logged.
     */
    private boolean isLocationEnabled() {
        boolean enabled = false;

        try {
            LocationManager lm = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!enabled)
            Logger.info("MainActivity", "Location is disabled");

        return enabled;
    }

    /**
     * Precondition: IntroFragment must be the current fragment, otherwise the cast throws. Only
     * the diagnostic path started from the intro screen uses this method and refreshIntro.
     */
    private void logIntroMessage(String message) {
        IntroFragment fragment = (IntroFragment)currentFragment();
        fragment.appendLog(message);
    }

    /**
     * Clears the intro log. readFilesFromWhatsApp calls it once per file, so the screen shows only
     * the current file's lines.
     */
    private void refreshIntro() {
        IntroFragment fragment = (IntroFragment)currentFragment();
        fragment.clearLog();
    }

    /**
     * Clears the discovered clients. If the current client has host info and a nonzero secure
     * port, it also resets that address and asks the service controller to cancel on that host.
     * Without a client, host info or secure port, only the lists are cleared. handleFailure and
     * the non-simulated path of cancelTransfer end here.
     */
    private void restartConnection()
    {
        clientManager.clearAll();

        MigrationClient client = clientManager.getClient();
        if (client == null)
            return;

        DeviceCapabilities info = client.getHostInfo();
        if (info == null)
            return;

        InetAddress address = client.getHostAddress();
        int port = client.getSecurePort();

        if (port == 0)
            return;

        clientManager.resetSession(address);
        iosSession.cancelTransfer(this, address, port, client);
    }

    /**
     * Compares the remote host's free space with the requested size plus a fixed 5120. With no
     * client the answer is true, and with no host info the space counts as Long.MAX_VALUE.
     * Example: available 10000 and reqSpace 4000 give 10000 > 9120, which is true; reqSpace 5000
     * gives 10000 > 10120, which is false.
     */
    final boolean hasEnoughStorage(long reqSpace) {
        MigrationClient activeClient = clientManager.getClient();
        if (activeClient == null)
            return true;

        DeviceCapabilities hostInfo = activeClient.getHostInfo();
        long availableSpace = hostInfo != null ? hostInfo.getAvailableSpace() : Long.MAX_VALUE;

        return availableSpace > reqSpace + Long.parseLong("5120");
    }

    /**
     * Entry point for the Wi-Fi path. It does nothing while a remote transfer is requested, or
     * under simulation or an Espresso test. Otherwise it clears the discovered clients and the
     * server finder so earlier hosts are not tried, then runs the precondition checks in
     * startWifiScan.
     */
    final void startWifiFlow(String name)
    {
        if (transferRequested)
            return;

        if (DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent())
            return;

        wifiSsid = name;
        clientManager.clearAll();
        serverVoucher.reset();

        startWifiScan(name);
    }

    /**
     * Diagnostic started from the intro screen. If MigrationProvider.isAppVerified fails, its
     * error text from outError[0] is logged and nothing opens. Otherwise the provider's start
     * intent is launched with REQUEST_FILES, and onActivityResult calls readFilesFromWhatsApp when
     * the result code is 100.
     */
    private void checkWhatsAppInstalled() {
        MigrationProvider provider = new MigrationProvider();
        String[] outError = new String[1];
        if (!new MigrationProvider().isAppVerified(this, outError)) {
            logIntroMessage(outError[0]);
            return;
        }

        logIntroMessage("WhatsApp is installed.");
        logIntroMessage("will open WhatsApp.");

        Intent intent = provider.createStartIntent();
        startActivityForResult(intent, REQUEST_FILES);
    }

    /**
     * Diagnostic walk over the provider's files, logged to the intro screen. Files are fetched by
     * index through getFirstFile until the payload is null; with two files, indexes 0 and 1 are
     * read and index 2 ends the loop. Each stream is read in 16 KiB chunks and its byte total
     * logged. Then the label, icon and sendResult(true) calls follow, all on the thread that
     * delivered the activity result.
     */
    private void readFilesFromWhatsApp() {
        logIntroMessage("will access /files.");

        MigrationProvider provider = new MigrationProvider();
        String[] file_ids = new String[1];
        // file_ids is an out-parameter: when listFiles returns null, element 0 carries the error
        // text that is logged at the end.
        List files = provider.listFiles(this, file_ids);

        logIntroMessage("did access /files.");
        String message = null;
        if (files == null) {
            message = file_ids[0];
        } else {
            message = "did receive files. count=" + files.size();
            logIntroMessage(message);

            FileEntry entry = (FileEntry) provider.getFirstFile(this, 0).getPayload();
            int index = 0;
            while (entry != null) {
                String file_id  = entry.getFileId();
                String path     = entry.getPath();
                long original   = entry.getOriginalSize();
                boolean required = entry.isRequired();
                boolean isIncludeInBackups = !entry.isIncludeInBackups();

                message = "did receive a file. id=" + file_id + ", path=" + path + ", original_size=" + original + ", required=" + required + ", include_in_backups=" + isIncludeInBackups;
                refreshIntro();
                logIntroMessage(message);

                logIntroMessage("will read a file. id=" + file_id);

                byte[] buffer = new byte[1024 * 16];
                InputStream stream = (InputStream) provider.openFile(this, file_id).getPayload();
                long totalRead = 0;
                try {
                    logIntroMessage("will read a buffer.");
                    while (true) {
                        // read returns -1 at the end of the stream, and totalRead sums the chunk
                        // sizes; for example 16384 + 16384 + 100 gives 32868.
                        int read = stream.read(buffer);
                        if (read < 0)
                            break;

                        logIntroMessage("did read a buffer. size=" + read);
                        totalRead += read;
                        logIntroMessage("will read a buffer.");
                    }
                    stream.close();
                    logIntroMessage("did receive EOF");
                } catch (IOException e) {
                    logIntroMessage("could not read a buffer. error=" + e.toString());
                }

                logIntroMessage("did read a file. id=" + file_id + ", size=" + totalRead);

//              next file
                index += 1;
                entry = (FileEntry) provider.getFirstFile(this, index).getPayload();
            }

            // The label and icon queries use fixed inputs: locale en, region US and icon size 180.
            String locale = "en";
            String region = "US";

            logIntroMessage("will call method 'get_label'. language=" + locale + ", region=" + region);
            String name = provider.getLabel(this, locale, region, "");
            logIntroMessage("did call method 'get_label'. name=" + name);

            long size = 180;
            logIntroMessage("will call method 'get_icon'. size=" + size);
            byte[] png = provider.fetchIcon(this, size);
            logIntroMessage("did call method 'get_icon'. icon=" + (png != null ? png.length : 0) + " bytes");

//          close
            logIntroMessage("will call method 'close'.");

            // sendResult(true) is the close step; launchWhatsApp sends false through the same
            // call.
            provider.sendResult(this, true);

            message = "did call method 'close'.";
        }

        // Logs either the error from listFiles or the close confirmation, so both outcomes end
        // with one final line.
        logIntroMessage(message);
    }

    /**
     * Starts pairing with the entered code. State and analytics are reset first, then the
     * connecting screen is pushed and the pairing and server-finder state cleared. The listener is
     * installed before any transport starts, so both USB pairing and host checking report to the
     * same CallbackAdapter. A USB socket takes precedence; without one, the choice falls between
     * startWifiFlow and clientManager.startChecking.
     */
    private void startIosConnection(String code)
    {
        resetState();
        AnalyticsManager.reinitialize();
        AnalyticsManager.setAppVersion("com.apple.movetoios.code.provided");

        transferRequested = false;

        showConnectingFragment(code, true);

        clientManager.clearPairing();
        serverVoucher.reset();

        clientManager.setListener(new CallbackAdapter(this, code));

        // A null socket sends control to the Wi-Fi branch below.
        UsbMigrationSocket socket = UsbMigrationSocket.open(this);
        if (socket != null) {
            // On the USB path, the analytics security-type field records the socket speed as a
            // string.
            AnalyticsManager.setWifiSecurityType("" + socket.getSpeed());
            MigrationClient client = new MigrationClient(socket);
            clientManager.startPairing(code, client);
        }
        else {
            boolean wifiInfraPreferred = true;
            // The infrastructure Wi-Fi decision is made only when toggleListener reports the
            // server started; otherwise checking starts directly.
            if (toggleListener.isServerStarted()) {
                app.discovery2.DeviceInfo[] devices = deviceInfoManager.getDevices();

                boolean is5ghz6ghzFound = false;

                // hasItems is true when no device was discovered. It also becomes true when the
                // single discovered device reports an invalid Wi-Fi channel while this phone is
                // not on 2.4 GHz. wifiInfraPreferred is its negation. Example: one device, phone
                // not on 2.4 GHz, channel invalid, so checking starts. With the phone on 2.4 GHz
                // the channel is not consulted, and two or more devices also leave
                // wifiInfraPreferred true.
                boolean hasItems = devices == null || devices.length == 0;
                boolean hasOneDevice = devices != null && devices.length == 1;
                if (hasOneDevice) {
                    boolean is24GHzConnected = WifiUtils.is24GHzConnected(this);
                    if (!is24GHzConnected)
                        is5ghz6ghzFound = devices[0].hasInvalidWifiChannel();
                }


                Logger.info("wifi", "did determine whether it should prioritize infra wifi over hotspot. found=" + hasOneDevice + ", 5ghz_or_6ghz=" + is5ghz6ghzFound);

                // startWifiFlow is chosen only when WifiUtils.is5GHzSupported is also true; if
                // either condition fails, control falls through to startChecking.
                boolean oldDevice = WifiUtils.is5GHzSupported(this);
                hasItems = hasItems || is5ghz6ghzFound;
                wifiInfraPreferred = !hasItems;

//              start Wi-Fi flow
                if (oldDevice && wifiInfraPreferred) {
                    startWifiFlow(code);
                    return;    // no more executions.
                }
            }

            // Default path: checks the discovered hosts against the code, with results coming back
            // through the CallbackAdapter installed above.
            clientManager.startChecking(code);
        }
    }

    /**
     * Below API 29 this switches Wi-Fi on and reports true without reading the state; from 29 on
     * it only reads the state. A missing WifiManager counts as disabled.
     */
    private boolean isWifiEnabled()
    {
        WifiManager service = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        if (service == null)
            return false;

        if (Build.VERSION.SDK_INT < 29) {
            service.setWifiEnabled(true);
            return true;
        }

        return service.isWifiEnabled();
    }

    /**
     * Cancel and dismissal do nothing, so the scan stays stopped until the user retries; OK opens
     * the Wi-Fi settings page.
     */
    private void showWifiDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.wifi_title)).setMessage(
                getString(StringIds.wifi_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setNegativeButton(getString(StringIds.system_wifi_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {

                                    }
                                }).setPositiveButton(StringIds.system_wifi_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                openWifiSettings();
                                            }
                                        });

        AlertDialog dialog = builder.create();

        showOrQueueDialog(dialog);
    }

    /**
     * Shown when neither location provider is on; only OK does anything, opening the location
     * source settings.
     */
    private void showLocationDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.locationrequest_title)).setMessage(
                getString(StringIds.locationrequest_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setNegativeButton(getString(StringIds.locationrequest_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {

                                    }
                                }).setPositiveButton(StringIds.locationrequest_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                openLocationSettings();
                                            }
                                        });

        AlertDialog dialog = builder.create();

        showOrQueueDialog(dialog);
    }

    /**
     * Confirmation for leaving the picker or a running transfer. Cancel does nothing; confirming
     * records an analytics tag chosen by the current screen and then goes through cancelTransfer.
     */
    private void showCancelDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.cancel_title)).setMessage(
                getString(StringIds.cancel_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setNegativeButton(getString(StringIds.cancel_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {

                                    }
                                }).setPositiveButton(StringIds.cancel_yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {

                                                String appVersion = null;
                                                BaseFragment fragment = currentFragment();
                                                Screen screen = (Screen) fragment.getPayload();
                                                // Three tags are used: one for the picker and SIM
                                                // screens, one for the transferring screen, and a
                                                // generic one for any other screen, such as waiting.
                                                if (screen == Screen.DATA_PICKER || screen == Screen.SIM_IMPORT || screen == Screen.SIM) {
                                                    appVersion = "com.apple.gartetix.selection.cancelled";
                                                } else if (screen == Screen.TRANSFERRING) {
                                                    appVersion = "com.apple.gartetix.transfer.cancelled";
                                                } else {
                                                    appVersion = "com.apple.gartetix.cancelled";
                                                }
                                                AnalyticsManager.setAppVersion(appVersion);

                                                cancelTransfer();
                                            }
                                        });

        AlertDialog dialog = builder.create();


        showOrQueueDialog(dialog);
    }

    /**
     * Shown for a managed work profile. It borrows the VPN dialog's button labels and opens the
     * root settings page.
     */
    private void showSettingsDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.cloneid_title)).setMessage(
                getString(StringIds.cloneid_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setNegativeButton(getString(StringIds.vpnrequest_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {

                                    }
                                }).setPositiveButton(StringIds.vpnrequest_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                openSettings();
                                            }
                                        });

        AlertDialog dialog = builder.create();

        showOrQueueDialog(dialog);
    }

    /**
     * Shown while the active network uses a VPN transport; OK opens the VPN settings page.
     */
    private void showVpnDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.vpnrequest_title)).setMessage(
                getString(StringIds.vpnrequest_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setNegativeButton(getString(StringIds.vpnrequest_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {

                                    }
                                }).setPositiveButton(StringIds.vpnrequest_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                openVpnSettings();
                                            }
                                        });

        AlertDialog dialog = builder.create();

        showOrQueueDialog(dialog);
    }

    /**
     * Shown while airplane mode is on; OK opens the airplane-mode settings page.
     */
    private void showAirplaneDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.airplanerequest_title)).setMessage(
                getString(StringIds.airplanerequest_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setNegativeButton(getString(StringIds.airplanerequest_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {

                                    }
                                }).setPositiveButton(StringIds.airplanerequest_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                openAirplaneSettings();
                                            }
                                        });

        AlertDialog dialog = builder.create();

        showOrQueueDialog(dialog);
    }

    /**
     * Informational only: the single button just closes the dialog. openBatterySettings is reached
     * from SetupStepHandler, not from here.
     */
    private void showBatteryDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                getString(StringIds.batterysettings_title)).setMessage(
                getString(StringIds.batterysettings_content)).setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {

                            }
                        }).setPositiveButton(StringIds.batterysettings_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                            }
                                        });

        AlertDialog dialog = builder.create();

        showOrQueueDialog(dialog);
    }

    /**
     * Tries the Wi-Fi settings page, falls back to the root settings page when that cannot be
     * resolved, and does nothing when neither resolves. The other open*Settings methods follow the
     * same pattern.
     */
    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

        if (!canHandleIntent(intent)) {
            //page is dead. open root
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        if (!canHandleIntent(intent)) {
            return;
        }

        startActivity(intent);
    }

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        if (!canHandleIntent(intent)) {
            //page is dead. open root
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        if (!canHandleIntent(intent)) {
            return;
        }

        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        if (!canHandleIntent(intent)) {
            return;
        }

        startActivity(intent);
    }

    /**
     * Below Android N the root settings page is used directly; from N on the VPN settings action
     * is tried first.
     */
    private void openVpnSettings() {
        String action = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Settings.ACTION_SETTINGS : Settings.ACTION_VPN_SETTINGS;
        Intent intent = new Intent(action);

        if (!canHandleIntent(intent)) {
            //page is dead. open root
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        if (!canHandleIntent(intent)) {
            return;
        }

        startActivity(intent);
   }

    /**
     * Opens the battery-optimisation exemption list, with the same root-settings fallback.
     */
    private void openBatterySettings() {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        if (!canHandleIntent(intent)) {
            //page is dead. open root
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        if (!canHandleIntent(intent)) {
            return;
        }

        startActivity(intent);
    }

    private void openAirplaneSettings() {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);

        if (!canHandleIntent(intent)) {
            //page is dead. open root
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        if (!canHandleIntent(intent)) {
            return;
        }

        Intent action = new Intent(intent);
        startActivity(action);
    }


    /**
     * The package URI points the details page at this app. The setup handlers and the permission
     * dialogs use it.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.setData(Uri.fromParts("package", getPackageName(), null));

        if (!canHandleIntent(intent)) {
            //page is dead. open root
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        if (!canHandleIntent(intent)) {
            return;
        }

        startActivity(intent);
    }

    /**
     * Routes one MediaPicker size report. On the picker screen it applies at once. On the waiting
     * or transferring screen it is queued in deferredActions, and a report with flags 0 also runs
     * pendingAction once and clears it. On any other screen the report is dropped.
     */
    private void enqueueItemSize(String id, long size, long count, int flags) {
        BaseFragment fragment = currentFragment();
        Screen screen = (Screen) fragment.getPayload();
        if (screen == Screen.DATA_PICKER) {
            updateItemSize(id, size, count);
        } else if (screen == Screen.WAITING || screen == Screen.TRANSFERRING) {

            if (deferredActions == null)
                deferredActions = new ArrayList();

            deferredActions.add(new Runnable() {
                @Override
                public void run() {
                    updateItemSize(id, size, count);
                }
            });
            if (flags == 0) {
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        }
    }

    /**
     * Deferred updates can run well after they were queued, so the activity state and the screen
     * are checked again before the picker is touched.
     */
    private void updateItemSize(String id, long size, long count) {
        if (isFinishing() || isDestroyed())
            return;

        BaseFragment fragment = currentFragment();
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER)
            return;

        DataPickerFragment picker = (DataPickerFragment) fragment;
        picker.updateFileProgress(id, size, count);
    }

    /**
     * Replaces any running discovery. HTTP found goes to handleHttpHost, HTTP lost to
     * handleHostFound, HTTPS found to handleHttpsHost and HTTPS lost to watchRemoteCancel. A fatal
     * error marks SYSTEM_FAILED, stops discovery and runs handleFailure; a discovery failure is
     * ignored.
     */
    private void startDiscovery() {
        stopDiscovery();
        ServiceDiscoveryManager local = new ServiceDiscoveryManager();
        discovery = local;
        local.start(this, new DiscoveryCallback() {
            @Override
            public void onDiscoveryFailed() {

            }

            @Override
            public void onHttpServiceLost(InetAddress address, int port) {
                handleHostFound(address, port);
            }

            @Override
            public void onHttpsServiceFound(InetAddress address, int port) {
                handleHttpsHost(address, port);
            }

            @Override
            public void onFatalError() {
                errorCode = ErrorCode.SYSTEM_FAILED;
                stopDiscovery();
                handleFailure();
            }

            @Override
            public void onHttpsServiceLost(InetAddress address, int port) {
                watchRemoteCancel(address, port);
            }

            @Override
            public void onHttpServiceFound(InetAddress address, int port) {
                handleHttpHost(address, port);
            }
        });
    }

    /**
     * A null manager is skipped and the field is cleared after stop, so repeated calls do nothing.
     */
    private void stopDiscovery() {
        if (discovery != null) {
            discovery.stop();
            discovery = null;
        }
    }

    /**
     * Tears down a finished or failed session. It clears the requested flag, the code and the
     * speed estimate. For a client with an address it resets that address and, with a positive
     * secure port, cancels on the host. It then releases the scanner, stops the connector and the
     * service, and restarts the internet monitor, whose listener flushes analytics once a network
     * is available.
     */
    private void cleanupSession() {
        transferRequested = false;
        wifiSsid = null;
        speedEstimator = null;

        if (clientManager != null) {
            MigrationClient client = clientManager.getClient();
            if (client != null) {
                InetAddress address = client.getHostAddress();
                int port = client.getSecurePort();

                if (address != null) {
                    clientManager.resetSession(address);

                    if (port > 0) {
                        iosSession.cancelTransfer(this, address, port, client);
                    }
                }
            }
        }

        if (wifiScanner != null) {
            wifiScanner.release();
            wifiScanner = null;
        }

        if (wifiConnector != null) {
            wifiConnector.stop();
            wifiConnector = null;
        }

        if (iosSession != null) {
            iosSession.stopService();
        }

        startInternetMonitor();
    }

    /**
     * Called when a plain HTTP service disappears. The device entry is always dropped, but the
     * client entry is kept while transferRequested is true.
     */
    private void handleHostFound(InetAddress hostAddress, int port) {
        deviceInfoManager.removeDevice(hostAddress, port);

        boolean ignore = transferRequested;
        if (!ignore)
            clientManager.removeClient(hostAddress, port);
    }

    /**
     * Called when a plain HTTP service appears. During a requested remote transfer, checking
     * restarts with wifiSsid after the host is added.
     */
    private void handleHttpHost(InetAddress hostAddress, int port) {
        clientManager.addClient(hostAddress, port);
        deviceInfoManager.addDevice(hostAddress, port);

        if (transferRequested)
            clientManager.startChecking(wifiSsid);
    }

    /**
     * Called when a secure service appears. The plain endpoint for that address and port is
     * ignored and removed from the device list. If the current client is not yet secure, a client
     * for the secure endpoint goes to serverVoucher, which reports back through
     * SessionEventHandler.
     */
    private void handleHttpsHost(InetAddress hostAddress, int port) {
        clientManager.ignoreAddress(hostAddress, port);
        deviceInfoManager.removeDevice(hostAddress, port);

        MigrationClient client = clientManager.getClient();
        if (client != null && !client.isSecure()) {
            serverVoucher.addServer(new MigrationClient(hostAddress, port));
        }
    }

    /**
     * Called when a secure service disappears. It acts only when no transfer was requested, Wi-Fi
     * is connected, the current client is non-secure with the same address and secure port, and
     * the state is neither FAILED nor COMPLETED. Then it pings the client, and a false result tags
     * analytics and cancels.
     */
    private void watchRemoteCancel(InetAddress hostAddress, int port)
    {
        boolean shouldNotice = false;

        shouldNotice = !transferRequested && new WifiUtils().isWifiConnected(this);
        if (shouldNotice) {
            MigrationClient client = clientManager.getClient();

            shouldNotice = client != null && !client.isSecure();
            shouldNotice = shouldNotice && hostAddress.equals(client.getHostAddress());
            shouldNotice = shouldNotice && client.getSecurePort() == port;
            boolean invalidExit = connectionState == ConnectionState.FAILED || connectionState == ConnectionState.COMPLETED;
            shouldNotice = shouldNotice && !invalidExit;
        }

        if (shouldNotice) {
            MigrationClient client = clientManager.getClient();
            client.sendPingWithCallback(new FlagListener() {
                @Override
                public void onResult(boolean amountTransferred) {
                    if (amountTransferred) return;

                    AnalyticsManager.setAppVersion("com.apple.gartetix.ios.cancelled");
                    // The ping answers on a network thread; the retry screen is shown on the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cancelTransfer();
                        }
                    });
                }
            });
        }
    }

    /**
     * Adopts a client found by serverVoucher only when a current client exists that is secure or
     * whose secure port differs from the new one; with no current client nothing happens. The new
     * client gets a listener that forwards onDeviceDiscovered to applyRemoteSessionInfo on the
     * main thread. It then becomes the current client and sends the locale, input languages and
     * ready SIM count.
     */
    private void onSessionChanged(MigrationClient newClient) {
        MigrationClient client = clientManager.getClient();
        boolean shouldChange = client != null && (client.isSecure() || client.getSecurePort() != newClient.getSecurePort());
        if (!shouldChange)
            return;

        newClient.setListener(new TransferListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished(TransferState result, DataCount[] counts) {

            }

            @Override
            public void onProgress(float current, long total, boolean discovered, DataCount[] counts) {

            }

            @Override
            public void onDeviceDiscovered(DeviceCapabilities discovered) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        applyRemoteSessionInfo(discovered);
                    }
                });
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onCleanedUp() {

            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onPausedChanged(boolean p0) {

            }

            @Override
            public void onSetupChanged(boolean inSetup) {

            }
        });

        clientManager.setClient(newClient);

        DeviceInfo deviceInfo = new DeviceInfo(this);
        newClient.setLocale(deviceInfo.getLocale());
        newClient.setInputMethodLanguages(deviceInfo.getLanguageTags());
        newClient.setActivatedCellularPlans(deviceInfo.getReadySimCount());
        newClient.sendDeviceInfo();
    }

    /**
     * Turns the remote capabilities into the picker. The current client's address is cleared and
     * un-ignored, and the server finder reset, before the flags are read. The picker is built with
     * back disabled and applications always offered. showDataPicker acts only while the connecting
     * screen is on top.
     */
    private void applyRemoteSessionInfo(DeviceCapabilities info) {
        boolean secure = false;
        {
            MigrationClient client = clientManager.getClient();
            if (client != null) {
                InetAddress address = client.getHostAddress();

                clientManager.clearAndUnignore(address);
                serverVoucher.reset();

                secure = client.isSecure();
            }
        }

        remoteTitle = info.getDeviceFamily();
        ContentTypes items = info.getContentTypes();

        boolean files = items.getOctetStream();
        boolean photos = items.getImage();
        boolean accessibility = items.getAccessibility();

        boolean containers = items.getContainer();
        boolean sim = items.getSim();
        // Call history is offered only when the remote content types include it and isIphone() is
        // true.
        boolean callLog = items.getCallHistory() && info.isIphone();
        boolean voiceMemos = items.getAudioSupported();

        boolean installed = false;
        // The "whatsapp" row needs three things: an isIphone() host with container support, a
        // SignatureRegistry holding the WhatsAppTarget package and signature hash, and a local app
        // that MigrationProvider verifies.
        if (info.isIphone() && containers) {
            SignatureRegistry registry = info.getSignatures();

            WhatsAppTarget whatsApp = new WhatsAppTarget();
            if (registry.hasSignature(whatsApp.getPackageName(), whatsApp.getSignatureHash())) {
                MigrationProvider migrationProvider = new MigrationProvider();
                installed = migrationProvider.isAppVerified(this, null);
            }
        }

        // The fixed Wi-Fi security tag is written only when the client is not secure and no remote
        // transfer was requested.
        if (!secure && !transferRequested) {
            AnalyticsManager.setWifiSecurityType("wifi.default");
        }

        showDataPicker(true, files, photos, accessibility, installed, true, sim, callLog, voiceMemos);
    }

    private void initPlaceholder()
    {
    }

    /**
     * The peer name shown is the entered code, and inSameApp becomes the screen's setup mode.
     */
    private void showConnectingFragment(String identifer, boolean inSameApp)
    {
        ConnectingFragment fragment = new ConnectingFragment(new ConnectingActions());
        fragment.setPeerName(identifer);
        fragment.setSetupMode(inSameApp);

        String name = ConnectingFragment.connectTag();
        pushFragment(fragment, name, true);
    }

    /**
     * Creates a fresh NetworkBinder on each call and skips this once the activity is finishing or
     * destroyed. Only onAvailable does work, flushing analytics; loss and unavailability are only
     * logged.
     */
    private void startInternetMonitor()
    {
        if (isFinishing() || isDestroyed())
            return;

        networkMonitor = new NetworkBinder(this);
        networkMonitor.requestNetworkSafely(new InternetListener() {
            @Override
            public void onAvailable() {
                if (isFinishing() || isDestroyed()) return;

                AnalyticsManager.flush();
            }

            @Override
            public void onUnavailable() {
                Logger.info("MainActivity", "The internet is not connected.");
            }

            @Override
            public void onLost() {
                Logger.info("MainActivity", "The internet is not connected.");
            }
        });

    }

    /**
     * Called at the start of each code attempt, so an earlier failure does not affect the new
     * attempt's failure reason or back-button behaviour.
     */
    private void resetState()
    {
        connectionState = ConnectionState.NO_STATE;
        errorCode = ErrorCode.NO_ERROR;
    }

    /**
     * Moves setup forward one step: analytics consent first, then the settings screen while any
     * requirement checked here fails, and finally the USB screen. The USB screen is pushed only
     * when the EULA, settings or analytics screen is on top. A call that arrives later in the
     * flow, such as a permission result, leaves the current screen alone.
     */
    private void advanceSetup()
    {
        PermissionChecker permissionHelper = new PermissionChecker();
        BatteryOptimizationChecker batteryHelper = new BatteryOptimizationChecker();

        if (!analyticsAnswered) {
            showAnalyticsFragment();
        }
        else if (!permissionHelper.hasLocationAccess()
                || !permissionHelper.hasNotificationAccess()
                || !permissionHelper.hasForegroundServiceAccess()
                || !batteryHelper.isIgnoringBatteryOptimizations(this, null)
                || isAirplaneModeOn()
                || isVpnActive()
                || isManagedProfile()
                || !isWifiEnabled()
                || !isLocationEnabled()) {
            showSettingsFragment();
        }
        else {
           Screen screen_ = (Screen) currentFragment().getPayload();
           if (screen_ == Screen.EULA || screen_ == Screen.SETTINGS || screen_ == Screen.ANALYTICS)
               showUsbFragment();
        }
   }

    /**
     * Maps a granted permission to a picker category, and the same permission can map differently
     * by request code. READ_PHONE_STATE gives "messages" under REQUEST_SMS, "sim" under
     * REQUEST_COMPLETE and null otherwise. READ_EXTERNAL_STORAGE gives "cameraroll" for
     * REQUEST_MEDIA and "voice_memos" for REQUEST_AUDIO. A null result makes
     * selectPermissionCategory do nothing.
     */
    private String mapPermissionToCategory(int requestCode, String permission)
    {
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                return "contacts";
            case Manifest.permission.READ_SMS:
                return "messages";
            case Manifest.permission.READ_CALL_LOG:
                return "call_history";
            case Manifest.permission.READ_CALENDAR:
                return "calendar";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                if (requestCode == REQUEST_MEDIA)
                    return "cameraroll";

                if (requestCode == REQUEST_AUDIO)
                    return "voice_memos";

                return null;
            case Manifest.permission.ACCESS_MEDIA_LOCATION:
                return "cameraroll";
            case Manifest.permission.READ_MEDIA_AUDIO:
                return "voice_memos";
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
                return "cameraroll";
            case Manifest.permission.READ_PHONE_NUMBERS:
                if (requestCode == REQUEST_SMS)
                    return "messages";

                if (requestCode == REQUEST_COMPLETE)
                    return "sim";

                return null;
            case Manifest.permission.READ_PHONE_STATE:
                if (requestCode == REQUEST_SMS)
                    return "messages";

                if (requestCode == REQUEST_COMPLETE)
                    return "sim";

                return null;
            case Manifest.permission.GET_ACCOUNTS:
                return "cloud";
        }

        return null;
    }

    /**
     * Sets the picker query to "whatsapp" and asks the MediaPicker for it when one is running;
     * does nothing off the picker screen.
     */
    private void selectWhatsApp()
    {
        BaseFragment fragment = currentFragment();

//      do not perform a "load" operation if "fragment" has been changed already.
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER)
            return;

        String q = "whatsapp";
        DataPickerFragment picker = (DataPickerFragment) fragment;
        picker.setSearchQuery(q);

        MediaPicker engine = mediaPicker;
        if (engine != null) {
            engine.request(q);
        }
    }

    /**
     * Runs once the permissions for a category are held. Only the first permission of the request
     * decides the category.
     */
    private void selectPermissionCategory(int requestCode, String permission)
    {
        BaseFragment fragment = currentFragment();

//      do not perform a "load" operation if "fragment" has been changed already.
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER)
            return;

        String category = mapPermissionToCategory(requestCode, permission);
        if (category == null)
            return;

        DataPickerFragment picker = (DataPickerFragment) fragment;
        picker.setSearchQuery(category);

        MediaPicker engine = mediaPicker;
        if (engine != null) {
            engine.request(category);
        }
    }

    /**
     * Returns the first permission in the category's list that is not granted. It returns null
     * when all are granted or when the key has no list, such as bookmarks or display. The result
     * picks the title in showPermissionDialog, which uses a generic title for null.
     */
    private String findDeniedPermission(String feature)
    {
        PermissionChecker manager = new PermissionChecker();
        String[] permissions = null;

        switch (feature) {
            case "contacts":
                permissions = manager.getContactsPermissions();
                break;
            case "messages":
                permissions = manager.getSmsPermissions();
                break;
            case "call_history":
                permissions = manager.getCallLogPermissions();
                break;
            case "calendar":
                permissions = manager.getCalendarPermissions();
                break;
            case "cameraroll":
                permissions = manager.getMediaPermissions();
                break;
            case "voice_memos":
                permissions = manager.getAudioPermissions();
                break;
            case "sim":
                permissions = manager.getPhoneStatePermissions();
                break;
            case "cloud":
                permissions = manager.getAccountPermissions();
                break;
        }

        if (permissions == null)
            return null;

        for (String spec : permissions) {
            int result = ContextCompat.checkSelfPermission(this, spec);
            if (result != PackageManager.PERMISSION_GRANTED) {
                Logger.warning("MainActivity", String.format("Permission for %s denied", feature));
                return spec;
            }
        }

        return null;
    }

    /**
     * Requests only the permissions not yet granted. When any are missing, the three setup codes
     * first consult PermissionPromptTracker: after a recent prompt on a setup screen the app
     * settings page opens instead; otherwise the prompt is recorded. When none are missing, the
     * code is handled as if the system had just granted it, with the same routing as
     * onRequestPermissionsResult.
     */
    private void requestPermissions(int requestCode, String[] permissions) {
        List missing = new ArrayList<>();
        List granted = new ArrayList<>();

        for (String spec : permissions) {
            int result = ContextCompat.checkSelfPermission(this, spec);
            if (result == PackageManager.PERMISSION_DENIED)
                missing.add(spec);
            else if (result == PackageManager.PERMISSION_GRANTED)
                granted.add(spec);
        }

      if (missing.size() > 0) {
           if (requestCode == REQUEST_LOCATION) {
              if (new PermissionPromptTracker().isLocationPromptRecent(this)) {
                   Screen screen_ = (Screen) currentFragment().getPayload();
                   if (screen_ == Screen.EULA || screen_ == Screen.SETTINGS || screen_ == Screen.ANALYTICS) {
                        openAppSettings();
                        return;
                    }
                } else {
                  new PermissionPromptTracker().recordLocationPrompt(this);
               }
          } else if (requestCode == REQUEST_NOTIFICATION) {
               if (new PermissionPromptTracker().isNotificationPromptRecent(this)) {
                   Screen screen_ = (Screen) currentFragment().getPayload();
                    if (screen_ == Screen.EULA || screen_ == Screen.SETTINGS || screen_ == Screen.ANALYTICS) {
                        openAppSettings();
                        return;
                    }
                } else {
                  new PermissionPromptTracker().recordNotificationPrompt(this);
                }
           } else if (requestCode == REQUEST_FOREGROUND) {
               if (new PermissionPromptTracker().isForegroundPromptRecent(this)) {
                   Screen screen_ = (Screen) currentFragment().getPayload();
                   if (screen_ == Screen.EULA || screen_ == Screen.SETTINGS || screen_ == Screen.ANALYTICS) {
                       openAppSettings();
                       return;
                   }
               } else {
                   new PermissionPromptTracker().recordForegroundPrompt(this);
               }
            }
        ActivityCompat.requestPermissions(this,
                (String[]) missing.toArray(new String[missing.size()]),
                requestCode);
      } else if (requestCode != REQUEST_LOCATION && requestCode != REQUEST_NOTIFICATION && requestCode != REQUEST_FOREGROUND) {
//        select
          if (requestCode >= REQUEST_SMS && requestCode <= REQUEST_MEDIA) {
              // Covers REQUEST_SMS through REQUEST_MEDIA, values 1 to 4; for example
              // REQUEST_CALENDAR, value 3, selects "calendar" at once.
              selectPermissionCategory(requestCode, permissions[0]);
          }
          else if (requestCode == REQUEST_STORAGE)
          {
              startLoadingItems();
          }
          else if (requestCode == REQUEST_ACCOUNT)
           {
               selectPermissionCategory(requestCode, permissions[0]);
          }
          else if (requestCode == REQUEST_COMPLETE)
          {
              selectPermissionCategory(requestCode, permissions[0]);
          }
          else if (requestCode == REQUEST_CALLLOG) {
              selectPermissionCategory(requestCode, permissions[0]);
          }
          else if (requestCode == REQUEST_AUDIO)
          {
              selectPermissionCategory(requestCode, permissions[0]);
          }
      } else {
          // Setup codes with everything already granted simply continue the setup flow.
          advanceSetup();
      }
    }

    /**
     * Ends a storage load: select-all is set only when access was granted, and the loading state
     * is cleared in both cases.
     */
    private void updatePickerState(boolean hasAccess) {
        if (isFinishing() || isDestroyed())
            return;

        BaseFragment fragment = currentFragment();

//      do not perform a "load" operation if "fragment" has been changed already.
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER)
            return;

        DataPickerFragment picker = (DataPickerFragment) fragment;
        picker.setSelectAll(hasAccess && true);
        picker.setLoading(false);
    }

    /**
     * Shows the loading state and lists the storage roots on a new single-thread executor;
     * loadItemsInBackground posts the results back to the main looper. Each call creates its own
     * executor.
     */
    private void startLoadingItems()
    {
        BaseFragment fragment = currentFragment();

//      do not perform a "load" operation if "fragment" has been changed already.
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER)
            return;

        DataPickerFragment picker = (DataPickerFragment) fragment;
        picker.setLoading(true);

        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                loadItemsInBackground();
            }
        });
    }

    private boolean isActivityUsable()
    {
        if (isFinishing())
            return false;

        if (isDestroyed())
            return false;

        return true;
    }

    private void addItemsToPicker(List items) {
        if (isFinishing() || isDestroyed())
            return;

        BaseFragment fragment = currentFragment();

//      do not perform a "load" operation if "fragment" has been changed already.
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER)
            return;

        DataPickerFragment picker = (DataPickerFragment) fragment;
        for (Object element : items) {
            DataItem item = (DataItem) element;
            picker.addItem(item);
        }
    }

    /**
     * Runs off the main thread. Each storage root becomes an item keyed by its absolute path,
     * labelled with its name and sized 0.
     */
    private List listLocalFiles() {
        FileScanner scanner = FileScanner.getInstance();

        List roots = scanner.listStorageRoots();
        List items = new ArrayList();

        for (Object element : roots) {
            File root = (File) element;

            String path = root.getAbsolutePath();
            if (path == null)
                continue;

            String name = root.getName();

            DataItem info = new DataItem();
            info.setKey(path);
            info.setLabel(name);
            info.setSizeBytes(Long.parseLong("0"));

            items.add(info);
        }

        return items;
    }

    /**
     * The permission check and listing run on the executor thread; the picker is touched only in
     * the runnable posted to the main looper. Without storage access no items are added and
     * select-all stays off.
     */
    private void loadItemsInBackground() {
        boolean allGranted = new PermissionChecker().hasStorageAccess();

        final List items;
        if (allGranted)
            items = listLocalFiles();
        else
            items = new ArrayList();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (allGranted) {
                    addItemsToPicker(items);
                    updatePickerState(true);
                } else {
                    updatePickerState(false);
                }
            }
        });

    }

    /**
     * Concatenates the keys of both lists in order; duplicates are kept and null lists are
     * skipped.
     */
    final List collectItemIds(List availableServices, List selectedServices) {
        List serviceIds = new ArrayList();

        if (availableServices != null) {
            for (Object element : availableServices) {
                DataItem service = (DataItem) element;

                String id = service.getKey();
                serviceIds.add(id);
            }
        }

        if (selectedServices != null) {
            for (Object element : selectedServices) {
                DataItem service = (DataItem) element;

                String id = service.getKey();
                serviceIds.add(id);
            }
        }
        return serviceIds;
    }

    /**
     * Each item is converted to whole MiB before summing, so an item under 1 MiB adds 0. Example:
     * 1572864 bytes adds 1, and three items of 512000 bytes add 0 in total.
     */
    final long totalSizeMb(List availableServices, List availableFiles) {
        long totalSizeBytes = 0;

        if (availableServices != null) {
            for (Object element : availableServices) {
                DataItem serviceInfo = (DataItem) element;
                totalSizeBytes += serviceInfo.getSizeBytes() / 1024 / 1024;
            }
        }

        if (availableFiles != null) {
            for (Object element : availableFiles) {
                DataItem fileInfo = (DataItem) element;
                totalSizeBytes += fileInfo.getSizeBytes() / 1024 / 1024;
            }
        }

        return totalSizeBytes;
    }

    /**
     * Marks authentication in analytics and starts securing the session. Only cancellation is
     * handled: it re-offers the client to serverVoucher on the main thread through
     * cleanupFinishedSession.
     */
    final void startAuthentication(MigrationClient secureSession) {
        AnalyticsManager.setAppVersion("com.apple.gartetix.authenticated");

        secureSession.setListener(new TransferListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished(TransferState result, DataCount[] counts) {

            }

            @Override
            public void onProgress(float current, long total, boolean discovered, DataCount[] counts) {

            }

            @Override
            public void onCancelled() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        cleanupFinishedSession();
                    }
                });
            }

            @Override
            public void onCleanedUp() {

            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onPausedChanged(boolean p0) {

            }

            @Override
            public void onDeviceDiscovered(DeviceCapabilities discovered) {

            }

            @Override
            public void onSetupChanged(boolean inSetup2) {

            }
        });

        secureSession.startSecuring();
    }

    /**
     * Re-offers the current client to serverVoucher only if it is already secure.
     */
    private void cleanupFinishedSession() {
        MigrationClient client = clientManager.getClient();
        if (client != null && client.isSecure())
            serverVoucher.addServer(client);
    }

    /**
     * Called once the picker choice is final. It enters TRANSFERRING, releases the media picker
     * (which must be non-null here) and clears pending work; without a client or host info it
     * stops there. Otherwise TransferPlanner combines the selection with what the host accepts,
     * and FileSizeCalculator fills size and count through one-element out arrays. Analytics then
     * record the totals, and startIosTransfer uploads.
     */
    final void onTransferPrepared(List availableServices, List
            availableConnections, List fileEntries, ContentTypes selectedTypes)
    {
        connectionState = ConnectionState.TRANSFERRING;

        pendingAction = null;

        MediaPicker engine = mediaPicker;
        engine.release(this);

        mediaPicker = null;
        deferredActions = null;

        MigrationClient client = clientManager.getClient();
        if (client == null)
            return;

        DeviceCapabilities hostInfo = client.getHostInfo();
        if (hostInfo == null)
            return;

        InetAddress hostAddress = client.getHostAddress();
        int port = client.getPort();
        int securePort = client.getSecurePort();

        ContentTypes availableItems = hostInfo.getContentTypes();

        TransferPlanner planner = new TransferPlanner();
        ContentTypes serviceTypes = planner.plan(availableServices, availableConnections, fileEntries, availableItems);

        long[] size = new long[1];
        long[] count = new long[1];

        FileSizeCalculator calculator = new FileSizeCalculator();
        String[] files = calculator.calculate(fileEntries, size, count);

        // When the plan reports getPerformance() but not getWhatsapp(), the provider is told false
        // through launchWhatsApp before the upload starts.
        if (serviceTypes.getPerformance() && !serviceTypes.getWhatsapp())
            launchWhatsApp();

        final AnalyticsManager.DataCategory category = AnalyticsManager.DataCategory.Files;
        AnalyticsManager.recordCategoryCount(category, size[0]);
        AnalyticsManager.addCategoryTotal(category, count[0]);

        startIosTransfer(hostAddress, port, securePort, serviceTypes, selectedTypes, files, size[0], count[0]);
    }

    private void startIosTransfer(InetAddress address, int port, int tlsPort, ContentTypes types, ContentTypes selections, String[] files, long totalSize, long totalCount) {
        showTransferring(true);

        iosSession.upload(this, address, port, tlsPort, types, selections, files, totalSize, totalCount);
    }

    /**
     * Completion happens once: after COMPLETED or FAILED it returns false and shows nothing.
     * output may be null when completion comes from a progress report.
     */
    public boolean completeTransfer(DataCount[] output) {
        if (connectionState == ConnectionState.FAILED || connectionState == ConnectionState.COMPLETED) {
            return false;
        }

        connectionState = ConnectionState.COMPLETED;
        showTransferComplete(output);
        return true;
    }


    /**
     * Returns true only on Android 11 or later, when the device supports managed users, this app
     * runs in a managed profile and the user has not already accepted it on the settings screen.
     */
    private boolean isManagedProfile() {
            if (workProfileAccepted)
                return false;

           PackageManager pm = getPackageManager();
           boolean hasWorkProfile = pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
           if (!hasWorkProfile)
               return false;

           UserManager service = (UserManager)getSystemService(USER_SERVICE);
           if (service == null)
               return false;

           boolean isWorkProfile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && service.isManagedProfile();
           if (!isWorkProfile) {
               return false;
           }
           else {
               return true;
           }
    }

    /**
     * A missing setting reads as 0, which counts as off.
     */
    private boolean isAirplaneModeOn() {
        int enabledInt = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return enabledInt != 0;
    }

    /**
     * Looks only at the active network and returns true when it has a VPN transport. No
     * connectivity service, no active network or no capabilities each give false.
     */
    private boolean isVpnActive() {
        ConnectivityManager c = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if(c == null){    // should not be null, but you never know
            return false;
        }
        Network activeNetwork = c.getActiveNetwork();
        if (activeNetwork == null) { // not connected to any network
            return false;
        }

        NetworkCapabilities caps =
                c.getNetworkCapabilities(activeNetwork);
        if(caps != null){ // should not be null, but you never know
            if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
            else{
                // not an active VPN network
                return false;
            }
        }
        else{
            return false;
        }
    }

    private void reportDeviceInfo() {
        Context context = AppContextHolder.getContext();
        // install uses the application context stored in AppContextHolder during onCreate. The
        // consent handler calls this method only after a positive choice.
        AnalyticsManager.install(context);
        // The report is flushed once the internet is available; cleanupSession restarts this.
        startInternetMonitor();
    }

    /**
     * Shown from onCreate unless an Espresso test is running. It cannot be cancelled; the negative
     * button finishes the activity and the positive button only closes the dialog. It is shown
     * with show() rather than queued, so its window and message view exist for the width and link
     * adjustments that follow.
     */
    private void showWarningDialog() {
        if (EspressoTestDetector.isEspressoTestPresent())
            return;

        String contentString = getString(StringIds.stopexploited_content);
        String message = contentString;
        String title = getString(StringIds.stopexploited_title);
        String cancel = getString(StringIds.stopexploited_cancel);

        AlertDialogBuilder builder = new AlertDialogBuilder(this).setTitle(
                title).setCancelable(false).setMessage(Html.fromHtml(message)).setNegativeButton(cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int i) {
                                finish();
                            }
                        }).setPositiveButton(StringIds.stopexploited_ok, null);

        AlertDialog dialog = builder.show();

        adjustDialogWidth(dialog);

        // Make the message hyper-linkable.
        {
            View view = dialog.findViewById(android.R.id.message);
            if (view instanceof TextView) {
                TextView messageText = (TextView) view;
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }

    /**
     * Caps the dialog width at the stopexploited_width dimension, using the display width in
     * portrait and the height in landscape. Example: 1080 px against a 900 px dimension gives 900.
     * The height wraps the content.
     */
    private void adjustDialogWidth(AlertDialog dialog) {
        int width = 0;

        final Configuration config = getResources().getConfiguration();
        final DisplayMetrics metrics  = getResources().getDisplayMetrics();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            width = metrics.widthPixels;
        else
            width = metrics.heightPixels;

        // Calculate Dialog Width
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null)
            params.copyFrom(dialog.getWindow().getAttributes());

        params.width = Math.min(width, getResources().getDimensionPixelSize(DimenIds.stopexploited_width));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Update Window attributes for Dialog
        Window window = dialog.getWindow();
        if (window != null) {
            window.setAttributes(params);
        }
    }

    private void moveToBackground() {
        moveTaskToBack(true);
    }

    private void closeActivity() {
        finish();
    }

    /**
     * runDeferredActions is reached from both the OK button and the dismiss listener, so size
     * updates queued away from the picker are applied however the dialog closes.
     */
    final void showFinishDialog() {
      Runnable command;
      AlertDialogBuilder builder = new AlertDialogBuilder(this);
      builder.setTitle(getString(StringIds.error_title));
      command = new Runnable() {
          public void run() {
              runDeferredActions();
          }
      };
      builder.setMessage(getString(StringIds.error_content)).setOnDismissListener(new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialogText) {
              command.run();
          }
      });
      Runnable cmd2 = new Runnable() {
          public void run() { command.run(); }
      };
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
              cmd2.run();
          }
      });

      AlertDialog dialog = builder.create();
      showOrQueueDialog(dialog);
    }

    /**
     * Chooses the title from the denied permission, using the generic title for null or unmatched
     * permissions. Contacts and accounts share one title, as do the two phone permissions. OK
     * opens this app's settings page; the other button and dismissal do nothing.
     */
    private void showPermissionDialog(String permission) {
        int messageResId = StringIds.permissionrequest_title;

        if (permission != null) {
            switch (permission) {
                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.GET_ACCOUNTS:
                    messageResId = StringIds.permissionrequest_contact;
                    break;
                case Manifest.permission.READ_SMS:
                    messageResId = StringIds.permissionrequest_message;
                    break;
                case Manifest.permission.READ_CALL_LOG:
                    messageResId = StringIds.permissionrequest_call;
                    break;
                case Manifest.permission.READ_CALENDAR:
                    messageResId = StringIds.permissionrequest_calendar;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.ACCESS_MEDIA_LOCATION:
                    messageResId = StringIds.permissionrequest_filemedia;
                    break;
                case Manifest.permission.READ_MEDIA_IMAGES:
                case Manifest.permission.READ_MEDIA_VIDEO:
                    messageResId = StringIds.permissionrequest_photos;
                    break;
                case Manifest.permission.READ_MEDIA_AUDIO:
                    messageResId = StringIds.permissionrequest_audio;
                    break;
                case Manifest.permission.READ_PHONE_NUMBERS:
                case Manifest.permission.READ_PHONE_STATE:
                    messageResId = StringIds.permissionrequest_phone;
                    break;
            }
        }

        AlertDialogBuilder alertDialog = new AlertDialogBuilder(this).setTitle(messageResId);
        String cancelMessage = getString(StringIds.permissionrequest_content);
        DialogInterface.OnDismissListener dismissCommand = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        };

        alertDialog.setMessage(cancelMessage).setOnDismissListener(dismissCommand);

        String agreeMessage = getString(StringIds.permissionrequest_cancel);
        DialogInterface.OnClickListener noOp = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        alertDialog.setNegativeButton(agreeMessage, noOp);

        DialogInterface.OnClickListener openCommand = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openAppSettings();
            }
        };
        alertDialog.setPositiveButton(StringIds.permissionrequest_ok, openCommand);

        AlertDialog dialog = alertDialog.create();
        showOrQueueDialog(dialog);
    }

    private void showFindCodeFragment()
    {
        FindCodeActions actionHandler = new FindCodeActions();
        FindYourCodeFragment fragment = new FindYourCodeFragment(actionHandler);

        String name = FindYourCodeFragment.getFragmentName();
        pushFragment(fragment, name, true);
    }

    /**
     * Scans the SIM cards at call time and hands onDone to the screen to run when the user
     * continues; toggleListener receives the SIM choices.
     */
    private void showSimFragment(Runnable onDone, boolean simExportAvailable)
    {
        SimScanner sims = new SimScanner();
        SimCard[] simCards = sims.scan(this);

        SIMFragment sim = new SIMFragment(new SimActions());
        sim.setChoiceListener(toggleListener);
        sim.setSims(simCards, simExportAvailable);
        sim.setOnContinue(onDone);

        if (remoteTitle != null)
            sim.setTitle(remoteTitle);

        String name = SIMFragment.fragmentTag();
        pushFragment(sim, name, true);
    }

    /**
     * Builds the selection screen, but only while the connecting screen is on top, so duplicate or
     * late capability reports are ignored. It enters WAITING_USER_INTERACTION, drops queued work
     * and clears the file-store singleton for this API level. The argument order differs from
     * buildSelectionList: display goes to its photos parameter. Rows start all checked only when
     * files is true, and below Android 10 the storage roots then load at once.
     */
    private void showDataPicker(boolean backDisabled, boolean files, boolean display, boolean accessibility, boolean whatsapp, boolean applications, boolean sim, boolean callHistory, boolean voiceMemos)
    {
        BaseFragment fragment = currentFragment();
        Screen screen = (Screen)fragment.getPayload();
        if (screen != Screen.CONNECT_TO_IOS)
            return;

        connectionState = ConnectionState.WAITING_USER_INTERACTION;

        pendingAction = null;
        deferredActions = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ScopedFileStore.clearInstance();
        else
            FileScanner.clearInstance();

        DataPickerFragment fragment_ = new DataPickerFragment(new DataPickerActions());
        fragment_.setBackAllowed(!backDisabled);

        if (remoteTitle != null)
            fragment_.setTitle(remoteTitle);

        List items = buildSelectionList(files, display, accessibility, whatsapp, applications, sim, callHistory, voiceMemos);
        boolean allChecked = files;
        fragment_.setInitialSelection(items, allChecked);

        String name = DataPickerFragment.getFragmentName();
        pushFragment(fragment_, name, true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            if (files)
                startLoadingItems();

    }

    /**
     * The USB, device and hotspot screens each disable toggleListener before being pushed.
     */
    private void showUsbFragment()
    {
        toggleListener.setEnabled(false);

        UsbActions actionHandler = new UsbActions();
        USBFragment fragment = new USBFragment(actionHandler);

        String name = USBFragment.getScreenName();
        pushFragment(fragment, name, true);
    }

    private void showDeviceFragment()
    {
        toggleListener.setEnabled(false);

        DeviceListHandler itemHandler = new DeviceListHandler();
        DeviceFragment fragment = new DeviceFragment(itemHandler);

        String name = DeviceFragment.getFragmentName();
        pushFragment(fragment, name, true);
    }

    private void showHotspotFragment()
    {
        toggleListener.setEnabled(false);

        HotspotActions actionHandler = new HotspotActions();
        HotspotFragment fragment = new HotspotFragment(actionHandler);

        fragment.setToggleListener(toggleListener);

        String name = HotspotFragment.getFragmentName();
        pushFragment(fragment, name, true);
    }

    private void showTransferComplete(DataCount[] output)
    {
        DialogListener actionHandler = new TransferCompleteActions();
        TransferCompleteFragment review = new TransferCompleteFragment(actionHandler);

        if (remoteTitle != null)
            review.setTitle(remoteTitle);

        review.setTransferItems(output);

        String name = TransferCompleteFragment.transferTag();
        pushFragment(review, name, true);
    }

    /**
     * Clears the speed estimate so progress estimates restart with the new screen. setCancelable
     * receives !cancelable, so showTransferring(true) configures the screen with false.
     */
    private void showTransferring(boolean cancelable)
    {
        speedEstimator = null;

        ConnectionListener actionHandler = new TransferringActions();
        TransferringFragment transfer = new TransferringFragment(actionHandler);

        if (remoteTitle != null)
            transfer.setTitle(remoteTitle);

        transfer.setCancelable(!cancelable);

        String name = TransferringFragment.getScreenName();
        pushFragment(transfer, name, true);
    }

    /**
     * Acts only while the SIM import screen is on top, so a callback arriving after the user left
     * does not push the SIM screen.
     */
    final void showSimImport(Runnable onDone, boolean simExportAvailable) {
        BaseFragment fragment = currentFragment();
        Screen screen = (Screen) fragment.getPayload();

//      do not perform this operation if "fragment" has been changed already.
        if (screen != Screen.SIM_IMPORT)
            return;

        showSimFragment(onDone, simExportAvailable);
    }

    /**
     * Pushes the import screen first, then asks the client to remove and upload the SIM data;
     * onDone is wrapped in both callbacks passed to removeAndUploadSim.
     */
    private void showSimImportThenWait(Runnable onDone) {
        SIMImportFragment fragment = new SIMImportFragment();

        String name = SIMImportFragment.importTag();
        pushFragment(fragment, name, true);

        registerSessionCallbacks(onDone);
    }

    /**
     * Without a current client nothing is registered and onDetect never runs.
     */
    private void registerSessionCallbacks(Runnable onDetect) {
        MigrationClient client = clientManager.getClient();
        if (client == null)
            return;

        client.removeAndUploadSim(this,
                new PostToMainRunnableZ(this, onDetect),
                new PostToMainRunnable(this, onDetect));
    }

    final void showWaitingFragment()
    {
        WaitingActions actionHandler = new WaitingActions();
        WaitingFragment fragment = new WaitingFragment(actionHandler);

        String name = WaitingFragment.getScreenName();
        pushFragment(fragment, name, true);
    }

    /**
     * Ignored while the retry or transfer-complete screen is on top, so repeated failures push at
     * most one retry screen and a finished transfer is not replaced.
     */
    private void showFailedFragment(FailureReason reason)
    {
        BaseFragment fragment = currentFragment();
        Screen screen = (Screen) fragment.getPayload();
        if (screen == Screen.RETRY || screen == Screen.TRANSFER_COMPLETE)
            return;

        RetryActions actionHandler = new RetryActions();
        RetryFragment retryFragment = new RetryFragment(actionHandler);

        if (remoteTitle != null)
            retryFragment.setTitle(remoteTitle);

        retryFragment.setState(reason);

        String tag = RetryFragment.getRetryTag();
        pushFragment(retryFragment, tag, true);
    }

    private void showAnalyticsFragment() {
        AnalyticsFragment sectionFragment = new AnalyticsFragment();
        AnalyticsListener isGranted = new AnalyticsConsentHandler();
        sectionFragment.setListener(isGranted);

        String identifer = AnalyticsFragment.screenTag();
        pushFragment(sectionFragment, identifer, true);
    }

    private void showSettingsFragment()
    {
        SettingsFragment setupFragment = new SettingsFragment();

        RequirementsChecker stepHandler = new SetupStepHandler();
        setupFragment.setController(stepHandler);

        String permissionTag = SettingsFragment.permissionTag();
        pushFragment(setupFragment, permissionTag, true);
    }

    /**
     * Keeps, in their order, the available ids that appear among the required dataset ids.
     * Example: required {files, display} and available [messages, files] give [files]. Null inputs
     * count as empty.
     */
    private String[] intersectServices(Dataset[] requiredServices, String[] availableServices) {
        Set serviceIds = new HashSet();

        if (requiredServices != null) {
            for (Dataset dataset : requiredServices) {
                serviceIds.add(dataset.getDatasetId());
            }
        }

        List matches = new ArrayList();

        if (availableServices != null) {
            for (String source : availableServices) {
                if (serviceIds.contains(source))
                    matches.add(source);
            }
        }

        String[] commonServices = (String[]) matches.toArray(new String[matches.size()]);
        return commonServices;
    }

    /**
     * The SIM flag is the negation of toggleListener.isAuthenticated().
     */
    final ContentTypes createTransferOptions()
    {
        ContentTypes options = new ContentTypes();
        options.setSim(!toggleListener.isAuthenticated());
        return options;
    }

    /**
     * Sends false to the provider through sendResult; the diagnostic path sends true through the
     * same call.
     */
    private void launchWhatsApp() {
        new MigrationProvider().sendResult(this, false);
    }

    /**
     * Retry action for the "whatsapp" row, which does nothing unless the app verifies. If the app
     * already has files the row is selected. Otherwise the app is launched with REQUEST_WHATSAPP,
     * and onActivityResult selects the row on result 100.
     */
    private void launchWhatsAppSetup() {
        MigrationProvider provider = new MigrationProvider();
        if (!provider.isAppVerified(this, null))
            return;

        if (provider.hasFiles(this))  {
//          select WhatsApp
            selectWhatsApp();
        } else {
            Intent intent = provider.createStartIntent();
            startActivityForResult(intent, REQUEST_WHATSAPP);
        }
    }

    /**
     * An empty list does nothing; a first key of "whatsapp" sends false to the provider.
     */
    private void openWhatsAppIfRequested(List items) {
        // only the first chosen item is inspected
        Iterator iterator = items.iterator();
        if (iterator.hasNext()) {
            String id = ((DataItem) iterator.next()).getKey();
            if (id.equals("whatsapp"))
                launchWhatsApp();
        }
    }

    /**
     * Handles a toggled row. Known category keys map to a request code and permission list, and
     * requestPermissions either prompts or selects at once. Other keys, such as display or
     * whatsapp, have no permissions and are queried straight from the MediaPicker when one is
     * running. The cast there assumes the picker screen is on top.
     */
    private void onImportItemSelected(DataItem event) {
        int requestCode = -1;
        String[] permissions = new String[0];
        PermissionChecker checker = new PermissionChecker();

        String category = event.getKey();
        switch (category) {
            case "contacts":
                requestCode = REQUEST_CONTACTS;
                permissions = checker.getContactsPermissions();
                break;
            case "messages":
                requestCode = REQUEST_SMS;
                permissions = checker.getSmsPermissions();
                break;
            case "call_history":
                requestCode = REQUEST_CALLLOG;
                permissions = checker.getCallLogPermissions();
                break;
            case "calendar":
                requestCode = REQUEST_CALENDAR;
                permissions = checker.getCalendarPermissions();
                break;
            case "cameraroll":
                requestCode = REQUEST_MEDIA;
                permissions = checker.getMediaPermissions();
                break;
            case "voice_memos":
                requestCode = REQUEST_AUDIO;
                permissions = checker.getAudioPermissions();
                break;
            case "sim":
                requestCode = REQUEST_COMPLETE;
                permissions = checker.getPhoneStatePermissions();
                break;
            case "cloud":
                requestCode = REQUEST_ACCOUNT;
                permissions = checker.getAccountPermissions();
                break;
        }

        if (permissions.length > 0) {
            requestPermissions(requestCode, permissions);
        } else {
//          select
            if (mediaPicker != null) {
                String q = event.getKey();
                DataPickerFragment picker = (DataPickerFragment) currentFragment();
                picker.setSearchQuery(q);

                MediaPicker engine = mediaPicker;
                engine.request(q);
            }
        }
    }

    /**
     * Runs once per cancellation, since CANCELED makes later calls return early. The retry screen
     * is shown in every case; outside simulation and Espresso the connection is also restarted.
     */
    private void cancelTransfer()
    {
        if (connectionState == ConnectionState.CANCELED)
            return;

        connectionState = ConnectionState.CANCELED;

        boolean runningCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();
        if (runningCompleted) {
            showFailedFragment(FailureReason.Canceled);
            return;
        }
//      restart connection process
        showFailedFragment(FailureReason.Canceled);
        restartConnection();
   }

    /**
     * Central failure handler; it returns false when the state is already COMPLETED or FAILED. It
     * first chooses an analytics tag and then sets the state to FAILED. Next it shows a retry
     * screen whose reason matches the current screen, and finally it restarts the connection.
     */
    public boolean handleFailure()
    {
        boolean shouldFail = true;
        shouldFail = shouldFail && connectionState != ConnectionState.COMPLETED;
        shouldFail = shouldFail && connectionState != ConnectionState.FAILED;

        if (!shouldFail)
            return false;

        boolean rejected = false;
        // Outside the Wi-Fi phases a tag is written only when a Wi-Fi connector exists. Within
        // them, SYSTEM_FAILED gives the system tag, and a positive attempt count gives the
        // rejected tag and sets rejected; anything else gets the not-found tag. Example:
        // WIFI_SCANNING, NO_ERROR and 2 attempts give rejected, shown as Rejected on the
        // connecting screen.
        if (connectionState != ConnectionState.WIFI_SCANNING && connectionState != ConnectionState.WIFI_CONNECTING) {
            if (wifiConnector != null) {
                AnalyticsManager.setAppVersion("com.apple.gartetix.ios.cancelled");
            }
        } else if (errorCode == ErrorCode.SYSTEM_FAILED) {
            AnalyticsManager.setAppVersion("com.apple.movetoios.system.failed");
        } else if (clientManager.getAttemptCount() > 0) {
            AnalyticsManager.setAppVersion("com.apple.movetoios.code.rejected");
            rejected = true;
        } else {
            AnalyticsManager.setAppVersion("com.apple.movetoios.ap.not.found");
        }

        connectionState = ConnectionState.FAILED;

//      do not perform this operation if the flag has been on already.
        if (failureSuppressed)
            return false;

        BaseFragment fragment = currentFragment();
        if (fragment != null) {
            Screen screen = (Screen) fragment.getPayload();

            FailureReason output = null;
            // The connecting and waiting screens report SystemFailed, Rejected or NotFound. The
            // picker and transferring screens report Canceled when a Wi-Fi connector exists and
            // Failed otherwise. The complete screen and any other screen show nothing, but the
            // restart below still runs.
            switch (screen) {
                case CONNECT_TO_IOS:
                    Logger.error("MainActivity", "did fail to connect to an ios device with error " + errorCode);

                    if (errorCode == ErrorCode.SYSTEM_FAILED) {
                        output = FailureReason.SystemFailed;
                    } else if (rejected) {
                        output = FailureReason.Rejected;
                    } else {
                        output = FailureReason.NotFound;
                    }

                    showFailedFragment(output);
                    break;
                case WAITING:
                    Logger.error("MainActivity", "did fail to connect to an ios device with error " + errorCode);

                    if (errorCode == ErrorCode.SYSTEM_FAILED) {
                        output = FailureReason.SystemFailed;
                    } else if (rejected) {
                        output = FailureReason.Rejected;
                    } else {
                        output = FailureReason.NotFound;
                    }

                    showFailedFragment(output);
                    break;
                case DATA_PICKER:
                    Logger.error("MainActivity", "could not select items. error=" + errorCode);

                    if (wifiConnector != null) {
                        output = FailureReason.Canceled;
                    } else {
                        output = FailureReason.Failed;
                    }

                    showFailedFragment(output);
                    break;
                case TRANSFERRING:
                    Logger.error("MainActivity", "failed to transfer data during the process");

                    if (wifiConnector != null) {
                        output = FailureReason.Canceled;
                    } else {
                        output = FailureReason.Failed;
                    }

                    showFailedFragment(output);
                    break;
                case TRANSFER_COMPLETE:
                    break;
                default:
                    Logger.error("MainActivity", "failed but it was not expected to communicate with a remote server");
                    break;
            }
        }

//      restart connection process
        restartConnection();

        return true;
    }

    /**
     * Reached when serverVoucher finds no server: it clears the clients, restarts discovery and
     * then goes through handleFailure, which does nothing after COMPLETED or FAILED.
     */
    private void restartDiscovery()
    {
        clientManager.clearAll();
        startDiscovery();

        handleFailure();
    }

    /**
     * Replays queued size updates only while the picker screen is current and a queue exists.
     */
    private void runDeferredActions()
    {
        BaseFragment fragment = currentFragment();
        Screen screen = (Screen) fragment.getPayload();
        if (screen != Screen.DATA_PICKER || deferredActions == null)
            return;

        for (Object command : deferredActions) {
            Runnable action = (Runnable) command;
            action.run();
        }
    }

    /**
     * Builds the picker rows in a fixed order: messages, contacts, call_history, calendar,
     * bookmarks, cloud, cameraroll, voice_memos, applications, sim, display, accessibility and
     * whatsapp. Optional rows depend on their flag or on supportsBookmarks. setSized records
     * whether the matching permission is already held.
     */
    private List buildSelectionList(boolean files, boolean photos, boolean accessibility, boolean whatsapp, boolean applications, boolean sim, boolean callHistory, boolean voiceMemos)
    {
        List items = new ArrayList();
        PermissionChecker permissionHelper = new PermissionChecker();

        DataItem messages = new DataItem();
        messages.setKey("messages");
        messages.setSized(permissionHelper.hasSmsAccess());
        items.add(messages);

        DataItem contacts = new DataItem();
        contacts.setKey("contacts");
        contacts.setSizeBytes(Long.parseLong("0"));
        contacts.setSized(permissionHelper.hasContactsAccess());
        items.add(contacts);

        if (callHistory) {
            DataItem callLog = new DataItem();

            callLog.setKey("call_history");
            callLog.setSized(permissionHelper.hasCallLogAccess());
            items.add(callLog);
        }
        DataItem calendar = new DataItem();
        calendar.setKey("calendar");
        calendar.setSized(permissionHelper.hasCalendarAccess());
        items.add(calendar);

        if (permissionHelper.supportsBookmarks()) {
            DataItem bookmarks = new DataItem();
            bookmarks.setKey("bookmarks");
            bookmarks.setSized(true);
            items.add(bookmarks);
        }

        DataItem account = new DataItem();
        {
            account.setKey("cloud");
            account.setSized(permissionHelper.hasAccountsAccess());
            items.add(account);
        }

        DataItem photo = new DataItem();
        {
            photo.setKey("cameraroll");
            photo.setSized(permissionHelper.hasMediaAccess());
            items.add(photo);
        }

        if (voiceMemos) {
            DataItem garviBex = new DataItem();
            garviBex.setKey("voice_memos");
            garviBex.setSized(permissionHelper.hasAudioAccess());
            items.add(garviBex);
        }

        if (applications) {
            DataItem appInfo = new DataItem();
            appInfo.setKey("applications");
            appInfo.setSized(permissionHelper.hasQueryAllPackagesAccess());
            items.add(appInfo);
        }

        if (sim) {
            DataItem simInfo = new DataItem();
            simInfo.setKey("sim");
            simInfo.setSized(permissionHelper.hasPhoneNumbersAccess());
            items.add(simInfo);
        }

        if (photos) {
            // The display and accessibility rows get a fixed size of 5 * 1024 = 5120 bytes and are
            // marked pending.
            long size = 5 * 1024;
            DataItem info = new DataItem();

            info.setKey("display");
            info.setSizeBytes(size);
            info.setSized(true);
            info.setPending(true);
            items.add(info);
        }

        if (accessibility) {
            long size = 5 * 1024;
            DataItem info = new DataItem();

            info.setKey("accessibility");
            info.setSizeBytes(size);
            info.setSized(true);
            info.setPending(true);
            items.add(info);
        }

        // The whatsapp row is added with only its key, with no size or sized flag.
        if (whatsapp) {
             DataItem whatsAppInfo = new DataItem();
             whatsAppInfo.setKey("whatsapp");
             items.add(whatsAppInfo);
        }

        return items;
    }

    /**
     * The about item pushes the acknowledgements screen; any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == ViewIds.menu_about) {
            AcknowledgementFragment fragment = new AcknowledgementFragment();
            String identifer = AcknowledgementFragment.screenTag();
            pushFragment(fragment, identifer, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the main menu and refreshes the toolbar; a null menu returns false, so no menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        if (menu == null)
            return false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(RawIds.main, menu);

        updateToolbar();
        return true;
    }

    /**
     * Called when the service reports it stopped. It marks a remote transfer as requested and
     * rechecks hosts with wifiSsid, which changes how discovery events are handled until
     * cleanupSession.
     */
    private void beginRemoteTransfer()
    {
        transferRequested = true;
        clientManager.startChecking(wifiSsid);
    }

    /**
     * Builds the long-lived helpers before any screen can call them: flags, USB monitor, client
     * manager, server finder and device registry, followed by the certificate and the application
     * context holder. The intro screen is pushed with false as its last argument, unlike later
     * screens. The service controller is created already stopped, and the warning dialog comes
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean isLand = getResources().getBoolean(MiscIds.is_land);
         if (isLand) {
              setRequestedOrientation(1);
          } else {
              setRequestedOrientation(10);
          }

        toggleListener = new ConnectionFlags();

        usbStateMonitor = new UsbStateMonitor();
        usbStateMonitor.setListener(new ForegroundCancelHandler());

        clientManager = new ClientDiscoveryManager();
        serverVoucher = new ServerFinder();
        serverVoucher.setListener(new SessionEventHandler());
        deviceInfoManager = new DeviceRegistry();

        new CertificateManager().generateCertificate2(this);

        {
             Context context = getApplicationContext();
             AppContextHolder.setContext(context);
        }

        initPlaceholder();

        {
            MainActivity.IntroActions actionHandler = new MainActivity.IntroActions();
            IntroFragment fragment = new IntroFragment(actionHandler, false);

            String identifer = IntroFragment.getIntroTag();
            pushFragment(fragment, identifer, false);
        }

        {
            ServiceController session = new ServiceController(new IosServiceEventHandler());
            (iosSession = session).stopService();

            connectionState = ConnectionState.NO_STATE;
        }

        MediaPicker.initialize(this);

        DeviceInfo info = new DeviceInfo(this);
        Logger.info("MainActivity", info.toString());

        showWarningDialog();
    }

    /**
     * Stops discovery and the service and releases it, then shuts down analytics and logging and
     * resets the context holder that reportDeviceInfo reads.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopDiscovery();
        iosSession.stopService();
        iosSession.release();

        AnalyticsManager.shutdown();
        Logger.close();
        AppContextHolder.reset();
    }

    /**
     * Discovery and USB monitoring run only while the activity is resumed; onResume starts both
     * again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        stopDiscovery();
        usbStateMonitor.unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The registered listener sees each key first, and the default handling still runs afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        KeyEventListener listener = keyListener;
        if (listener != null)
            listener.onKey(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        startDiscovery();
        usbStateMonitor.register(this);
    }

    /**
     * Finds the first denied permission. Location and notification denials show no dialog, while
     * other denials, including foreground-service ones, get showPermissionDialog for that
     * permission; in every denied case nothing is selected. When all are granted, the routing
     * matches the all-granted branch of requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions == null || permissions.length == 0)
            return;

        boolean hasDenied = false;
        String deniedItem = null;

        for (int i = 0; i < permissions.length; i++) {
            // hasDenied is overwritten on each pass, but the loop stops at the first denial, so it
            // ends true exactly when some permission was denied; results [GRANTED, DENIED,
            // GRANTED] stop at index 1.
            hasDenied = grantResults[i] == PackageManager.PERMISSION_DENIED;
            if (hasDenied) {
                deniedItem = permissions[i];
                break;
            }
        }

        if (hasDenied) {
            if (requestCode != REQUEST_LOCATION && requestCode != REQUEST_NOTIFICATION)
                showPermissionDialog(deniedItem);

            return;
        }

        if (requestCode != REQUEST_LOCATION && requestCode != REQUEST_NOTIFICATION && requestCode != REQUEST_FOREGROUND) {
//           select
            if (requestCode >= REQUEST_SMS && requestCode <= REQUEST_MEDIA) {
                selectPermissionCategory(requestCode, permissions[0]);
            }
            else if (requestCode == REQUEST_STORAGE)
            {
                startLoadingItems();
            }
            else if (requestCode == REQUEST_ACCOUNT)
            {
                selectPermissionCategory(requestCode, permissions[0]);
            }
            else if (requestCode == REQUEST_COMPLETE)
            {
                selectPermissionCategory(requestCode, permissions[0]);
            }
            else if (requestCode == REQUEST_CALLLOG) {
                selectPermissionCategory(requestCode, permissions[0]);
            }
            else if (requestCode == REQUEST_AUDIO)
            {
                selectPermissionCategory(requestCode, permissions[0]);
            }
        } else {
            advanceSetup();
        }
    }

    /**
     * Handles three results. Code 1 with RESULT_OK is a folder chosen through the document tree:
     * read access is persisted and a folder already in ScopedFileStore is ignored. A new folder is
     * stored, added to the picker as selected and queried for its size. REQUEST_WHATSAPP records
     * the result code, and REQUEST_FILES continues the diagnostic on 100.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data == null)
                return;

            Uri url = data.getData();
            if (url == null)
                return;

//          add permission
            ContentResolver resolver = getContentResolver();
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            // The persistable grant is taken before the screen check, so it remains even when the
            // folder is then not added.
            resolver.takePersistableUriPermission(url, flags);

//          select
            DocumentFile root = DocumentFile.fromTreeUri(this, url);
            if (root == null)
                return;

            Uri uri = root.getUri();
            String ident = uri.toString();

            ScopedFileStore store = ScopedFileStore.getInstance();
            boolean isAdded = store.contains(ident);
            if (isAdded)
                return;

            String title = root.getName();
            DataItem output = new DataItem();

            output.setKey(ident);
            output.setLabel(title);
            output.setSelected(true);

            BaseFragment fragment = currentFragment();

//          do not perform a "load" operation if "fragment" has been changed already.
            Screen screen = (Screen) fragment.getPayload();
            if (screen != Screen.DATA_PICKER)
                return;

            DataPickerFragment picker = (DataPickerFragment) fragment;

            ScopedFileStore local = ScopedFileStore.getInstance();
            local.add(ident, root);

            picker.addItem(output);

            MediaPicker engine = mediaPicker;
            if (engine != null) {
                engine.request(ident);
            }
        } else if (requestCode == REQUEST_WHATSAPP) {
            Log.v("whatsapp", "did receive a result code. code=" + resultCode);

            AnalyticsManager.DataCategory cat = AnalyticsManager.DataCategory.WhatsApp;
            AnalyticsManager.setCategoryName(cat, "com.whatsapp.code." + resultCode);

//          verified
            String title = null;
            String message = null;

            // 100 is the only result code treated as success; any other code is turned into title
            // and message string ids through WhatsAppTarget and shown in a dialog.
            if (resultCode == 100) {
                selectWhatsApp();
            } else {
                WhatsAppTarget target = new WhatsAppTarget();
                int secondaryCode = target.mapSecondaryCode(resultCode);
                title = getString(secondaryCode);
                int primaryCode = target.mapPrimaryCode(resultCode);
                message = getString(primaryCode);

                AlertDialogBuilder b = new AlertDialogBuilder(this);

                b.setTitle(title);
                b.setMessage(message);
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface event) {
                    }
                });
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface controller, int n) {
                    }
                });

                AlertDialog alert = b.create();
                showOrQueueDialog(alert);
            }
        } else if (requestCode == REQUEST_FILES) {
            logIntroMessage("did open WhatsApp. result=" + resultCode);

            if (resultCode == 100)
                readFilesFromWhatsApp();
        }
    }

    /**
     * Phases in the order of a normal run: scanning for and joining the access point, then
     * starting, authenticating, waiting for the client and sending available data as server events
     * arrive. Then come waiting for the user in the picker, waiting for the transfer and
     * transferring, ending in COMPLETED, FAILED or CANCELED.
     */
    private static enum ConnectionState
    {
        NO_STATE,
        WIFI_SCANNING,
        WIFI_CONNECTING,
        COMMUNICATION_STARTING,
        COMMUNICATION_AUTHENTICATING,
        COMMUNICATION_WAITING_CLIENT,
        COMMUNICATION_SENDING_AVAILABLE_DATA,
        WAITING_USER_INTERACTION,
        WAITING_TRANSFER,
        TRANSFERRING,
        COMPLETED,
        FAILED,
        CANCELED
    }

    /**
     * IosServiceEventHandler.onFailure fills the communication and transfer values from the
     * current phase; SYSTEM_FAILED comes from a fatal discovery error.
     */
    private static enum ErrorCode
    {
        NO_ERROR,
        WIFI_SCANNING_NOT_FOUND,
        WIFI_UNAVAILABLE,
        WIFI_LOST,
        COMMUNICATION_START_ERROR,
        COMMUNICATION_AUTHENTICATION_ERROR,
        COMMUNICATION_WAIT_ERROR,
        COMMUNICATION_AVAILABLE_DATA_ERROR,
        NO_USER_INTERACTION,
        WAIT_TRANSFER_ERROR,
        TRANSFER_ERROR,
        SYSTEM_FAILED
    }

    /**
     * Reacts to the USB link going away. Only a secure current client triggers cancellation, and
     * only from the connecting, picker, SIM, waiting or transferring screens, each with its own
     * analytics tag; on other screens the event is ignored. A permission request from the monitor
     * is forwarded to UsbPermissionRequester.
     */
    private class ForegroundCancelHandler implements ForegroundListener {
        @Override
        public void onDisconnected() {
            MigrationClient client = clientManager.getClient();
            if (client == null || !client.isSecure())
                return;

            String appVersion = null;
            BaseFragment fragment = currentFragment();
            Screen screen = (Screen) fragment.getPayload();

            switch (screen) {
                case CONNECT_TO_IOS:
                case DATA_PICKER:
                case SIM_IMPORT:
                case SIM:
                    appVersion = "com.apple.gartetix.selection.cancelled";
                    break;
                case WAITING:
                    appVersion = "com.apple.gartetix.cancelled";
                    break;
                case TRANSFERRING:
                    appVersion = "com.apple.gartetix.transfer.cancelled";
                    break;
                default:
                    return;
            }

           AnalyticsManager.setAppVersion(appVersion);

            cancelTransfer();
        }

        @Override
        public void onPermissionRequired() {
            UsbPermissionRequester.requestPermissions(MainActivity.this);
        }
    }

    /**
     * Bridges serverVoucher results: a found server may replace the current client, and when none
     * is found discovery restarts and failure is reported.
     */
    private class SessionEventHandler implements ServerFinderListener {
        @Override
        public void onServerFound(MigrationClient newSession) {
            onSessionChanged(newSession);
        }

        @Override
        public void onNoServerFound() {
            restartDiscovery();
        }
    }

    /**
     * Intro screen actions. Back moves the task to the background instead of finishing. The link
     * opens only if some activity resolves it, and a failure to start is logged. The diagnostics
     * action runs the provider check.
     */
    private class IntroActions implements FlowListener {
        @Override
        public void onBackClicked() {
            moveToBackground();
        }

        @Override
        public void onContinueClicked() {
            pushFragment(new EulaFragment(new EulaActions()), EulaFragment.getFragmentName(), true);
        }

        @Override
        public void onLinkClicked() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.intro_more_url)));
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && list.size() != 0) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error("activity", "could not start an activity. error=" + e);
                }
            }
        }

        @Override
        public void onDiagnosticsClicked() {
            checkWhatsAppInstalled();
        }
    }

    /**
     * Receives the service controller's callbacks. Most return early if the activity is finishing
     * or destroyed; onStateChanged has no such check.
     */
    private class IosServiceEventHandler implements TransferCallback {

        /* error control */

        @Override
        public void onFailure() {
            // Maps the current phase to an error code before handleFailure reads it; for example,
            // a failure during TRANSFERRING sets TRANSFER_ERROR. Phases without a match, including
            // the Wi-Fi ones, store NO_ERROR, and the speed estimate is dropped first.
            if (!isActivityUsable())
                return;

            switch (connectionState) {
                case COMMUNICATION_STARTING: {
                    errorCode = ErrorCode.COMMUNICATION_START_ERROR;
                    break;
                }
                case COMMUNICATION_AUTHENTICATING: {
                    errorCode = ErrorCode.COMMUNICATION_AUTHENTICATION_ERROR;
                    break;
                }
                case COMMUNICATION_WAITING_CLIENT: {
                    errorCode = ErrorCode.COMMUNICATION_WAIT_ERROR;
                    break;
                }
                case COMMUNICATION_SENDING_AVAILABLE_DATA: {
                    errorCode = ErrorCode.COMMUNICATION_AVAILABLE_DATA_ERROR;
                    break;
                }
                case WAITING_USER_INTERACTION: {
                    errorCode = ErrorCode.NO_USER_INTERACTION;
                    break;
                }
                case WAITING_TRANSFER: {
                    errorCode = ErrorCode.WAIT_TRANSFER_ERROR;
                    break;
                }
                case TRANSFERRING: {
                    errorCode = ErrorCode.TRANSFER_ERROR;
                    break;
                }
                default: {
                    errorCode = ErrorCode.NO_ERROR;
                    break;
                }
            }

            speedEstimator = null;
            handleFailure();
        }

        /* ios data transform */

        @Override
        public void onClientInfo(String name, boolean isFirst, final boolean notice, final boolean certificate, final boolean shouldApplyResources)
        {
            // isFirst marks the remote side as the initiator, and only then is the picker shown,
            // built from the three remote flags.
            if (!isActivityUsable())
                return;

            remoteInitiated = isFirst;
            if (remoteInitiated) {
                showDataPicker(false, notice, certificate, shouldApplyResources, false, false, false, false, false);
            }
        }

        /**
         * Runs in two phases. On the connecting screen without a remote initiator, the offered
         * datasets are saved, and the picker shows the files, display and accessibility rows only
         * if their ids appear. On the waiting screen, the user's keys are intersected with the
         * offer, WAITING_TRANSFER is entered and the result sent.
         */
        @Override
        public void onItemsRequested(Dataset[] availableServices) {
            if (!isActivityUsable())
                return;

            BaseFragment fragment = currentFragment();
            Screen screen = (Screen) fragment.getPayload();

            if (!remoteInitiated && screen == Screen.CONNECT_TO_IOS)
            {
               remoteServices = availableServices;

               boolean showFiles = false;
               boolean showImages = false;
               boolean showAccessibility = false;
              for (Dataset dataset : availableServices) {
                  showFiles |= dataset.getDatasetId().equals("files");
                  showImages |= dataset.getDatasetId().equals("display");
                  showAccessibility |= dataset.getDatasetId().equals("accessibility");
              }

               showDataPicker(false, showFiles, showImages, showAccessibility, false, false, false, false, false);
            } else if (screen == Screen.WAITING) {
                String[] remoteServices_ = intersectServices(availableServices, selectedTypes);

//              change state
                connectionState = ConnectionState.WAITING_TRANSFER;
                iosSession.sendDataset(remoteServices_);
            }
        }

        /**
         * The first report on the connecting or waiting screen switches to the transferring
         * screen. On that screen a negative total means failure and completed means success, and
         * both then fall through to cleanupSession. Otherwise a zero addedSize is replaced by the
         * speed estimate and the screen updated.
         */
        @Override
        public void onProgress(int total, long addedSize, boolean completed, DataCount[] availableServices) {
            if (!isActivityUsable())
                return;

            BaseFragment fragment = currentFragment();
            if (fragment == null)
                return;

            Screen screen = (Screen) fragment.getPayload();
            if (screen == null)
                return;

            switch (screen) {
                case CONNECT_TO_IOS:
                case WAITING:
                {
                    connectionState = ConnectionState.TRANSFERRING;
                    showTransferring(false);

                    break;
                }
                case TRANSFERRING:
                {
                    if (total < 0) {
//                      transfer failed
                        handleFailure();
                    } else if (completed) {
//                      transfer complete, update state
                        completeTransfer(null);
                    } else {
//                      estimate data
                        if (speedEstimator == null)
                            speedEstimator = new SpeedEstimator();

                        connectionState = ConnectionState.TRANSFERRING;

                        // Example: total 500 with addedSize 0 uses speedEstimator.estimate(500),
                        // while a nonzero addedSize passes through unchanged.
                        if (addedSize == 0)
                            addedSize = speedEstimator.estimate(total);

//                      update state
                        ((TransferringFragment) fragment).updateProgress(total, addedSize, availableServices);
                        break;
                    }

                    cleanupSession();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Updates the connecting screen from server events: server started moves to
         * authenticating, authentication completed to preparing, and client connected to waiting.
         * Other events send CONNECTING and leave the phase unchanged.
         */
        @Override
        public void onEvent(ServerEvent event) {
            if (!isActivityUsable())
                return;

            BaseFragment fragment = currentFragment();
            Screen screen = (Screen) fragment.getPayload();
            if (screen != Screen.CONNECT_TO_IOS)
                return;

            ConnectingFragment connect = (ConnectingFragment)fragment;
            ConnectingStatus state = ConnectingStatus.CONNECTING;
            switch (event) {
                case COMMAND_SERVER_STARTED:
                {
                    connectionState = ConnectionState.COMMUNICATION_AUTHENTICATING;

                    state = ConnectingStatus.AUTHENTICATING;
                    break;
                }
                case AUTHENTICATION_COMPLETED:
                {
                    connectionState = ConnectionState.COMMUNICATION_WAITING_CLIENT;

                    state = ConnectingStatus.PREPARING;
                    break;
                }
                case COMMAND_CLIENT_CONNECTED: {
                    connectionState = ConnectionState.COMMUNICATION_SENDING_AVAILABLE_DATA;

                    state = ConnectingStatus.WAITING;
                    break;
                }
                default: {
                    break;
                }
            }

            connect.updateState(state);
        }

        /* remote control */

        @Override
        public void onStopped() {
            if (!isActivityUsable())
                return;

            // A stop from the service starts the remote-transfer path.
            beginRemoteTransfer();
        }

        /**
         * Completed and Failed go through their handlers, which do nothing once the state is
         * already COMPLETED or FAILED. Cleanup tears the session down, and Canceled only shows the
         * retry screen without changing the phase.
         */
        @Override
        public void onStateChanged(TransferState endState, DataCount[] transferredServices) {
            switch (endState) {
                case Completed:
                    completeTransfer(transferredServices);
                    break;
                case Failed:
                    handleFailure();
                    break;
                case Cleanup:
                    cleanupSession();
                    break;
                case Canceled:
                    showFailedFragment(FailureReason.Canceled);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Join callbacks from the Wi-Fi connector, each moved onto the UI thread. Success restarts
     * discovery and, if the connecting screen is still on top, enters COMMUNICATION_STARTING and
     * starts the service with wifiSsid. Loss or disconnection restarts discovery and then runs
     * handleFailure.
     */
    private class SoftApEventHandler implements WifiJoinListener
    {
        @Override
        public void onConnected() {
            Logger.info("MainActivity", "softap is connected.");

            runOnUiThread(new Runnable() {
                public void run() {
                    startDiscovery();

                    if (isFinishing() || isDestroyed()) return;

                    BaseFragment fragment = currentFragment();
                    Screen screen = (Screen) fragment.getPayload();
                    if (screen != Screen.CONNECT_TO_IOS)
                        return;

                    ConnectingFragment connect = (ConnectingFragment) fragment;
                    connect.updateState(ConnectingStatus.CONNECTING);

                    AnalyticsManager.setAppVersion("com.apple.movetoios.ap.connected");

                    connectionState = ConnectionState.COMMUNICATION_STARTING;
                    iosSession.startService(wifiSsid);
                }
            });
        }

        @Override
        public void onLost() {
            Logger.info("MainActivity", "softap is lost.");

            runOnUiThread(new Runnable() {
                public void run() {
                    startDiscovery();
                    handleFailure();
                }
            });
        }

        @Override
        public void onDisconnected() {
            Logger.info("MainActivity", "softap is disconnected.");

            runOnUiThread(new Runnable() {
                public void run() {
                    startDiscovery();
                    handleFailure();
                }
            });
        }
    }

    /**
     * A found access point ends the scan: the scanner is released and cleared before joining with
     * the reported security type. A failed scan goes straight to handleFailure.
     */
    private class WifiScanHandler implements WifiScanListener
    {
        @Override
        public void onScanFailed() {
            handleFailure();
        }

        @Override
        public void onApFound(SecurityType securityType)
        {
            wifiScanner.release();
            wifiScanner = null;

            connectToSoftAp(wifiSsid, securityType);
        }
    }

    /**
     * Drives the settings screen. getMissingRequirement returns the first unmet requirement, in
     * the same order as startWifiScan, or null when all are met. The screen uses it to offer a
     * settings page or a permission prompt, and back returns to the EULA screen.
     */
    private class SetupStepHandler implements RequirementsChecker {
        @Override
        public void onBackClicked() {
            popToTag(EulaFragment.getFragmentName());
        }

        @Override
        public void onContinueClicked() {
            // The work profile is the only requirement the user can accept rather than fix;
            // accepting it makes isManagedProfile return false from then on.
            if (getMissingRequirement() == Requirement.WorkProfile)
                workProfileAccepted = true;

            advanceSetup();
        }

        @Override
        public Requirement getMissingRequirement() {
            PermissionChecker permissionHelper = new PermissionChecker();
            if (!new BatteryOptimizationChecker().isIgnoringBatteryOptimizations(MainActivity.this, null))
                return Requirement.Battery;
            if (!permissionHelper.hasLocationAccess())
                return Requirement.LocationPermission;
            if (!permissionHelper.hasNotificationAccess())
                return Requirement.NotificationPermission;
            if (!permissionHelper.hasForegroundServiceAccess())
                return Requirement.ForegroundPermission;
            if (isAirplaneModeOn())
                return Requirement.AirplaneMode;
            if (isVpnActive())
                return Requirement.VPN;
            if (isManagedProfile())
                return Requirement.WorkProfile;
            if (!isWifiEnabled())
                return Requirement.WiFi;
            if (!isLocationEnabled())
                return Requirement.Location;
            return null;
        }

        @Override
        public void onOpenSettingsClicked(Requirement requirement) {
            if (requirement == null)
                return;

            switch (requirement) {
                case Battery:
                    openBatterySettings();
                    break;
                case AirplaneMode:
                    openAirplaneSettings();
                    break;
                case VPN:
                    openVpnSettings();
                    break;
                case WorkProfile:
                    openSettings();
                    break;
                case WiFi:
                    openWifiSettings();
                    break;
                case Location:
                    openLocationSettings();
                    break;
                case LocationPermission:
                case NotificationPermission:
                case ForegroundPermission:
                    openAppSettings();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestPermissionClicked(Requirement requirement) {
            if (requirement == null)
                return;

            switch (requirement) {
                case LocationPermission:
                    requestPermissions(REQUEST_LOCATION, new PermissionChecker().getLocationPermissions());
                    break;
                case NotificationPermission:
                    requestPermissions(REQUEST_NOTIFICATION, new PermissionChecker().getNotificationPermissions());
                    break;
                case ForegroundPermission:
                    requestPermissions(REQUEST_FOREGROUND, new PermissionChecker().getForegroundServicePermissions());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The answer is recorded and setup advanced whichever way the user chose; device info is
     * reported only for a true choice.
     */
    private class AnalyticsConsentHandler implements AnalyticsListener
    {
        @Override
        public void onChoice(boolean messageHandled)
        {
            analyticsAnswered = true;
            advanceSetup();

            if (messageHandled)
                reportDeviceInfo();
        }
    }

    /**
     * A device reporting an invalid Wi-Fi channel leads to the hotspot screen; any other device
     * goes straight to finding the code.
     */
    private class DeviceListHandler implements ScreenController {
        @Override
        public void onDeviceSelected(app.discovery2.DeviceInfo device) {
            if (device.hasInvalidWifiChannel())
                showHotspotFragment();
            else
                showFindCodeFragment();
        }

        @Override
        public app.discovery2.DeviceInfo[] getDevices() {
            return deviceInfoManager.getDevices();
        }

        @Override
        public void onUsbSelected() {
            showUsbFragment();
        }

        @Override
        public void onHotspotSelected() {
            showHotspotFragment();
        }
    }

    /**
     * Both continue and skip lead to the find-code screen.
     */
    private class HotspotActions implements HotspotListener {
        @Override
        public void onContinueClicked() {
            showFindCodeFragment();
        }

        @Override
        public void onSkipClicked() {
            showFindCodeFragment();
        }
    }

    private class UsbActions implements PageCallbacks {
        @Override
        public void onDeviceListClicked() {
            showDeviceFragment();
        }

        @Override
        public void onFindCodeClicked() {
            showFindCodeFragment();
        }
    }

    /**
     * Back returns to the USB screen. Help sets an analytics flag and opens the help link only if
     * an activity resolves it.
     */
    private class FindCodeActions implements FindCodeListener {
        @Override
        public void onBackClicked() {
            popToTag(USBFragment.getScreenName());
        }

        @Override
        public void onEnterCodeClicked() {
            pushFragment(new EnterCodeFragment(new EnterCodeActions()), EnterCodeFragment.getFragmentName(), true);
        }

        @Override
        public void onHelpClicked() {
            AnalyticsManager.setFlag(true);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.findcode_help_url)));
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && list.size() != 0) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error("activity", "could not start an activity. error=" + e);
                }
            }
        }
    }

    /**
     * Callbacks from the picker screen. The activity field is package-visible, and this handler is
     * passed to TransferTask.
     */
    class DataPickerActions implements TransferCallbacks
    {
        final MainActivity activity = MainActivity.this;

        private DataPickerActions() {
        }

        /**
         * From Android 10 the system folder picker opens at the primary storage root, and its
         * result arrives under REQUEST_CODE. Older versions ask for storage permission and then
         * list the storage roots.
         */
        @Override
        public void onAddClicked()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri rootUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:");

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.provider.extra.INITIAL_URI", rootUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE);
            }
            else {
                PermissionChecker permissionHelper = new PermissionChecker();
                String[] permissions = permissionHelper.getStoragePermissions();
                requestPermissions(REQUEST_STORAGE, permissions);
            }
        }

        /**
         * Starts the transfer from the final selection, where a selected "sim" row means SIM
         * export. Simulation and Espresso runs only walk the screens. With a current client the
         * work goes to TransferTask. Otherwise the chosen keys, plus "files" when folders were
         * picked, become selectedTypes, and the picked paths become the file store's roots.
         */
        @Override
        public void onTransferStarted(boolean detectedSim, List availableServices, List availableConnections, List fileEntries)
        {
            toggleListener.reset();

            // check if sim is selected
            boolean exportSim = false;
            for (Iterator it = availableConnections.iterator(); it.hasNext(); ) {
                DataItem service = (DataItem) it.next();
                String key = service.getKey();

                // Only the SIM row's selected state matters here; the other rows are read later.
                if (key.equals("sim") && service.isSelected()) {
                    exportSim = true;
                    break;
                }
            }

            boolean runningSimulated = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();

            if (runningSimulated) {
                if (exportSim) {
                    showSimFragment(new Runnable() {
                                        public void run() {
                                            showWaitingFragment();
                                        }
                                    },
                            true);
                }
                else {
                    showWaitingFragment();
                }

                return;
            }

            // With a migration client, the transfer starts through TransferTask. The SIM
            // import screen comes first when SIM export was chosen.
            MigrationClient session = clientManager.getClient();
            if (session != null) {
                Runnable command = new TransferTask(this, detectedSim, availableConnections, fileEntries, availableServices);

                if (exportSim)
                    showSimImportThenWait(command);
                else
                    command.run();

                return;
            }

            List services = new ArrayList();

            // do prepare
            for (Object element : availableConnections) {
                DataItem service = (DataItem) element;
                services.add(service.getKey());
            }

            // Example: rows messages and contacts plus two folders give [messages, contacts,
            // files], and both folder keys become roots.
            if (fileEntries != null && fileEntries.size() > 0) {
                services.add("files");

                List roots = new ArrayList();
                for (Object element : fileEntries) {
                    DataItem item = (DataItem) element;

                    String path = item.getKey();
                    roots.add(path);
                }

                String[] rootPaths = (String[]) roots.toArray(new String[roots.size()]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
//                   Android 10 or higher
                    ScopedFileStore store = ScopedFileStore.getInstance();
                    store.setRoots(rootPaths);
                } else {
//                   Android 9 or lower
                    FileScanner.getInstance().setRoots(rootPaths);
                }
            }

            String[] selectedTypes_ = (String[]) services.toArray(new String[services.size()]);
            selectedTypes = selectedTypes_;

            // With a remote initiator, the waiting screen is shown and the service told to
            // proceed. Otherwise the offer saved in onItemsRequested is intersected with the
            // choice and sent at once.
            if (remoteInitiated) {
                showWaitingFragment();
                iosSession.proceed();
            }
            else {
                String[] finalServices = intersectServices(remoteServices, selectedTypes);

                connectionState = ConnectionState.WAITING_TRANSFER;
                iosSession.sendDataset(finalServices);

                showTransferring(false);
            }
        }

        @Override
        public void onSkipClicked()
        {
            showTransferring(true);
        }

        @Override
        public void onBackClicked()
        {
            showCancelDialog();
        }

        /**
         * Starts the MediaPicker, creating it if needed, with a handler that routes each size
         * report to enqueueItemSize.
         */
        @Override
        public void onFinishClicked()
        {
            if (mediaPicker == null)
                mediaPicker = new MediaPicker();

            MediaPicker engine = mediaPicker;
            engine.start(MainActivity.this, new DataPickerProgressHandler());
        }

        /**
         * Outside simulation, an earlier error returns to the USB screen; otherwise the task moves
         * to the background.
         */
        @Override
        public void onNextClicked()
        {
            boolean commandCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();
            if (commandCompleted) {
                popFragment();
            }
            else {
                if (errorCode != ErrorCode.NO_ERROR) {
                    popToTag(USBFragment.getScreenName());
                }
                else {
                    moveToBackground();
                }
            }
        }

        @Override
        public void onRetryClicked()
        {
            launchWhatsAppSetup();
        }

        /**
         * The details action explains the first missing permission of that row through
         * showPermissionDialog.
         */
        @Override
        public void onItemDetailsRequested(DataItem data)
        {
            showPermissionDialog(findDeniedPermission(data.getKey()));
        }

        @Override
        public void onItemToggled(DataItem item)
        {
            onImportItemSelected(item);
        }

        @Override
        public void onItemsChosen(List items)
        {
            openWhatsAppIfRequested(items);
        }

        /**
         * Releases and drops the MediaPicker; a later finish creates a new one.
         */
        @Override
        public void onCancelClicked()
        {
            MediaPicker engine = mediaPicker;
            if (engine != null) {
                engine.release(MainActivity.this);
            }

            mediaPicker = null;
        }
    }

    /**
     * Back returns to code entry after an error and otherwise moves the task to the background;
     * simulation runs just pop the screen.
     */
    private class ConnectingActions implements ConnectingListener
    {
        @Override
        public void onBackClicked()
        {
            boolean runningCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();

            if (runningCompleted) {
                popFragment();
            }
            else {
                if (errorCode != ErrorCode.NO_ERROR) {
                    Logger.info("MainActivity", "ConnectingFragment.onBack() is called and it was failed to communicate to a remote device");

                    popToTag(EnterCodeFragment.getFragmentName());
                }
                else {
                    moveToBackground();
                }
            }
        }

        /**
         * Repeats the startWifiScan checks in the same order, and only when all pass does a new
         * scan start. Otherwise the dialog or prompt for the first failing check appears, and the
         * screen's status is reset to NONE.
         */
        @Override
        public void onRetryClicked()
        {
            boolean runningCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();

            if (!runningCompleted) {
                PermissionChecker permissionHelper = new PermissionChecker();
                BatteryOptimizationChecker batteryHelper = new BatteryOptimizationChecker();

                boolean shouldReconnect = true;
                if (!batteryHelper.isIgnoringBatteryOptimizations(MainActivity.this, null)) {
                    showBatteryDialog();
                }
                else if (!permissionHelper.hasLocationAccess()) {
                    requestPermissions(REQUEST_LOCATION, permissionHelper.getLocationPermissions());
                }
                else if (!permissionHelper.hasNotificationAccess()) {
                    requestPermissions(REQUEST_NOTIFICATION, permissionHelper.getNotificationPermissions());
                }
                else if (!permissionHelper.hasForegroundServiceAccess()) {
                    requestPermissions(REQUEST_FOREGROUND, permissionHelper.getForegroundServicePermissions());
                }
                else if (isAirplaneModeOn()) {
                    showAirplaneDialog();
                }
                else if (isVpnActive()) {
                    showVpnDialog();
                }
                else if (isManagedProfile()) {
                    showSettingsDialog();
                }
                else if (!isWifiEnabled()) {
                    showWifiDialog();
                }
                else if (!isLocationEnabled()) {
                    showLocationDialog();
                }
                else {
                    startWifiScan(wifiSsid);
                    shouldReconnect = false;
                }

                if (shouldReconnect) {
                    BaseFragment fragment = currentFragment();
                    ConnectingFragment connectFragment = (ConnectingFragment)fragment;
                    connectFragment.updateState(ConnectingStatus.NONE);
                }
            }
        }

        /**
         * Skip shows the picker with every row enabled and back disabled.
         */
        @Override
        public void onSkipClicked()
        {
            showDataPicker(true, true, true, true, true, true, true, true, true);
        }
    }

    /**
     * Back pops the SIM screen only in simulation or Espresso runs; otherwise the task moves to
     * the background.
     */
    private class SimActions implements SimListener {
        @Override
        public void onBackClicked() {
            if (!DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent()) {
                moveToBackground();
                return;
            }
            popFragment();
        }
    }

    /**
     * onStartPhase behaves like the other back handlers, and onStopPhase shows the transferring
     * screen.
     */
    private class WaitingActions implements LifecycleListener {

        @Override
        public void onStartPhase() {
            boolean runningCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();

            if (runningCompleted) {
                popFragment();
            }
            else {
                if (errorCode != ErrorCode.NO_ERROR) {
                    popToTag(EnterCodeFragment.getFragmentName());
                }
                else {
                    moveToBackground();
                }
            }
        }

        @Override
        public void onStopPhase() {
            showTransferring(true);
        }

    }

    private class TransferringActions implements ConnectionListener {

        @Override
        public void onBack() {
            boolean runningCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();

            if (runningCompleted) {
                popFragment();
            }
            else {
                if (errorCode != ErrorCode.NO_ERROR) {
                    Logger.info("MainActivity", "TransferringFragment.onBack() is called and it was failed to transfer data during the process");

                    popToTag(EnterCodeFragment.getFragmentName());
                }
                else {
                    moveToBackground();
                }
            }
        }

        /**
         * Builds a completion summary for all 14 data types, filling the first five counts with
         * random values from 0 to 9998 (nextInt(9999)) and the last with 0, then shows the
         * complete screen.
         */
        @Override
        public void onSkip() {
            DataType[] serviceTypes = new DataType[] {
                    DataType.Message, DataType.Contact, DataType.CallHistory, DataType.Bookmark,
                    DataType.File, DataType.Image, DataType.Video, DataType.GarviBex, DataType.Account,
                    DataType.Application, DataType.SIM, DataType.Accessibility, DataType.Display,
                    DataType.Container
            };

            DataCount[] output = new DataCount[serviceTypes.length];
            Random random = new Random();

            int limit = 9999;
            for (int i = 0; i < output.length; i++) {
                DataType serviceType = serviceTypes[i];
                output[i] = new DataCount(
                        serviceType,
                        random.nextInt(limit),
                        random.nextInt(limit),
                        random.nextInt(limit),
                        random.nextInt(limit),
                        random.nextInt(limit),
                        0L
                );
            }
            showTransferComplete(output);
        }

        @Override
        public void onCancel() {
            showCancelDialog();
        }

    }

    /**
     * Both actions close the activity, except that accept only pops the screen in simulation or
     * Espresso runs.
     */
    private class TransferCompleteActions implements DialogListener {
        @Override
        public void onDecline()
        {
            closeActivity();
        }

        @Override
        public void onAccept()
        {
            boolean runningCompleted = DeviceInfo.isSimulated() || EspressoTestDetector.isEspressoTestPresent();

            if (runningCompleted) {
                popFragment();
            }
            else {
              closeActivity();
            }
        }
    }

    /**
     * Close moves the task to the background; retry returns to code entry.
     */
    private class RetryActions implements RetryListener {
        @Override
        public void onCloseClicked() {
            moveToBackground();
        }

        @Override
        public void onRetryClicked() {
            popToTag(EnterCodeFragment.getFragmentName());
        }
    }

    private class DataPickerProgressHandler implements MediaProgressListener {
        @Override
        public void onProgress(String id, long num, long denom, int options)
        {
            enqueueItemSize(id, num, denom, options);
        }
    }

    /**
     * Keeps keyListener in step with the code-entry screen and starts a connection attempt for
     * each entered code.
     */
    private class EnterCodeActions implements CodeListener {
        @Override
        public void onKeyListenerAttached(KeyEventListener listener) {
            keyListener = listener;
        }

        @Override
        public void onCodeEntered(String code) {
            startIosConnection(code);
        }

        @Override
        public void onKeyListenerDetached() {
            keyListener = null;
        }
    }

    /**
     * Agree advances setup. Feedback opens a mailto: composer with the subject and body from
     * FeedbackComposer, only if an app resolves it.
     */
    private class EulaActions implements EulaListener {
        @Override
        public void onBackClicked() {
            popFragment();
        }

        @Override
        public void onAgreeClicked() {
            advanceSetup();
        }

        @Override
        public void onSendFeedbackClicked() {
            FeedbackComposer composer = new FeedbackComposer();
            String subject = composer.getSubject(MainActivity.this);
            String body = composer.getBody(MainActivity.this);
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }
}
