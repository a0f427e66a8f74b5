package com.elbeno.copymydata.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.elbeno.copymydata.commandserver.EMConnection;
import com.elbeno.copymydata.commandserver.EMProgressInfo;
import com.elbeno.copymydata.commandserver.EMServer;
import com.elbeno.copymydata.commandserver.EMServerDelegate;
import com.elbeno.copymydata.commandserver.EMSession;
import com.elbeno.copymydata.commandserver.EMSessionDelegate;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMDeviceInfo;
import com.elbeno.copymydata.core.EMUtility;
import com.elbeno.copymydata.httpserver.CMDHTTPDelegate;
import com.elbeno.copymydata.httpserver.HttpServerSingleton;
import com.elbeno.copymydata.restserversdk.CMDDatasetItem;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceInfo;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceList;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceManager;
import com.elbeno.copymydata.sdk.CMDRemoteDeviceManagerDelegate;

import java.net.InetAddress;
import java.util.ArrayList;

//-------------------------------------------------------------------------------------------------

public class EMRemoteDeviceManager implements CMDRemoteDeviceManager, EMServerDelegate,
                                              EMSessionDelegate, CMDHTTPDelegate
  {

//-------------------------------------------------------------------------------------------------
// Structures
//-------------------------------------------------------------------------------------------------
    private class PublishServerTask extends
      AsyncTask<String, EMPublishServerTaskUpdate, Void> implements EMBonjourController.Observer
    {
    //---------------------------------------------------------------------------------------------
    // Background task that publishes this Command Server's Bonjour Service and also listens for
    // other Services broadcasting on the local subnet.
    //---------------------------------------------------------------------------------------------
    // BonjourControllerObserver Delegate (this is the code that is run when a Service is found)
    //---------------------------------------------------------------------------------------------
    // Note that the found Service could be this Service, so onProgressUpdate makes sure it's not.
    @Override
    public void onServiceFound(String aName, InetAddress aHost, int aPort)
      {
      // A fresh update object for each found service, because publishProgress delivers it later on
      // another thread.
      EMPublishServerTaskUpdate discoveredServiceInfo = new EMPublishServerTaskUpdate();
      discoveredServiceInfo.mDiscoveredServiceAddress = aHost;
      discoveredServiceInfo.mDiscoveredServicePort = aPort;
      discoveredServiceInfo.mDiscoveredServiceName = aName;
      // publishProgress hands the result to onProgressUpdate on the UI thread, so sessions and
      // mSessionList are touched only from there and not from the discovery callback thread.
      publishProgress(discoveredServiceInfo);
      }

    //---------------------------------------------------------------------------------------------
    // Implement the OnProgress update from our task
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onProgressUpdate(EMPublishServerTaskUpdate... values)
      {
      logit("PublishServerTask::onProgressUpdate");

      // Check that this is not for our service
      if (values[0].mDiscoveredServiceName.equals(mServer.mName) == false)
        {
        // Try to talk to remote and get more information - particularly the command port
        handshakeWithResolvedService(values[0].mDiscoveredServiceAddress,
                                     values[0].mDiscoveredServicePort);
        }
      }

    //---------------------------------------------------------------------------------------------
    // Actual Task that runs (expects ServiceNameToPublish; the port is our command port)
    //---------------------------------------------------------------------------------------------
    @Override
    protected Void doInBackground(String... aName)
      {
      logit("PublishServerTask::doInBackground");
      try
        {
        String serviceName = aName[0];
        int servicePort = mServer.getCommandPort();
        logit("doInBackground, ServiceName: " + serviceName + ", Port: " + servicePort);

        // createBonjourController returns null below API 16, so the setDelegate call then throws
        // and the catch below only logs it; no publishing or discovery happens on such devices.
        mBonjourController = createBonjourController(mContext);
        mBonjourController.setDelegate(this);
        // The published port is the command port, the same one getDeviceInfo reports, so peers
        // that find this service connect straight to the command server.
        mBonjourController.publishService(serviceName, mServer.getCommandPort());

        // Discovery starts only after publishing, so this device may find its own service;
        // onProgressUpdate filters that out by name.
        mBonjourController.listenForService();
        }
      catch (Exception e)
        {
        logit("*** doInBackground, listenForService - Exception: " + e);
        }
      return null;
      }

    } // End class



//-------------------------------------------------------------------------------------------------
// Structures
//-------------------------------------------------------------------------------------------------
  class EMPublishServerTaskUpdate
  {
  public InetAddress mDiscoveredServiceAddress;
  public String mDiscoveredServiceName;
  public int mDiscoveredServicePort;
  }

//-------------------------------------------------------------------------------------------------
// Constants
//-------------------------------------------------------------------------------------------------
  static final String TAG = "EMRemoteDeviceManager";

//-------------------------------------------------------------------------------------------------
// The main "I am the client and connecting" session
//-------------------------------------------------------------------------------------------------
  private EMSession mMainSession;

//-------------------------------------------------------------------------------------------------
// List of client Sessions
//-------------------------------------------------------------------------------------------------
  private ArrayList<EMSession> mSessionList;

//-------------------------------------------------------------------------------------------------
// Device list for remote devices we have discovered
//-------------------------------------------------------------------------------------------------
public EMRemoteDeviceList mRemoteDeviceList;
  private CMDRemoteDeviceManagerDelegate mDelegate;
//-------------------------------------------------------------------------------------------------
// Bonjour Service we are trying to publish
//-------------------------------------------------------------------------------------------------
  AsyncTask<String, EMPublishServerTaskUpdate, Void> mPublishServerTask;
//-------------------------------------------------------------------------------------------------
// The service used to  listen for other devices on the network
//-------------------------------------------------------------------------------------------------
  private EMBonjourController mBonjourController = null;
  private EMServer mServer;
  private Context mContext;
  public EMDeviceInfo mSelectedDevice;

//-------------------------------------------------------------------------------------------------
//  Constructor
//-------------------------------------------------------------------------------------------------
  public EMRemoteDeviceManager(Context aContext)
    {
    traceit(">> EMRemoteDeviceManager");

    EMUtility.setContext(aContext);
    mContext = aContext;
    mServer = new EMServer(aContext);
    mSessionList = new ArrayList<EMSession>();
    mRemoteDeviceList = new EMRemoteDeviceList();
    traceit("<< EMRemoteDeviceManager");
    }

//-------------------------------------------------------------------------------------------------
//  Return Remote Device List
//-------------------------------------------------------------------------------------------------
  @Override public CMDRemoteDeviceList remoteDeviceList(){return mRemoteDeviceList;}

//-------------------------------------------------------------------------------------------------
// Start the whole Copy My Data Service
// We listen on a port and start publishing a service.
//-------------------------------------------------------------------------------------------------
  @Override public void start()
    {
    logit("start");
    // 59623 is the port asked for; the returned port is the one actually used and is the one
    // getDeviceInfo reports as the data port.
    int port = HttpServerSingleton.start(this, 59623);
    logit("_____________________________________________________________________________");
    logit("start, HTTP Port: " + port);
    logit("_____________________________________________________________________________");

    // The delegate is set before start so no server callback such as
    // onCommandServerClientConnected is missed.
    mServer.setDelegate(this);
    mServer.start();

    // Publishing comes after mServer.start because the background task reads
    // mServer.getCommandPort for the published port.
    publishService(mServer.mName);
    }

//-------------------------------------------------------------------------------------------------
// Stop the whole Copy My Data service
// Closes the port and stops the bonjour service
//-------------------------------------------------------------------------------------------------
  @Override public void stop()
    {
    logit("stop");

    // The command server stops first, so no new sessions arrive while the service is still
    // published.
    mServer.stop();
    unpublishService();
    HttpServerSingleton.stop();
    }
//-------------------------------------------------------------------------------------------------
// Creates an NSD based controller on API 16 and above; returns null on older versions.
//-------------------------------------------------------------------------------------------------
  private EMBonjourController createBonjourController(Context aContext)
    {
    EMBonjourController controller = null;
    if (Build.VERSION.SDK_INT >= 16)
      {
        controller =  new EMBonjourControllerNsd(mContext);
      }
    return controller;
    }

//-------------------------------------------------------------------------------------------------
// Bonjour Service Management
//-------------------------------------------------------------------------------------------------
// Publishes this Service and listens for other Services on a background task.
//-------------------------------------------------------------------------------------------------
  private boolean publishService(String aName)
    {
    logit("publishService");
    boolean ok = true;
    mPublishServerTask = new PublishServerTask();
    // From API 11 plain execute runs tasks one at a time; the thread pool keeps this long-running
    // discovery task from blocking other AsyncTasks.
    if (Build.VERSION.SDK_INT >= 11)
      mPublishServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,aName);
    else
      mPublishServerTask.execute(aName);
    return ok;
    }

//-------------------------------------------------------------------------------------------------
//  Unpublish Service
//-------------------------------------------------------------------------------------------------
  private void unpublishService()
    {
    logit("unpublishService");
    // mBonjourController is set only by the background task and stays null on API below 16 or if
    // stop runs before the task gets there.
    if (mBonjourController != null)
      mBonjourController.unpublishService();
    }
  // ------------------------------------------------------------------------------------------------
//  Choose a remote device.   This is the target we walk over and pick
//-------------------------------------------------------------------------------------------------
  @Override public void selectRemoteDevice(CMDRemoteDeviceInfo aDeviceInfo)
    {
    logit("selectRemoteDevice");
    EMDeviceInfo deviceInfo = (EMDeviceInfo) aDeviceInfo;
    // A clone is kept, so later changes to the list entry passed in do not affect the chosen
    // target.
    mSelectedDevice = deviceInfo.clone();
    }
//-------------------------------------------------------------------------------------------------
//  Need to connect between the devices.
//-------------------------------------------------------------------------------------------------
  @Override public void connectToRemoteDevice()
    {
    logit("connectToRemoteDevice");
    // Requires selectRemoteDevice to have been called first; otherwise mSelectedDevice is null and
    // this throws.
    mMainSession = new EMSession(mSelectedDevice.mIpAddress, mSelectedDevice.mCommandPort, this, mContext);
    // Every session, incoming or outgoing, is kept in mSessionList; nothing here ever removes one.
    mSessionList.add(mMainSession);
    }
//-------------------------------------------------------------------------------------------------
//  Negotiation calls - become source
//-------------------------------------------------------------------------------------------------
  @Override public void remoteToBecomeSource()
    {
    logit("remoteToBecomeSource");
    // The command server stops before negotiation, so no further devices can connect once a
    // pairing has been chosen.
    mServer.stop();
    mMainSession.remoteToBecomeSource();
    }

//-------------------------------------------------------------------------------------------------
//  Negotiation calls - become target
//-------------------------------------------------------------------------------------------------
  @Override public void remoteToBecomeTarget()
    {
    logit("remoteToBecomeTarget");
    mServer.stop();
    mMainSession.remoteToBecomeTarget();
    }

//-------------------------------------------------------------------------------------------------
//  Send the given data types over the main session.
//-------------------------------------------------------------------------------------------------
  @Override public void sendData( int aDataTypes)
    {
    logit("sendData");
    mMainSession.sendData(aDataTypes);
    }

//-------------------------------------------------------------------------------------------------
//  We guess that the UI is going to hook itself up to us.
//  The API in this release allows for one delegate to be called back through.
//-------------------------------------------------------------------------------------------------
  @Override public void setDelegate(CMDRemoteDeviceManagerDelegate aDelegate)
    {
    logit("setDelegate");
    mDelegate = aDelegate;
    }

//-------------------------------------------------------------------------------------------------
// HandShaking with this service
// Called from PublishServerTask when another Service has been found.
//-------------------------------------------------------------------------------------------------
  public void handshakeWithResolvedService(InetAddress aResolvedServiceAddress, int aPort)
    {
    logit("handshakeWithResolvedService");
    // Each found service gets its own session; finding the same service again creates and adds
    // another one.
    EMSession newSession = new EMSession(aResolvedServiceAddress, aPort, this, mContext);
    mSessionList.add(newSession);
    newSession.handshakeWithServer();
    }
//-------------------------------------------------------------------------------------------------
//  CMDRemoteDeviceManagerDelegate
//-------------------------------------------------------------------------------------------------
// Remote Device wants a pin, so we need to UI it.
@Override public void pinRequestFromRemoteDevice(EMSession aSession)
{
logit("pinRequestFromRemoteDevice");
// mDelegate is not checked for null, so setDelegate must be called before any session callback
// arrives; the same holds for the other forwarding callbacks.
mDelegate.pinRequestFromRemoteDevice();
}
// We are asking for a PIN.
@Override public void pinRequestFromThisDevice(String aPin, EMSession mSession)
{
logit("pinRequestFromThisDevice");
mDelegate.pinRequestFromThisDevice(aPin);
}

// On the server side, we just get this one on callback..meaning
// that we are in a "state"...We know what to do with this
@Override public void pinOk()
{
logit("pinOk");
mDelegate.pinOk();
}

//-------------------------------------------------------------------------------------------------
// Remote Device has sent a Pin; pass ours on through the main session.
//-------------------------------------------------------------------------------------------------
  @Override public void sendPinToRemoteDevice(String aPin)
    {
    logit("sendPinToRemoteDevice");
    // Without a main session, from connectToRemoteDevice or a role change, the pin is dropped
    // without notice.
    if (mMainSession != null)
      mMainSession.sendPinToRemoteDevice(aPin);
    }

//-------------------------------------------------------------------------------------------------
//                          EMConnectionDelegate / EMServerDelegate
//-------------------------------------------------------------------------------------------------
// High level we (this device) are now connected to a remote device.
  @Override public void onCommandServerClientConnected(EMConnection aIncomingConnection)
    {
    logit("clientConnected");
    InetAddress remoteAddress = aIncomingConnection.mRemoteIpAddress;
    if (remoteAddress != null)
      logit("clientConnected, Remote Ip Address: " + remoteAddress.toString());
    else
      logit("clientConnected, Remote Ip Address is null");

   // Incoming connections become sessions here, but mMainSession is only set later through
   // haveBecomeSource or haveBecomeTarget.
   EMSession newSession = new EMSession(aIncomingConnection, this, mContext);
   mSessionList.add(newSession);

    logit("<< clientConnected");
    }
// Class doing the connection has become the server and is ready to go.
@Override public void onCommandServerReady(int aPort)
{
logit("onCommandServerReady");
}
// Error code.
@Override public void onCommandServerError(int aError)
{
logit("onCommandServerError");
}

  @Override public void disconnected(EMSession aSession)
    {
    logit("disconnected");
    }
//                           EMSession/EMConnection Delegate
//-------------------------------------------------------------------------------------------------
  @Override public void progressUpdate( EMProgressInfo aProgressInfo)
    {
    logit("progressUpdate");
    mDelegate.progressUpdate(aProgressInfo);
    }
//                           Other Delegate stuff
//-------------------------------------------------------------------------------------------------
  // This is called when the HTTPServer has recieved a file
  // In this case we update the UI
  @Override public void onCmdHttpServerActive(boolean aTransferDone, int aPercentProgress, int aSecondsRemaining)
  {
    logit("onCmdHttpServerActive");
    // Only the done flag is forwarded; percent progress and time remaining are not passed on.
    mDelegate.transferUpdate(aTransferDone);
  }
  ;
  // Remote device as the negotiation going to send an answer back with some device information
  @Override public void handshakeComplete(EMDeviceInfo aRemoteDeviceInfo)
    {
    logit("handshakeComplete");
    // Add this remote device into the list
    mRemoteDeviceList.addDevice(aRemoteDeviceInfo);
    }
  // The SDK has set up the pin and remote ends  - the authentication has occured.
  @Override public void authenticationComplete(boolean aSuccess)
    {
    logit("authenticationComplete, Success: " + aSuccess);
    mDelegate.authenticationComplete(aSuccess);
    }
  @Override public void datasetsDisplayComplete(boolean aSuccess,
                                                CMDDatasetItem[] aDatasetItems){};
  // In the target negotiation, we have swapped with the source and then use a callback to the
  // higher level UI to get that to move on.
  @Override public void haveBecomeSource(EMSession aMainSession)
  {
    logit("haveBecomeSource");
    mMainSession = aMainSession;
    // if we have not selected a device it's because we're the target
    // so find the remote device in our list.
    if (mSelectedDevice == null)
      {
      // we're the target
      InetAddress remoteDeviceAddress = mMainSession.getRemoteDeviceAddress();
      // correlate the remote device address with the one in our list
      for (EMDeviceInfo deviceInListInfo : mRemoteDeviceList.mRemoteDevices)
        {
        // If several entries share the address the last match wins; if none match, mSelectedDevice
        // stays null.
        if (deviceInListInfo.mIpAddress.equals(remoteDeviceAddress))
          mSelectedDevice = deviceInListInfo;
        }
      }
    mDelegate.haveBecomeSource();
  }
  @Override public void haveBecomeTarget(EMSession aMainSession)
  {
    logit("haveBecomeTarget");
    mMainSession = aMainSession;
    mDelegate.haveBecomeTarget();
  };

//-------------------------------------------------------------------------------------------------
//  Session Errors
//-------------------------------------------------------------------------------------------------
@Override public void onSessionError(int aError)
  {
    logit("onSessionError, Error: " + aError);
  };

//-------------------------------------------------------------------------------------------------
//  To other remote devices, this is how this device describes itself.
//-------------------------------------------------------------------------------------------------
  @Override  public EMDeviceInfo getDeviceInfo()
    {
    logit("getDeviceInfo");
    EMDeviceInfo deviceInfo = new EMDeviceInfo();
    deviceInfo.mDeviceName = Build.MODEL;
    // Get the command port
    deviceInfo.mCommandPort = mServer.getCommandPort();
    deviceInfo.mDataPort = HttpServerSingleton.getHttpPort();
    // The capability and role values are fixed bit sets sent to peers as given; peers read their
    // meaning.
    deviceInfo.mCapabilities = 7;
    deviceInfo.mRoles= 3;
    deviceInfo.mServiceName = mServer.mName;
    return deviceInfo;
    }

//-------------------------------------------------------------------------------------------------
//  Logging notes
//-------------------------------------------------------------------------------------------------

  private static void traceit(String aText) {DLog.verbose(TAG, aText);}
  private static void logit(String aText) {DLog.log(TAG, aText);}
  private static void warnit(String aText) {DLog.warn(TAG, aText);}
  private static void errorit(String aText) {DLog.error(TAG, aText);}
  }
