package com.elbeno.copymydata.restserversdk;

import android.app.Activity;
import android.content.Context;

import com.elbeno.copymydata.authenticator.EMAuthenticator;
import com.elbeno.copymydata.authenticator.EMSecureHash;
import com.elbeno.copymydata.commandserver.EMConnection;
import com.elbeno.copymydata.commandserver.EMProgressInfo;
import com.elbeno.copymydata.commandserver.EMServer;
import com.elbeno.copymydata.commandserver.EMServerDelegate;
import com.elbeno.copymydata.commandserver.EMSession;
import com.elbeno.copymydata.commandserver.EMSessionDelegate;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMDeviceInfo;
import com.elbeno.copymydata.core.EMUtility;
import com.elbeno.copymydata.core.EMUtilsFileIO;
import com.elbeno.copymydata.httpserver.CMDGenerateSettings;
import com.elbeno.copymydata.httpserver.CMDHTTPDelegate;
import com.elbeno.copymydata.httpserver.CMDSSLServerSocketFactory;
import com.elbeno.copymydata.httpserver.CMDUtilsDevice;
import com.elbeno.copymydata.httpserver.HttpServerSingleton;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONObject;

/**
 * Bridges a ten-digit security code to a Wifi peer join, a command-server handshake and an
 * encrypted HTTP transfer server, and forwards each stage to the listener as a status update on
 * the UI thread.
 */
public class EMRestServerPeerManager implements CMDRestServerManager,
    EMSessionDelegate, EMServerDelegate, CMDHTTPDelegate,
    EMWifiPeerConnector.Listener {
  // ------------------------
  // -- Private Constants ---
  // ------------------------
  static final int kWifiPasswordLength = 8;
  /**
   * Negative offset from the end of the hash. With a 40-character SHA-1 hex string the password
   * starts at 40 - 9 = 31 and ends at 31 + 8 = 39, so the last character is never used.
   */
  static final int kWifiPasswordStart = -9;
  static final String TAG = "EMRestServerPeerManager";
  static final int kSecurityCodeLength = 10;
  /**
   * The SSID is the fixed prefix plus this many leading hash characters, e.g. "iOS " + the first 5
   * characters of the hash.
   */
  static final int kWifiNameVariablePartLength = 5;
  static final String kWifiNameFixedPart = "iOS ";
  static final String mConfigFilePath = "/sdcard/CMD/config.json";

  // -------------------------------
  // -------------------------------
  // -- Private member variables ---
  // -------------------------------
  // -------------------------------
  private Context mContext = null;
  private Activity mActivity = null;
  private CMDDatasetItem[] mDatasetsToDisplay = null;
  private EMServer mCommandServer;
  private ArrayList<EMSession> mSessionList;
  private EMWifiPeerConnector mWifiConnector = null;
  private EMAuthenticator mAuthenticator = null;
  /**
   * Used only if readConfigFile runs. Otherwise this built-in address and port are the only target
   * startDeviceConnect dials.
   */
  private String mRemoteClientAddress = "10.17.1.199";
  private int mRemoteCommandPort = 59523;
  private boolean mManagerIsRunning = false;
  private boolean mManagerHasStopped = false;
  /**
   * Guards mManagerIsRunning and mManagerHasStopped together, so start, stop and sendStatusUpdate
   * see a consistent pair.
   */
  private Object mManagerActiveLock = new Object();
  /**
   * Guards mConnectHasStarted, which coordinates the Wifi connect callback with the command server
   * becoming ready. The two can arrive in either order.
   */
  private Object mConnectStartedLock = new Object();
  private boolean mConnectHasStarted = false;
  private boolean mMigrationInProgress = false;

  private CMDRestServerManager.Listener mDelegate = null;

  private EMSession mMainSession;
  private CMDRemoteDeviceInfo mDeviceInfo;

  /**
   * Carries one status update onto the UI thread. mDelegate is read when the runnable runs, not
   * when it is created.
   */
  private class StatusUpdateRunnable implements Runnable {
    private final CMDRestServerStatus mStatus;
    private final CMDRestServerProgressInfo mProgress;

    StatusUpdateRunnable(CMDRestServerStatus aStatus, CMDRestServerProgressInfo aProgress) {
      mStatus = aStatus;
      mProgress = aProgress;
    }

    @Override
    public void run() {
      logit("StatusUpdateRunnable, Dispatching status update");

      // This runs even if stop() happened after the runnable was queued. The stopped check is made
      // only at queue time.
      mDelegate.onRestServerStatusUpdate(this.mStatus, this.mProgress);
    }
  }


  // ------------------------
  // ------------------------
  // -- Public Methods ------
  // ------------------------
  // ------------------------
  EMRestServerPeerManager(Context aContext, Activity aActivity, Listener aDelegate) {
    traceit(">> EMRestServerPeerManager");

    this.mContext = aContext;
    this.mActivity = aActivity;
    this.mDelegate = aDelegate;

    EMUtility.setContext(mContext);

    // Log device details to limit support effort
    DLog.logDeviceDetails();

    // Create the server that accepts "command" connections
    logit("EMRestServerPeerManager, Creating Command Server");
    this.mCommandServer = new EMServer(aContext);

    // Our new data structure
    this.mSessionList = new ArrayList<EMSession>();

    // Start off the Authenticator.
    logit("EMRestServerPeerManager, Creating Authenticator");
    mAuthenticator = new EMAuthenticator();

    // Initialise the authentication class.
    logit("EMRestServerPeerManager, Initialising Authenticator");
    // Authenticator and settings both initialise in the background, so the constructor returns
    // before they finish. authenticationComplete later reads keys from this authenticator.
    mAuthenticator.initAuthenticatorInBackground();

    // Initialise the global settings for this object
    logit("EMRestServerPeerManager, Initialising Settings");
    CMDGenerateSettings lSettings = new CMDGenerateSettings();
    lSettings.initSettingsInBackground();

    // Create an observer to monitor the Wifi state of this Device
    mWifiConnector = new EMWifiPeerConnector(this);

    traceit("<< EMRestServerPeerManager");
  }

  @Override
  public void start(String aCode) {
    logit("start, _____________________________________________________________________________");
    logit("start, Code: " + (aCode == null ? "null" : "<" + aCode.length() + " digits>"));

    // Make sure we have the right number of digits
    if (aCode == null || aCode.length() != kSecurityCodeLength) {
      errorit("start, Invalid Code: " + aCode + ", Length Expected: " + kSecurityCodeLength);

      sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);

      return;
    }

    // Hmm; first check if we haven't already started
    synchronized (mManagerActiveLock) {
      if (mManagerIsRunning) {
        traceit("<< start, Manager already started");
        return;
      }

      // Set it provisionally so that we can be stopped now if we need to be...
      mManagerIsRunning = true;
      mManagerHasStopped = false;
    }

    synchronized (mConnectStartedLock) {
      mConnectHasStarted = false;
    }
    mMigrationInProgress = false;

    // Now we're off; start the command server first
    mCommandServer.setDelegate(this);
    // The server must be started before the Wifi connect. onCommandServerReady may fire first and
    // then waits for mConnectHasStarted.
    mCommandServer.start();

    // Report the searching status to the delegate
    sendStatusUpdate(CMDRestServerStatus.ERestServerSearching, null);

    // Split the 10 digit security code: the first 2 digits derive the Wifi SSID,
    // the remaining digits derive the Wifi password
    String lSSIDcode = aCode.substring(0, 2);           // First 2 digits
    String lPassCode = aCode.substring(2);              // Remaining digits

    // Hash both parts
    EMSecureHash lDerivedSecureHash = new EMSecureHash();

    String lSSIDHash = lDerivedSecureHash.getSHA1Hash(lSSIDcode);
    String lPassHash = lDerivedSecureHash.getSHA1Hash(lPassCode);

    String lSSID = getWifiSSID(lSSIDHash);
    String lWifiPassword = getWifiPass(lPassHash);

    // Connect to the Wifi Peer
    if (lSSID == null || lWifiPassword == null) {
      errorit("start, Unable to derive Wifi SSID and/or Password from code");

      sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);

      traceit("<< start");

      return;
    }

    logit("start, SSID Code: " + lSSIDcode);
    logit("start, SSID Hash: " + lSSIDHash);
    logit("start, SSID: " + lSSID);

    // Kick off the search, because we have our magic security code
    mWifiConnector.start(lSSID, lWifiPassword);

    traceit("<< start");

    return;  // And we're off...
  }

  @Override
  public void stop() {
    traceit(">> stop");

    synchronized (mManagerActiveLock) {
      if (false == mManagerIsRunning) {
        traceit("<< stop, Manager not started");
        return;
      }

      mManagerIsRunning = false;
      // mManagerHasStopped stays true until the next start. sendStatusUpdate drops every update
      // until then, including any error that caused the stop.
      mManagerHasStopped = true;
    }

    // Kill all the servers
    this.mCommandServer.stop();
    HttpServerSingleton.stop();

    // No state to track, finalise will do
    this.stopDeviceConnect();

    // Restore any changed Wifi connections
    if (null != mWifiConnector) {
      logit("stop, restoring connections");

      mWifiConnector.disconnect();
    }

    traceit("<< stop");
  }

  private String getWifiSSID(String aHash) {
    String lSSID = null;

    // Construct the SSID string
    if (aHash == null || aHash.length() < kWifiNameVariablePartLength) {
      errorit("getWifiSSID, Hash Code Invalid/Too short: " + aHash);
    } else {
      // A hash shorter than 5 characters yields null, which start() reports as an error.
      lSSID = kWifiNameFixedPart + aHash.substring(0, kWifiNameVariablePartLength);

      logit("getWifiSSID, Wifi SSID: " + lSSID);
    }

    return lSSID;
  }

  private String getWifiPass(final String aHash) {
    String lPassword = null;

    // ----------------------------------------------------
    // 8 characters, starting 9 from the end of the hash
    // ----------------------------------------------------
    if (aHash == null) {
      errorit("getWifiPass, Null Hash Code");
    } else {
      int lPassStart = aHash.length() + kWifiPasswordStart;
      int lPassEnd = lPassStart + kWifiPasswordLength;

      traceit("getWifiPass, Hash length: " + aHash.length() + ", Pass Start: " + lPassStart);

      // Only a negative start is rejected. A hash of 9 characters or more gives a full 8-character
      // password.
      if (lPassStart < 0) {
        errorit("getWifiPass, Hash Code Too short");
      } else {
        lPassword = aHash.substring(lPassStart, lPassEnd);

        logit("getWifiPass, Wifi Pass derived");
      }
    }

    return lPassword;
  }


  /*
   * (non-Javadoc)
   *
   * @see
   * com.elbeno.copymydata.restserversdk.CMDRestServerManager#getDatasetsToDisplay
   * ()
   */
  @Override
  public CMDDatasetItem[] getDatasetsToDisplay() {
    // -1 in the log means no dataset list has been received yet.
    int lNumItems = -1;

    if (null != this.mDatasetsToDisplay) {
      lNumItems = this.mDatasetsToDisplay.length;
    }

    logit("getDatasetsToDisplay, Num Items: " + lNumItems);

    return this.mDatasetsToDisplay;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.elbeno.copymydata.restserversdk.CMDRestServerManager#setDatasetsSelected
   * (java.lang.String[])
   */
  @Override
  public void setDatasetsSelected(String[] aSelectedDatasets) {
    // Open a new session to the remote device specifically for the purpose of sending the
    // datasets selected.  Hand over what datasets we are interested to receive.

    EMSession lSession = new EMSession(mDeviceInfo.ipAddress(), mDeviceInfo.commandPort(), this, this.mContext);

    // Sessions are kept in the list and never removed.
    this.mSessionList.add(lSession);

    lSession.sendDatasetsSelectedToServer(aSelectedDatasets);
  }

  // --------------------------------
  // --------------------------------
  // ---- WifiPeerConnect.Listener --
  // --------------------------------
  // --------------------------------
  @Override
  public void onWifiPeerConnection(boolean aSuccess) {
    traceit(">> onWifiPeerConnection, Success: " + aSuccess);

    if (!aSuccess) {
      sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);

      // The error is sent before stop(), because once stopped, sendStatusUpdate drops further
      // updates.
      this.stop();
    } else {
      // Now kick off searching for the remote iOS device
      startDeviceConnect();
    }

    traceit("<< onWifiPeerConnection");
  }

  // ------------------------
  // ------------------------
  // -- Internal Methods ----
  // ------------------------
  // ------------------------

  private void startDeviceConnect() {
    traceit(">> startDeviceConnect, Has Started: " + mConnectHasStarted);

    synchronized (mConnectStartedLock) {
      // Set even if the server is not ready, so that onCommandServerReady knows to call back in
      // here once it is.
      mConnectHasStarted = true;

      if (!mCommandServer.isServerReady()) {
        logit("startDeviceConnect, Command Server is NOT ready");

        // Will be fired on us later...

      } else {
        logit("startDeviceConnect, Command Server is Ready");

        sendStatusUpdate(CMDRestServerStatus.ERestServerConnecting, null);

        // Kick things off by connecting to the hard coded remote client directly
        InetAddress remoteIp = getRemoteDeviceAddress();

        if (null == remoteIp) {
          errorit("startDeviceConnect, Cannot obtain remote device address");
          sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);

          // The return happens inside the synchronized block, which releases the lock normally.
          return;
        }

        // The EMDeviceInfo is built from the configured port, not from the running command
        // server's port.
        EMDeviceInfo lDeviceInfo = new EMDeviceInfo();
        lDeviceInfo.mIpAddress = remoteIp;
        lDeviceInfo.mCommandPort = this.mRemoteCommandPort;

        this.connectToDevice(lDeviceInfo);
      }
    }

    traceit("<< startDeviceConnect");

    return;
  }

  public void stopDeviceConnect() {
    traceit(">> stopDeviceSearch");

    traceit("<< stopDeviceSearch");

    return;
  }


  void sendStatusUpdate(CMDRestServerStatus aStatus, EMRestServerProgressInfo aProgress) {
    traceit(">> sendStatusUpdate");

    if (this.mDelegate != null) {
      // Don't forward updates once the manager has stopped
      synchronized (mManagerActiveLock) {
        // Only the stopped flag is checked, not the running flag, so updates before the first
        // start() are still forwarded.
        if (mManagerHasStopped) {
          traceit("<< sendStatusUpdate, Not forwarding status update - Manager Has Stopped");
          return;
        }
      }

      EMRestServerProgressInfo lProgress = aProgress;

      if (lProgress == null) {
        // With no progress given, both progress fields are -1, meaning unknown.
        lProgress = new EMRestServerProgressInfo();

        lProgress.setStatus(aStatus);
        lProgress.setTransferTimeRemainingInSeconds(-1);
        lProgress.setTransferPercentangeComplete(-1);
      }

      StatusUpdateRunnable lUpdate = new StatusUpdateRunnable(aStatus, lProgress);

      mActivity.runOnUiThread(lUpdate);

      traceit("<< sendStatusUpdate");
    }
  }

  // ------------------------
  // ------------------------
  // -- Server Methods ------
  // ------------------------
  // ------------------------
  private void connectToDevice(CMDRemoteDeviceInfo aDeviceInfo) {
    traceit(">> connectToDevice");

    // We'll need the "secret" info when we start the data server
    this.mDeviceInfo = aDeviceInfo;

    // Connect to the remote device
    mMainSession = new EMSession(aDeviceInfo.ipAddress(), aDeviceInfo.commandPort(), this, this.mContext);

    // Track it...we must to keep it on the heap
    mSessionList.add(mMainSession);

    // Start the handshake with the remote device
    mMainSession.handshakeWithServer();

    traceit("<< connectToDevice");
  }

  @Override
  public void onCmdHttpServerActive(boolean aTransferComplete, int aPercentageProgress, int aTimeRemainingSeconds) {
    logit("onCmdHttpServerActive, Done: " + aTransferComplete + ", Progress: " + aPercentageProgress + ", Remaining: " + aTimeRemainingSeconds);

    if (aTransferComplete) {
      // Report the EMRestServerTransferComplete status to the delegate
      sendStatusUpdate(CMDRestServerStatus.ERestServerTransferComplete, null);

    } else {
      // Make a note
      mMigrationInProgress = true;

      EMRestServerProgressInfo progressInfo = new EMRestServerProgressInfo();

      // Report the EMRestServerTransferActive status to the delegate
      progressInfo.setStatus(CMDRestServerStatus.ERestServerTransferActive);
      progressInfo.setTransferPercentangeComplete(aPercentageProgress);
      progressInfo.setTransferTimeRemainingInSeconds(aTimeRemainingSeconds);

      sendStatusUpdate(CMDRestServerStatus.ERestServerTransferActive,
          progressInfo);
    }
  }

  // -----------------------
  // -----------------------
  // ---- Server Delegate --
  // -----------------------
  // -----------------------
  @Override
  public void onCommandServerReady(int aPort) {
    traceit(">> onCommandServerReady: " + aPort);

    synchronized (mConnectStartedLock) {
      // If the server becomes ready before the Wifi peer connects, the device connect is deferred.
      // startDeviceConnect will then find the server ready.
      if (false == mConnectHasStarted) {
        // Our server was started too early
        traceit("<< onCommandServerReady, Connect has not yet started");

        // ...so we'll return now and resume later...
        return;
      }
    }

    // Now we can resume after the Searching notification has been sent
    traceit("onCommandServerReady, Connect has started, resuming now command server is ready...");

    this.startDeviceConnect();

    traceit("<< onCommandServerReady");
  }

  @Override
  public void onCommandServerClientConnected(EMConnection aIncomingConnection) {
    logit("=============================== onCommandServerClientConnected");

    InetAddress lAddress = aIncomingConnection.mRemoteIpAddress;

    if (null != lAddress) {
      logit("clientConnected, Remote Ip Address: " + lAddress.toString());
    } else {
      logit("clientConnected, Remote Ip Address is null");
    }

    // New instance of EMSession.  Capture in our array and then return.
    EMSession lSession = new EMSession(aIncomingConnection, this, this.mContext);

    this.mSessionList.add(lSession);

    // Callback not returned to client server, delegates now handled by the session...
    logit("<< clientConnected");

    return;
  }

  @Override
  public void onCommandServerError(int aError) {
    logit("onCommandServerError: " + aError);

    sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);
  }

  // -------------------------
  // -------------------------
  // ---- Session Delegate ---
  // -------------------------
  // -------------------------
  @Override
  public EMDeviceInfo getDeviceInfo() {
    logit("======================= getDeviceInfo");

    EMDeviceInfo lInfo = new EMDeviceInfo();

    lInfo.mDeviceName = android.os.Build.MODEL;
    lInfo.mCommandPort = mCommandServer.getCommandPort();
    // Matches the port the HTTP server is started on in authenticationComplete.
    lInfo.mDataPort = 59623;
    lInfo.mCapabilities = 7;
    lInfo.mRoles = 3;
    lInfo.mServiceName = mCommandServer.mName;
    lInfo.mUniqueDeviceId = CMDUtilsDevice.getDeviceId(mContext);

    // Capture build information!
    lInfo.mAndroidApiLevel = android.os.Build.VERSION.SDK_INT;
    lInfo.mHardwareBrand = android.os.Build.BRAND;
    lInfo.mHardwareMaker = android.os.Build.MANUFACTURER;
    lInfo.mHardwareDesign = android.os.Build.DEVICE;
    lInfo.mHardwareModel = android.os.Build.MODEL;
    lInfo.mHardwareProduct = android.os.Build.PRODUCT;

    return lInfo;
  }

  @Override
  public void disconnected(EMSession aSession) {
    logit("disconnected");
  }

  @Override
  public void progressUpdate(EMProgressInfo aProgressInfo) {
    logit("=============================== progressUpdate");
  }

  @Override
  public void handshakeComplete(EMDeviceInfo aRemoteDeviceInfo) {
    logit("=============================== handshakeComplete");

    traceit("handshakeComplete, Logging Request: " + aRemoteDeviceInfo.enableLogging());

    // Any non-zero value turns logging on. Nothing here turns it off again.
    if (0 != aRemoteDeviceInfo.enableLogging()) {
      // Activate logging on this device
      DLog.activateLogging();
    }
  }


  // ----------------------------------
  // ----------------------------------
  // ---- Authentication Delegation ---
  // ----------------------------------
  // ----------------------------------
  @Override
  public void authenticationComplete(boolean success) {
    // A failed authentication is reported as an error. Otherwise the server build depends only on
    // the socket factory being created.
    logit("!!!! authenticationComplete, Success: " + success);

    if (!success) {
      sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);

      return;
    }

    logit("authenticationComplete, Using Encryption");
    // Build the secure server

    byte[] mLocalPrivateKey = mAuthenticator.getLocalPrivateKey();
    byte[] mLocalCertificate = mAuthenticator.getLocalCertificate();
    byte[] mRemoteCertificate = mAuthenticator.getRemoteCertificate();

    CMDSSLServerSocketFactory lFactory = new CMDSSLServerSocketFactory();
    SSLServerSocketFactory lSslFactory = null;

    try {
      lSslFactory = lFactory.createSecureServerSocketFactory(
          mLocalPrivateKey,
          mLocalCertificate,
          mRemoteCertificate);

    } catch (java.lang.Exception ioe) {
      errorit("authenticationComplete, Exception Creating Socket Factory: " + ioe);

      lSslFactory = null;
    }

    // If no factory can be built, the HTTP server is not started and an error is reported.
    if (null == lSslFactory) {
      errorit("<< authenticationComplete, Aborting - No SSL Factory");
      sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);

      return;
    }

    // Start the HTTP server on the secure socket factory
    HttpServerSingleton.setSecureSocketFactory(lSslFactory);
    // The port the server actually returns is only logged. getDeviceInfo always advertises 59623.
    int lHttpServerPort = HttpServerSingleton.start(this, 59623);

    logit("authenticationComplete, HTTP Server started on Port: " + lHttpServerPort);

    // Report connected to the delegate
    sendStatusUpdate(CMDRestServerStatus.ERestServerConnected, null);
  }

  @Override
  public void datasetsDisplayComplete(boolean success, CMDDatasetItem[] deviceDatasetList) {
    logit("datasetsDisplayComplete, Success: " + success);

    this.mDatasetsToDisplay = deviceDatasetList;

    sendStatusUpdate(CMDRestServerStatus.ERestServerDisplayDatasets, null);
  }

  @Override
  public void haveBecomeSource(EMSession aMainSession) {
    logit("!!!! haveBecomeSource");

    // Latch this session as our Data Server to use for this transfer
    mMainSession = aMainSession;

    return;
  }

  @Override
  public void haveBecomeTarget(EMSession aMainSession) {
    logit("haveBecomeTarget");
    return;
  }

  @Override
  public void onSessionError(int aError) {
    errorit("onSessionError, Error: " + aError + " (Migration Active: " + mMigrationInProgress + ")");

    // Once the migration is active the command connection is no longer needed,
    // so its errors can be ignored
    if (mMigrationInProgress) {
      logit("onSessionError, Ignoring session error was we no longer need the command link");

    } else {
      // If that is not the case the Migration cannot be executed
      sendStatusUpdate(CMDRestServerStatus.ERestServerError, null);
    }
  }

  @Override
  public void pinRequestFromRemoteDevice(EMSession session) {
    logit("!!!! pinRequestFromRemoteDevice");
  }

  @Override
  public void pinRequestFromThisDevice(String aPin, EMSession mSession) {
    logit("!!!! pinRequestFromThisDevice");
  }

  @Override
  public void pinOk() {
    logit("!!!! pinOk");
  }

  public void sendPinToRemoteDevice(String lEnteredPIN) {
    logit("!!!! sendPinToRemoteDevice");
  }


  private InetAddress getRemoteDeviceAddress() {
    // Work out the remote device address and port to connect to
    InetAddress lActiveIp = null;
    InetAddress lDefaultIp = null;

    try {
      // The built-in address is resolved first. If it fails, no address is returned even when the
      // configured one is valid.
      String lDefaultAddr = "10.17.1.199";
      lDefaultIp = InetAddress.getByName(lDefaultAddr);
      lActiveIp = InetAddress.getByName(mRemoteClientAddress);

    } catch (java.lang.Exception ipex) {
      errorit("getRemoteDeviceAddress, Exception: " + ipex);

      lActiveIp = null;
    }

    if (null == lDefaultIp) {
      errorit("getRemoteDeviceAddress, Bad Default Address: 10.17.1.199");

      lActiveIp = null;

    } else if (null == lActiveIp) {
      errorit("getRemoteDeviceAddress, Bad Configured Address: " + mRemoteClientAddress);

      lActiveIp = null;
    } else {
      logit("getRemoteDeviceAddress, Using Address: " + lActiveIp);

    }

    return lActiveIp;
  }


  /**
   * Unreadable or malformed JSON leaves the current address and port unchanged. Missing keys fall
   * back to the built-in address and port.
   */
  private void readConfigFile() {
    traceit(">> readConfigFile");

    // How about a config file?
    File lWifiState = new File(mConfigFilePath);

    if (!lWifiState.exists()) {
      traceit("<< readConfigFile, No Config File: " + mConfigFilePath);

    } else {
      // Read the file contents into a new byte array
      byte[] lFileData = EMUtilsFileIO.getFileContents(mConfigFilePath);

      if (null == lFileData) {
        logit("readConfigFile, Unable to read config file: " + mConfigFilePath);

        traceit("<< readConfigFile");

      } else {
        // Config file should contain a JSON object with the remote device address, port
        // and/or a logging indication
        String lRemoteClientAddr = null;
        int lRemoteClientPort = -1;
        boolean lLoggingRequested = false;

        try {
          String lJsonString = new String(lFileData, "UTF-8");

          traceit("readConfigFile, JSON: " + lJsonString);

          JSONObject lJSONObj = new JSONObject(lJsonString);

          lRemoteClientAddr = lJSONObj.optString("client", "10.17.1.199");
          lRemoteClientPort = lJSONObj.optInt("port", 59523);
          lLoggingRequested = lJSONObj.optBoolean("logging", false);

          logit("readConfigFile, Client: " + lRemoteClientAddr + ", Port: " + lRemoteClientPort);

        } catch (java.lang.Exception jsonex) {
          errorit("readConfigFile, Exception: " + jsonex);

          lRemoteClientAddr = null;
          lRemoteClientPort = -1;
          lLoggingRequested = false;
        }

        if (null != lRemoteClientAddr) {
          mRemoteClientAddress = lRemoteClientAddr;
        }

        // -1 acts as "not provided". A JSON port of -1 also leaves the port unchanged.
        if (-1 != lRemoteClientPort) {
          mRemoteCommandPort = lRemoteClientPort;
        }

        // Logging ?
        if (lLoggingRequested && !DLog.loggingIsOn()) {
          DLog.activateLogging();

          logit("======== Logging enabled from config file ======");
        }

        traceit("<< readConfigFile");
      }
    }
  }

  // --------------------
  // --------------------
  // ---- TRACE LOGS ----
  // --------------------
  // --------------------

  private static void traceit(String aMessage) {
    DLog.verbose(TAG, aMessage);
  }

  private static void logit(String aMessage) {
    DLog.log(TAG, aMessage);
  }

  private static void warnit(String aMessage) {
    DLog.warn(TAG, aMessage);
  }

  private static void errorit(String aMessage) {
    DLog.error(TAG, aMessage);
  }
}
