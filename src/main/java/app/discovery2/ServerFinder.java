package app.discovery2;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

import app.data.DataCount;
import app.migration2.DeviceCapabilities;
import app.migration2.MigrationClient;
import app.migration2.TransferListener;
import app.migration2.TransferState;
import app.logging.Logger;
import queue.SimpleQueue;

/**
 * Pings queued servers one at a time and reports the first reachable one or that none answered.
 */
public class ServerFinder {

	private SimpleQueue serverQueue;
	/**
	 * True while a ping is pending, so only one check runs at once.
	 */
	private boolean searching;

	protected ServerFinderListener listener;

	private class ServerProbeListener implements TransferListener {

		private MigrationClient client;

		private ServerProbeListener(MigrationClient client) {

			this.client = client;
		}

		@Override
		public void onStarted() {

		}

		@Override
		public void onProgress(float progress, long dataSize, boolean isDownloading, DataCount[] dataCounts) {

		}

		@Override
		public void onFinished(TransferState transferState, DataCount[] dataCounts) {

		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onRetry() {

		}

		@Override
		public void onCleanedUp() {

		}

		@Override
		public void onDeviceDiscovered(DeviceCapabilities deviceCapabilities) {

		}

		@Override
		public void onSetupChanged(boolean reachable) {

		}

		@Override
		public void onPausedChanged(final boolean reachable) {
			// we need to run on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// notify
					onServerChecked(reachable, client);
				}
			});
		}
	}

	public ServerFinder() {
		// queue
		serverQueue = new SimpleQueue();
	}

	/*
	 * Pings the next queued server unless a check is already running.
	 * The result arrives in onServerChecked.
	 */
	private void connectNext() {

		// is it already searching ?
		if(searching)
			return;

		// empty queue or not
		if(serverQueue.size()==0)
			return;

		// mark as searching
		searching = true;

		// shift one server
		MigrationClient client = (MigrationClient) serverQueue.poll();

		// listen for the ping result
		ServerProbeListener clientListener = new ServerProbeListener(client);
		client.setListener(clientListener);
		client.sendPing();
	}

	/*
	 * Use this method to add a selected server into queue for further checking.
	 */
	public void addServer(MigrationClient client) {

		if(client==null)
			return;

		// add a server
		serverQueue.add(client);

		// find the next server
		connectNext();
	}

	/**
	 * Reset queue of target servers.
	 */
	public void reset() {

		// release
		serverQueue.clear();
	}

	/*
	 * Callback for each server checked. So the searching flag should be reseted.
	 * If the server is not reachable and the queue is empty, we trigger for
	 * no server found; otherwise the next server is checked.
	 */
	protected void onServerChecked(boolean reachable, MigrationClient client) {

		InetAddress hostname = client.getHostAddress();
		int port = client.getSecurePort();

		// clear the searching flag
		searching = false;

		// is it found ?
		if(reachable) {
			Logger.info("discovery", "found a server. host=" + hostname + ", port=" + port + "");
			if(listener!=null)
				listener.onServerFound(client);
			return;
		}

		// find next
		if(serverQueue.size()==0) {
			Logger.info("discovery", "could not find any server.");
			if(listener!=null)
				listener.onNoServerFound();
			return;
		}

		// search for next
		Logger.info("discovery", "continue finding a server.");
		connectNext();
	}

	public void setListener(ServerFinderListener listener) {

		this.listener = listener;
	}
}
