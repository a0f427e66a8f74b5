/*
 * Bridges the public rest-server API to the CMD remote-device SDK and drives one session from
 * connection code to data transfer. start either searches the local LAN at once, or hashes the
 * code into a Wifi SSID and password, joins that network through EMWifiPeerConnector, and starts
 * the search once onWifiPeerConnection reports success. Device-list callbacks pick the first peer
 * whose IP differs from this device's. connectToDevice then asks that peer to take the opposite
 * role, and haveBecomeSource or haveBecomeTarget records the agreed mode and stops the search.
 * Progress callbacks drive a ProgressDialog and turn quit or failure events into status updates,
 * each posted to the listener on the UI thread.
 */
package com.elbeno.copymydata.restserversdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.elbeno.copymydata.authenticator.EMAuthenticator;
import com.elbeno.copymydata.authenticator.EMSecureHash;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMUtility;
import com.elbeno.copymydata.sdk.CMDProgressInfo;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceInfo;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceList;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceListDelegate;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceManager;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceManagerDelegate;
import com.elbeno.copymydata.sdk.CmdSdk;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class EMRestServerDnsManager implements CMDRestServerManager, CMDRemoteDeviceManagerDelegate, CMDRemoteDeviceListDelegate, EMWifiPeerConnector.Listener
{
    static final String TAG = "EMRestServerManager";
    /**
     * Data-type bitmask given to sendData; bit 2 is the bit that getDataTypeName labels Contacts.
     */
    static final int kDataSetsToSendMask = 2;

    /**
     * The SSID is this prefix followed by the first kWifiNameVariablePartLength characters of the
     * hash.
     */
    static final String kWifiNameFixedPart = "iOS ";
    static final int kWifiNameVariablePartLength = 5;
    /**
     * A negative offset added to the hash length; with a length of 8 the password ends one
     * character before the end of the hash, so a 40-character hash gives characters 31 to 38.
     */
    static final int kWifiPasswordStart = -9;   // from end of string
    static final int kWifiPasswordLength = 8;

    /** CMD SDK object */
    CMDRemoteDeviceManager mCmdDeviceManager = null;
    /** The remote device object (not known until the device is found) */
    CMDRemoteDeviceInfo mCmdRemoteDevice = null;
    /** Android Wifi config/connection manager */
    EMWifiPeerConnector mWifiConnector = null;
    /** Authenticator, initialised in the background when starting */
    private EMAuthenticator mAuthenticator = null;

    Context mContext = null;
    Activity mActivity = null;
    /**
     * Set when the CMD manager is started and cleared by stopDeviceSearch, so repeated start or
     * stop requests do no extra work.
     */
    boolean mCmdManagerRunning = false;

    /**
     * Stays Idle until the SDK reports a role through haveBecomeSource or haveBecomeTarget;
     * connectToDevice issues requests only while Idle, and pinOk sends data only in Sending.
     */
    TransferMode mTransferMode = TransferMode.Idle;
    /** IP Address of this device, so it can be ignored in the device list */
    String mMyIpAddress = null;

    /** Visual progress of the transfer */
    ProgressDialog mProgressDialog = null;

    /** Delegate to be notified of connection state changes */
    CMDRestServerManager.Listener mDelegate = null;

    /**
     * Constructor for CMD Rest Server Manager.
     */
    EMRestServerDnsManager(Context aContext, Activity aActivity, CMDRestServerManager.Listener aDelegate)
    {
        traceit(">> EMRestServerManager");
        mContext = aContext;
        mActivity = aActivity;
        mDelegate = aDelegate;
        mAuthenticator = new EMAuthenticator();
        EMUtility.setContext(aContext);

        // Read at construction and again when a device search starts, so a later network change,
        // such as joining the peer Wifi, is reflected when filtering the device list.
        mMyIpAddress = getLocalIpAddress();
        logit("My IP Address: " + mMyIpAddress);

        // Passing this makes onWifiPeerConnection the callback that continues start on the Wifi
        // path.
        mWifiConnector = new EMWifiPeerConnector(this);
        traceit("<< EMRestServerManager");
    }

    // *********************************************************************************************
    // CMDRestServerManager methods
    // *********************************************************************************************

    @Override
    public void start(String aCode)
    {
        traceit(">> start");
        mAuthenticator.initAuthenticatorInBackground();
        // aCode must be non-null, since equals is called on it directly; any other value,
        // including codes of other lengths, takes the Wifi path.
        if (aCode.equals("000000"))
        {
            // Using same LAN, so no need to search out a Wifi SSID - just search for devices
            startDeviceSearch();
        }
        else
        {
            // Use the code to derive the WIFI SSID and Password to connect to the remote device, then search/connect to that
            EMSecureHash secureHash = new EMSecureHash();
            // The SSID and the password are both cut from this single hash string; a null hash
            // makes both helpers return null.
            String code = secureHash.getSHA1Hash(aCode);
            String wifiSSID = getWifiSSID(code);
            String wifiPass = getWifiPass(code);
            // On this branch start only logs the problem: no status is sent and no search begins.
            if ((wifiSSID == null) || (wifiPass == null))
            {
                errorit("start, Unable to derive Wifi SSID and/or Password from code");
            }
            else
            {
                // Searching is reported before the join; Connecting follows in
                // onWifiPeerConnection once the network has been joined.
                sendStatusUpdate(CMDRestServerStatus.ERestServerSearching, null);
                mWifiConnector.start(wifiSSID, wifiPass);
            }
        }
        traceit("<< start");
    }

    @Override
    public void stop()
    {
        traceit(">> stop");
        stopDeviceSearch();
        // Resetting the shown type together with the dialog means the next progress event that has
        // items opens a fresh dialog instead of updating a dismissed one.
        mProgressBarShowingType = -1;
        dismissProgressDialog();

        if (mWifiConnector != null)
        {
            logit("stop, restoring connections");
            // The connector is created in the constructor, so this disconnect also runs on the
            // same-LAN path, which never joined a peer network.
            mWifiConnector.disconnect();
        }

        traceit("<< stop");
    }

    @Override
    public CMDDatasetItem[] getDatasetsToDisplay()
    {
        return null;
    }

    @Override
    public void setDatasetsSelected(String[] aDatasets)
    {

    }

    /**
     * Returns the SSID to connect to for the hosting device.
     * @param aHash Hash code derived from the connection code
     * @return An SSID to use with the Wifi connector, otherwise null if unable to derive a suitable SSID
     */
    private String getWifiSSID(String aHash)
    {
        String wifiName = null;
        if ((aHash == null) || (aHash.length() < kWifiNameVariablePartLength))
        {
            errorit("getWifiSSID, Hash Code Invalid/Too short: " + aHash);
        }
        else
        {
            // The SSID is the fixed prefix followed by the start of the hash code
            StringBuilder wifi = new StringBuilder(kWifiNameFixedPart);
            // For example, a hash starting "3f9a0c" gives the SSID "iOS 3f9a0"; a hash shorter
            // than 5 characters was already rejected above with a null result.
            wifi.append(aHash.substring(0, kWifiNameVariablePartLength));
            wifiName = wifi.toString();
            logit("getWifiSSID, Wifi SSID: " + wifiName);
        }
        return wifiName;
    }

    /**
     * Returns the Password to connect to the hosting device.
     * @param aHash Hash code derived from the connection code
     * @return A password to use with the Wifi connector, otherwise null if unable to derive a suitable password
     */
    private String getWifiPass(String aHash)
    {
        String wifiPass = null;
        if (aHash == null)
        {
            errorit("getWifiPass, Null Hash Code");
        }
        else
        {
            int passStart = aHash.length() + kWifiPasswordStart;
            final int passEnd = passStart + kWifiPasswordLength;
            traceit("getWifiPass, Hash length: " + aHash.length() + ", Pass Start: " + passStart);
            // A hash shorter than 9 characters makes passStart negative and gives null; exactly 9
            // characters gives passStart 0 and uses characters 0 to 7.
            if (passStart < 0)
            {
                errorit("getWifiPass, Hash Code Too short");
            }
            else
            {
                // Use digits from the end of the hash code as the password
                wifiPass = aHash.substring(passStart, passEnd);
                logit("getWifiPass, Wifi Pass derived");
            }
        }
        return wifiPass;
    }

    // *********************************************************************************************
    // EMWifiPeerConnector.Listener methods
    // *********************************************************************************************

    @Override
    public void onWifiPeerConnection(boolean aSuccess)
    {
        traceit(">> onWifiPeerConnection, Success: " + aSuccess);
        // A failed join reports an error and starts no search. A successful join reports
        // Connecting, and startDeviceSearch then reports Searching again.
        if (!aSuccess)
        {
            sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);
        }
        else
        {
            sendStatusUpdate(CMDRestServerStatus.ERestServerConnecting, null);
            startDeviceSearch();
        }
        traceit("<< onWifiPeerConnection");
    }

    // *********************************************************************************************
    // Device search
    // *********************************************************************************************

    public void startDeviceSearch()
    {
        traceit(">> startDeviceSearch");
        // This guard keeps a second CMD manager from starting when both the LAN path and the Wifi
        // callback reach here; a status is sent only when a search really starts.
        if (mCmdManagerRunning)
        {
            logit("startDeviceSearch, CMD Manager already started");
        }
        else
        {
            sendStatusUpdate(CMDRestServerStatus.ERestServerSearching, null);
            mMyIpAddress = getLocalIpAddress();
            logit("My IP Address: " + mMyIpAddress);
            logit("Starting CMD device search");
            mCmdDeviceManager = CmdSdk.remoteDeviceManager(mContext);
            // Both delegates are set before start so that the first device-list and role callbacks
            // reach this object.
            mCmdDeviceManager.setDelegate(this);
            CMDRemoteDeviceList remoteDeviceList = mCmdDeviceManager.remoteDeviceList();
            remoteDeviceList.setDelegate(this);
            mCmdDeviceManager.start();
            mCmdManagerRunning = true;

            traceit("<< startDeviceSearch");
        }
    }

    public void stopDeviceSearch()
    {
        traceit(">> stopDeviceSearch");
        // Stopping only when running keeps repeated calls harmless; they come from stop() and from
        // both role callbacks.
        if (mCmdManagerRunning)
        {
            logit("stopDeviceSearch, Stopping CMD device search");
            mCmdDeviceManager.stop();
            mCmdManagerRunning = false;
        }
        traceit("<< stopDeviceSearch");
    }

    /**
     * Executed on the UI thread, dispatches a status update using the listener delegate
     */
    private class StatusUpdateRunnable implements Runnable
    {
        /**
         * Captured when the runnable is built, so the UI thread delivers exactly the values passed
         * to sendStatusUpdate.
         */
        private final CMDRestServerStatus mStatus;
        private final CMDRestServerProgressInfo mProgress;

        StatusUpdateRunnable(CMDRestServerStatus aStatus, CMDRestServerProgressInfo aProgress)
        {

            mStatus = aStatus;
            mProgress = aProgress;
        }

        public void run()
        {
            logit("StatusUpdateRunnable, Dispatching status update");
            mDelegate.onRestServerStatusUpdate(mStatus, mProgress);
        }
    }
    void sendStatusUpdate(CMDRestServerStatus aStatus, EMRestServerProgressInfo aProgress)
    {
        traceit(">> sendStatusUpdate");
        // With no listener the update is dropped and no runnable is posted.
        if (mDelegate != null)
        {
            EMRestServerProgressInfo progress = aProgress;
            if (progress == null)
            {
                // A new EMRestServerProgressInfo is created when none is given, so the listener
                // always receives a non-null progress object that has been given aStatus through
                // setStatus.
                progress = new EMRestServerProgressInfo();
            }
            progress.setStatus(aStatus);

            // Ensure the status is dispatched on the UI thread
            StatusUpdateRunnable runnable = new StatusUpdateRunnable(aStatus, progress);
            // runOnUiThread runs the runnable at once when already on the UI thread and posts it
            // otherwise, so SDK callbacks from other threads still reach the listener on the UI
            // thread.
            mActivity.runOnUiThread(runnable);
            traceit("<< sendStatusUpdate");
        }
    }

    void requestDataReceive()
    {
        traceit(">> requestDataReceive");
        // Uses whichever device deviceListChanged selected; before one is found, connectToDevice
        // only logs a warning.
        connectToDevice(mCmdRemoteDevice, TransferMode.Receiving);
        traceit("<< requestDataReceive");
    }

    void requestDataSend()
    {
        traceit(">> requestDataSend");
        connectToDevice(mCmdRemoteDevice, TransferMode.Sending);
        traceit("<< requestDataSend");
    }

    /**
     * Connects to the specified device and requests the specified transfer mode,
     * unless a transfer mode has already been agreed.
     */
    private void connectToDevice(CMDRemoteDeviceInfo aDeviceInfo, TransferMode aMode)
    {
        traceit(">> connectToDevice");
        if (aDeviceInfo == null)
        {
            warnit("connectToDevice, No remote device has been found yet");
        }
        else
        {
            // Once a role has been agreed, further requests are refused; the mode itself is set by
            // haveBecomeSource or haveBecomeTarget, not here.
            if (mTransferMode == TransferMode.Idle)
            {
                mCmdDeviceManager.selectRemoteDevice(aDeviceInfo);
                mCmdDeviceManager.connectToRemoteDevice();
                // The remote is asked for the opposite of this device's role: Sending asks it to
                // become the target, Receiving asks it to become the source.
                switch (aMode)
                {
                case Sending:
                    mCmdDeviceManager.remoteToBecomeTarget();
                    break;
                case Receiving:
                    mCmdDeviceManager.remoteToBecomeSource();
                    break;
                // Passing Idle still selects and connects to the device but requests no role.
                default:
                    logit("connectToDevice, Unexpected Mode: " + aMode);
                    break;
                }
            }
            else
            {
                warnit("connectToDevice, Transfer mode already agreed");
            }
            traceit("<< connectToDevice");
        }
    }

    /**
     * Sends the configured datasets to the remote device
     */
    private void sendDataToRemoteDevice()
    {
        // Only pinOk calls this, and only after this device has become the source.
        mCmdDeviceManager.sendData(kDataSetsToSendMask);
    }

    // *********************************************************************************************
    // CMDRemoteDeviceManagerDelegate methods
    // *********************************************************************************************

    public void onPinCodeEntered(String aPinCode)
    {
        traceit(">> onPinCodeEntered");
        mCmdDeviceManager.sendPinToRemoteDevice(aPinCode);
        traceit("<< onPinCodeEntered");
    }

    @Override
    public void deviceListChanged()
    {
        traceit(">> deviceListChanged");
        CMDRemoteDeviceList remoteDevices = mCmdDeviceManager.remoteDeviceList();
        // Each change walks the whole list again, but mCmdRemoteDevice is set only while null, so
        // the first accepted device stays selected through later changes.
        for (CMDRemoteDeviceInfo thisDevice : remoteDevices.remoteDevices())
        {
            String deviceName = thisDevice.deviceName();
            final String ipAddress = thisDevice.ipAddress().getHostAddress();
            logit("Found Device:");
            logit("  Device: " + deviceName);
            logit("      IP: " + ipAddress);
            logit("    Host: " + thisDevice.hostName());
            logit("    Caps: " + thisDevice.capabilities());
            logit("   Roles: " + thisDevice.roles());
            logit(" Service: " + thisDevice.serviceName());
            logit("");
            // Filter out the device if it is matching this IP Address or if we have found a device already
            if ((ipAddress == null) || !ipAddress.equals(mMyIpAddress))
            {
                // A device whose address string is null is accepted; when the own-address lookup
                // failed and returned an empty string, no device is filtered out.
                if (mCmdRemoteDevice == null)
                {
                    mCmdRemoteDevice = thisDevice;
                    logit("deviceListChanged, Selecting: " + thisDevice.deviceName());
                }
            }
        }
        traceit("<< deviceListChanged");
    }

    // Transfer direction of this device, as agreed with the remote device
    static enum TransferMode
    {
        Idle,
        Sending,
        Receiving
    }

    @Override
    public void haveBecomeSource()
    {
        logit("haveBecomeSource");
        // This device now sends; pinOk starts the data send, and the search stops because the peer
        // is settled.
        mTransferMode = TransferMode.Sending;
        stopDeviceSearch();
    }

    @Override
    public void haveBecomeTarget()
    {
        logit("haveBecomeTarget");
        // The receiving side waits for data; pinOk takes no action for it.
        mTransferMode = TransferMode.Receiving;
        stopDeviceSearch();
    }

    @Override
    public void pinRequestFromRemoteDevice()
    {
        logit("pinRequestFromRemoteDevice");
    }

    @Override
    public void pinRequestFromThisDevice(String aPin)
    {
        logit("pinRequestFromThisDevice");
    }

    @Override
    public void pinOk()
    {
        logit("pinOK");
        logit("PIN Correct");
        // Only the source pushes data once the PIN is accepted; in Idle or Receiving nothing
        // happens.
        if (mTransferMode == TransferMode.Sending)
        {
            sendDataToRemoteDevice();
        }
    }

    @Override
    public void progressUpdate(CMDProgressInfo aProgressInfo)
    {
        traceit(">> progressUpdate");
        int statusType = aProgressInfo.operationType();
        int dataType = aProgressInfo.dataType();

        // showProgressBar returns false only for updates that have zero total items; those are
        // logged as text instead of shown in a dialog.
        boolean displayingProgress = showProgressBar(aProgressInfo);
        if (!displayingProgress)
        {
            formatProgressMessage(statusType, dataType);
            logit(" Status: " + statusType + ", Data-Type: " + dataType);
        }

        // 64: "No More Data" data type
        if (dataType == 64 && aProgressInfo.failed())
        {
            // Failure is checked only on the No More Data type; a failed flag on any other type
            // goes on to the quit check or is ignored.
            warnit("Transfer Failed");
            sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);
            traceit("<< progressUpdate - Transfer Failed");
        }
        // 10 and 11: quit received from / sent to the remote device
        else if (statusType == 10 ||
                 statusType == 11)
        {
            // A quit in either direction counts as a finished session; a failure is tested first,
            // so it wins when both apply.
            logit("Transfer Session Closed");
            if (mDelegate != null)
            {
                sendStatusUpdate(CMDRestServerStatus.ERestServerTransferComplete, null);
            }
            traceit("<< progressUpdate - Session Closed");
        }
        else
        {
            traceit("<< progressUpdate");
        }
    }

    /**
     * The order must match operationType values, because formatProgressMessage uses the value as
     * the index and gives Unknown State for negatives or 12 and above.
     */
    private static final String[] mProgressStateNames =
    {
        "Sending in Progress",
        "Sending Complete",
        "Reception in Progress",
        "Reception Complete",
        "Processing Outgoing Data",
        "Processing Received Data",
        "User Logging In",
        "User Logging Out",
        "User Logged Out",
        "Retrieving Backup Details",
        "Received Quit from Remote",
        "Sending Quit to Remote"
    };

    @Override
    public void transferUpdate(boolean aActive)
    {
        logit("transferUpdate");
        sendStatusUpdate(CMDRestServerStatus.ERestServerTransferActive, null);
    }

    /**
     * Holds the operationType the current dialog was opened for, or -1. It is kept after the
     * dialog closes itself at max, so later updates of the same type do not reopen it.
     */
    private int mProgressBarShowingType = -1;   // not showing
    private boolean showProgressBar(CMDProgressInfo aProgressInfo)
    {
        boolean showing = true;
        int statusType = aProgressInfo.operationType();
        int dataType = aProgressInfo.dataType();

        // Dismiss an existing dialog if state has changed
        if ((mProgressBarShowingType != -1) && (statusType != mProgressBarShowingType))
        {
            // For example, a dialog for type 0 followed by an update of type 2 is dismissed here,
            // and the same call then opens a new dialog if type 2 has items.
            mProgressBarShowingType = -1;
            dismissProgressDialog();
        }

        // With zero total items there is nothing to measure; a dialog of another type has already
        // been closed above.
        if (aProgressInfo.totalItems() == 0)
        {
            showing = false;
        }
        else
        {
            // Worked example: totalItems 5 for type 0 opens a dialog with max 5. A
            // currentItemNumber of 5 reaches that max and updateProgressDialog dismisses it, while
            // the type stays 0, so further type-0 updates show nothing.
            if (mProgressBarShowingType == -1)
            {
                // State has changed - re-display
                String message = formatProgressMessage(statusType, dataType);
                showProgressDialog(message, aProgressInfo.totalItems());
                mProgressBarShowingType = statusType;
                logit(message);
                logit(" Status: " + statusType + ", Data-Type: " + dataType);
            }
            updateProgressDialog(aProgressInfo.currentItemNumber());
        }
        return showing;
    }

    void showProgressDialog(final String aMessage, final int aMaxValue)
    {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so it closes only through dismissProgressDialog: at max, on a type
        // change, or on stop.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(aMessage);
        mProgressDialog.setMax(aMaxValue);
        mProgressDialog.show();
    }

    void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    void updateProgressDialog(final int aValue)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.setProgress(aValue);
            // Reaching or passing the max closes the dialog at once, so a completed bar is never
            // left on screen.
            if (aValue >= mProgressDialog.getMax())
            {
                dismissProgressDialog();
            }
        }
    }

    private String formatProgressMessage(int aState, int aDataType)
    {
        String message = "Unknown State";
        // For example, state 2 with data type 8 gives "Reception in Progress: Photos", and state
        // 12 with data type 0 gives "Unknown State" with no suffix.
        if ((aState >= 0) && (aState < mProgressStateNames.length))
        {
            message = mProgressStateNames[aState];
        }
        String dataTypeName = getDataTypeName(aDataType);
        if (dataTypeName != null)
        {
            message += ": " + dataTypeName;
        }
        return message;
    }

    private String getDataTypeName(int aDataType)
    {
        String name = null;
        // Bits are tested in ascending order and only the first match names the type, so 6 (bits 2
        // and 4) gives Contacts; a value with only bit 1 set, or only bits above 0x40, gets the
        // unknown name.
        if (aDataType == 0)
        {
            name = null;
        }
        else if ((aDataType & 2) != 0)
        {
            name = "Contacts";
        }
        else if ((aDataType & 4) != 0)
        {
            name = "Calendar";
        }
        else if ((aDataType & 8) != 0)
        {
            name = "Photos";
        }
        else if ((aDataType & 0x10) != 0)
        {
            name = "Videos";
        }
        else if ((aDataType & 0x20) != 0)
        {
            name = "Manifest";
        }
        else if ((aDataType & 0x40) != 0)
        {
            name = "No More Data";
        }
        else
        {
            name = "Unkown data type";
        }
        return name;
    }

    // *********************************************************************************************
    // Own methods
    // *********************************************************************************************

    /**
     * Returns the first non-loopback IP Address of the Network Interfaces, which will hopefully be
     * the Wifi network.
     * @return The local Ip Address in string format, or a blank string if not found
     */
    public String getLocalIpAddress()
    {
        try
        {
            // Interfaces and addresses are read in enumeration order, and the first non-loopback
            // address of any family is returned, so it may be an IPv6 address or one that is not
            // on Wifi.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                        return inetAddress.getHostAddress();
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as a SocketException from the interface lookup, is logged and
            // leads to the empty-string result, which is also returned when only loopback
            // addresses exist.
            logit("IP Address: " + ex.toString());
        }
        return "";
    }

    // *********************************************************************************************
    // Logging Methods
    // *********************************************************************************************

    private static void traceit(String aText)
    {
        // The four helpers differ only in the DLog method they call; all of them log under TAG.
        DLog.verbose(TAG, aText);
    }

    private static void logit(String aText)
    {
        DLog.log(TAG, aText);
    }

    private static void warnit(String aText)
    {
        DLog.warn(TAG, aText);
    }

    private static void errorit(String aText)
    {
        DLog.error(TAG, aText);
    }

}
