/*
 * Runs a listening TCP server on a port chosen by the system, inside a background AsyncTask, and
 * reports to an EMServerDelegate. The background thread opens the socket, then publishes one
 * "created" status followed by one "accept" status per incoming connection. onProgressUpdate runs
 * on the UI thread: it records the port, sets the ready flag and wraps each accepted socket in an
 * EMConnection for the delegate. setDelegate must be called before start, because those callbacks
 * use the delegate without a null check. stop clears the ready flag, cancels the task and closes
 * the socket.
 */
package com.elbeno.copymydata.commandserver;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.elbeno.copymydata.core.DLog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class EMServer {
	private static final String TAG = "EMServer";

	// Delegate
	private EMServerDelegate mDelegate;

	// Server Name
	public String mName;

	// Server's Command Port
	private int mCommandPort = -1;
	/**
	 * Becomes true only when the "created" status is handled, which happens after start has
	 * returned. Callers must check isServerReady or wait for onCommandServerReady, and the port
	 * stays -1 until then.
	 */
	private boolean mIsServerReady = false;

	// Server Task, used to accept incoming sockets
	ServerTask mServerTask;

	public EMServer (Context aContext) {
	}

	/**
	 * A fresh random value on every call, so the server name changes each time start succeeds.
	 */
	String uuid() {
		return UUID.randomUUID().toString();
	}

	public boolean start () {
		traceit(">> start");

		// createServer only launches the task, so the result is always true. A failure to bind
		// shows up later as a warning log and no ready callback.
		boolean result = createServer();
		if (result) {
			mName = uuid();
		}

		logit("start, Name: " + mName + ", Result: " + result );

		traceit("<< start");

		return result;
	}

	public void stop () {
		traceit(">> stop");

		stopServer();

		traceit("<< stop");
	}

	private boolean createServer () {
		// On API 11 and later, execute() would queue this long-running accept loop on the serial
		// executor. The thread pool lets it run alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			mServerTask = (ServerTask) new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			mServerTask = (ServerTask) new ServerTask().execute();
		}

		return true;
	}

	private void stopServer () {
		logit("stopServer, Cancelling task");
		// Cleared before the socket closes, so isServerReady reports false straight away.
		mIsServerReady = false;
		// Closing the socket makes the blocking accept() throw, which ends the loop in
		// doInBackground. If the task has not yet created its socket, it closes the socket as soon
		// as it is created.
		mServerTask.cancel(false);
		// cancel(false) does not interrupt the background thread, so accept() keeps blocking until
		// this close.
		mServerTask.closeSocket();
	}

	public void setDelegate(EMServerDelegate aEMServerDelegate) {
		mDelegate = aEMServerDelegate;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Server Task -
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	enum SocketStatusKind {
		/**
		 * Created statuses carry the port; Accept statuses carry the client socket and a port of
		 * -1.
		 */
		ESocketStatusCreated, ESocketStatusAccept
	}

	private class ServerTask extends AsyncTask<Void, SocketStatusInfo, Void> {
		/**
		 * mServerSocket and mClosed are shared between the background thread and the caller of
		 * closeSocket, and are guarded by this task's monitor.
		 */
		private ServerSocket mServerSocket = null;
		private boolean mClosed = false;

		@Override
		protected Void doInBackground(Void... aParams) {
			logit(">> ServerTask");

			try {
				// Port 0 lets the system pick any free port, which is then read back and reported.
				ServerSocket serverSocket = new ServerSocket(0);
				synchronized (this) {
					mServerSocket = serverSocket;
					if (mClosed) {
						serverSocket.close();
					}
				}
				int mainPort = mServerSocket.getLocalPort();
				logit("ServerTask, Created Socket on Port: " + mainPort);
				sendSocketStatus (SocketStatusKind.ESocketStatusCreated, null, mainPort);

				// stopServer cancels the task and closes the socket, which makes accept() throw
				// and ends the loop.
				while (!isCancelled ()) {
					logit("ServerTask, Waiting for connection");
					// Throws once closeSocket closes the socket, which leaves the loop through the
					// catch below.
					Socket client = mServerSocket.accept();
					logit("ServerTask, Accepted connection");
					sendSocketStatus (SocketStatusKind.ESocketStatusAccept, client, -1);
				}

				logit("ServerTask, Closing socket");
				mServerSocket.close();
			} catch (Exception e) {
				// This catch handles both setup failures and the close done by stop. The task just
				// ends and the delegate is not told.
				warnit("ServerTask, Exception: " + e);
			}

			logit("<< ServerTask");

			return null;
		}

		protected void sendSocketStatus (SocketStatusKind aKind, Socket aSocket,  int aPort) {
			SocketStatusInfo socketStatusUpdate = new SocketStatusInfo(aKind, aSocket, aPort);

			// publishProgress hands the status to onProgressUpdate on the UI thread, so delegate
			// callbacks never run on the accept thread.
			publishProgress(socketStatusUpdate);
		}

		@Override
		protected void onProgressUpdate(
				SocketStatusInfo... aSocketInfo) {

			logit(">> onProgressUpdate");

			// sendSocketStatus publishes exactly one status per call, so only the first element is
			// read.
			SocketStatusInfo socketInfoStatus = aSocketInfo[0];
			SocketStatusKind statusKind = socketInfoStatus.mStatusKind;

			if (statusKind == SocketStatusKind.ESocketStatusCreated) {
				mCommandPort = socketInfoStatus.mPort;
				mIsServerReady = true;
				logit("onProgressUpdate, Main Port: " + mCommandPort);
				mDelegate.onCommandServerReady (socketInfoStatus.mPort);
			} else if (statusKind == SocketStatusKind.ESocketStatusAccept) {
				logit("onProgressUpdate, Accepted Connection");
				Socket socket = socketInfoStatus.mSocket;
				// The accepted socket is handed to the EMConnection, and the server keeps no
				// reference to it.
				EMConnection connection = new EMConnection(socket);
				mDelegate.onCommandServerClientConnected(connection);
			} else {
				errorit("<< onProgressUpdate, Bad update type: " + statusKind);
			}
		}

		/**
		 * Synchronized on the same monitor as the block in doInBackground. A close that comes
		 * before the socket exists sets mClosed, and the task then closes the socket as soon as it
		 * is made.
		 */
		synchronized void closeSocket () {
			try {
				logit("ServerTask/closeSocket, Closing Socket");
				mClosed = true;
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			}
			catch (Exception e) {
				warnit("ServerTask/closeSocket, Exception: " + e);
			}
		}
	}

	public boolean isServerReady () {
		logit("isServerReady, Ready: " + mIsServerReady);
		return mIsServerReady;
	}

	// Inner class to hold status info
	//
	private class SocketStatusInfo {
		public SocketStatusKind mStatusKind;
		public Socket mSocket;
		public int mPort;

		SocketStatusInfo(SocketStatusKind aStatusKind, Socket aSocket, int aPort) {
			mStatusKind = aStatusKind;
			mSocket = aSocket;
			mPort = aPort;
		}
	}

	/**
	 * Returns -1 until the "created" status has been handled.
	 */
	public int getCommandPort() {
		logit("getCommandPort, Port: " + mCommandPort);
		return mCommandPort;
	}

	private static void traceit(String aText) {
		DLog.verbose(TAG, aText);
	}	private static void logit(String aText) {
		DLog.log(TAG, aText);
	}
	private static void warnit(String aText) {
		DLog.warn(TAG, aText);
	}
	private static void errorit(String aText) {
		DLog.error(TAG, aText);
	}

}
