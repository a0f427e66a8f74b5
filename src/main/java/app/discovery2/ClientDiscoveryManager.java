/*
 * Tries known service addresses in turn to pair with one device, and reports the first ready
 * client or a failure to a DiscoveryListener. addClient and removeClient keep an address-to-port
 * map, and startChecking turns that map into a precheck stack and an auth stack, then starts the
 * first precheck. Each MigrationClient gets its own ClientListener, and its callbacks choose the
 * next step on the main thread. A positive precheck authenticates that same client, while a
 * negative one or a cleanup moves on to the next precheck. When prechecks run out, the auth stack
 * is tried and prechecked addresses are skipped. A retry callback marks the client ready.
 */
package app.discovery2;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import app.data.DataCount;
import app.migration2.DeviceCapabilities;
import app.migration2.MigrationClient;
import app.migration2.TransferListener;
import app.migration2.TransferState;
import app.logging.Logger;

public class ClientDiscoveryManager {

	/**
	 * The paired client; while it is set, startChecking returns at once. It is set by
	 * onClientReady or setClient and dropped by clearPairing.
	 */
	private MigrationClient client;
	private String password;

	private DiscoveryListener listener;

	/**
	 * One port per address, the highest that addClient has seen; startChecking builds both stacks
	 * from it.
	 */
	private Map<InetAddress, Integer> portByAddress;
	/**
	 * Addresses that startChecking pushes for precheck but not for authentication.
	 */
	private Set<InetAddress> ignoredAddresses;

	/**
	 * Both stacks pop in reverse push order, and the push order follows the map's key iteration,
	 * so the order in which addresses are tried isn't fixed.
	 */
	final Stack<InetSocketAddress> precheckStack;
	final Stack<InetSocketAddress> authStack;

	/**
	 * Addresses whose precheck reported back through onSetupChanged; authenticateNext passes over
	 * them, because they were already tried.
	 */
	private Set<InetAddress> precheckedAddresses;

	/**
	 * Pairing attempts (prechecks and authentications) made since startChecking; clearAll keeps it.
	 */
	private int attemptCount;

	public ClientDiscoveryManager() {

		portByAddress = new HashMap<InetAddress, Integer>();
		ignoredAddresses = new HashSet<InetAddress>();

		precheckStack = new Stack<InetSocketAddress>();
		authStack = new Stack<InetSocketAddress>();

		precheckedAddresses = new HashSet<InetAddress>();
	}

	/**
	 * One instance per MigrationClient, so each callback knows which client it came from. Each
	 * callback that does something posts its work to the main thread, where the manager's
	 * unsynchronized stacks and sets are changed.
	 */
	private class ClientListener implements TransferListener {

		private MigrationClient client;

		public ClientListener(MigrationClient client) {
			this.client = client;
		}

		@Override
		public void onStarted() {

			// run on the main thread
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(
				new Runnable() {
					@Override
					public void run() {
						authenticateNext();
					}
				});
		}

		@Override
		public void onProgress(final float progress, final long dataSize, final boolean finished, final DataCount[] dataCounts) {

		}

		@Override
		public void onFinished(TransferState state, DataCount[] dataCounts) {

		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onRetry() {

			// run on the main thread
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(
				new Runnable() {
					@Override
					public void run() {
						onClientReady(client);
					}
				});
		}

		@Override
		public void onCleanedUp() {

			// run on the main thread
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(
				new Runnable() {
					@Override
					public void run() {
						precheckNext();
					}
				});
		}

		@Override
		public void onDeviceDiscovered(DeviceCapabilities deviceCapabilities) {

		}

		@Override
		public void onSetupChanged(final boolean precheck) {

			// run on the main thread
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(
				new Runnable() {
					@Override
					public void run() {

						Logger.info(
							"discovery",
							"did precheck a client. host=" + client.getHostAddress() + ", port=" + client.getPort());

						// Recorded before the branch, so authenticateNext later skips this address
						// whichever way the precheck went.
						precheckedAddresses.add(client.getHostAddress());

						// True authenticates this same client right away; false moves on to the
						// next queued address.
						if (precheck) {
							onPrecheckDone(client);

						} else {
							precheckNext();
						}
					}
				});
		}

		@Override
		public void onPausedChanged(boolean precheck) {

		}
	}

	/**
	 * Pops addresses until one has not been prechecked (prechecked ones were already tried) or the
	 * stack runs out; a missing password or empty stack reports failure.
	 */
	private void authenticateNext() {

		// check parameters
		// 如果 password 不存在，立刻返回错误
		if(password==null) {
			notifyFailed();
			return;
		}

		// check authStack is empty or not
		if(authStack.size()==0) {
			notifyFailed();
			return;
		}

		// check precheckedAddresses is contain current address or not
		InetSocketAddress ipaddr = null;
		// Example: the stack holds [A, B] with B on top, and B is prechecked. B is popped and
		// passed over, then A is popped, which empties the stack, and A is used because it is not
		// prechecked. Had A been prechecked too, the check below would report failure.
		while(true) {
			// 取出
			ipaddr = authStack.pop();
			if(ipaddr==null)
				break;

			// 直至耗完为止，或者找到不在 precheckAddresses 中的地址为止
			if(authStack.size()<=0 || !precheckedAddresses.contains(ipaddr.getAddress()))
				break;
		}

		// 如果，没有可签到的配对，立刻返回错误
		if(ipaddr==null || precheckedAddresses.contains(ipaddr.getAddress())) {
			notifyFailed();
			return;
		}

		String message = "ClientDiscoveryManager will call client.authenticate. host=" + ipaddr;
		// A fresh client for the chosen address; its listener drives the next step.
		MigrationClient client = new MigrationClient();
		client.setHostAddress(ipaddr.getAddress());
		client.setPort(ipaddr.getPort());
		client.setListener(new ClientListener(client));
		// Counted once for each new client. onPrecheckDone reuses the client from the precheck and
		// adds no count.
		attemptCount++;
		client.beginAuthentication(password);
	}

	/**
	 * Callback for client's ready received.
	 */
	private void onClientReady(MigrationClient client) {

		this.client = client;

		if(listener!=null)
			listener.onReady(client);
	}

	private void notifyFailed() {
		if(listener!=null)
			listener.onFailed();
	}

	/**
	 * Trig authentication to selected server.
	 */
	private void onPrecheckDone(MigrationClient client) {

		String hostAddress = String.valueOf(client.getHostAddress());
		int port = client.getPort();

		Logger.info("pairing", "did precheck. hostname=" + hostAddress + ", port=" + port + "");

		// authenticate with the stored password
		client.beginAuthentication(password);
	}

	private void precheckNext() {

		if(password==null) {
			Logger.error("pairing", "could not precheck due to an invalid password.");
			notifyFailed();
			return;
		}

		// check queue has next or not
		if(precheckStack.size()==0) {
			Logger.info("pairing",
				"will authenticate because it could not find any iOS devices that support precheck.");
			authenticateNext();
			return;
		}

		// shift a client
		InetSocketAddress ipaddr = this.precheckStack.pop();
		if(ipaddr==null) {
			Logger.error("pairing", "will stop discovering services due to an invalid address.");
			notifyFailed();
			return;
		}

		Logger.info("discovery",
			"will precheck a client. host=" + ipaddr.getAddress() + ", port=" + ipaddr.getPort());

		// create a client for the address
		MigrationClient client = new MigrationClient();
		client.setHostAddress(ipaddr.getAddress());
		client.setPort(ipaddr.getPort());
		client.setListener(new ClientListener(client));
		attemptCount++;
		client.startPrecheck(password);
	}

	public void addClient(InetAddress hostAddress, int port) {

		// Null addresses and ports of zero or less are dropped.
		if(hostAddress==null || port<=0)
			return;

		// keep the highest port seen for an address
		if(portByAddress.containsKey(hostAddress)) {
			Integer prevPort = portByAddress.get(hostAddress);
			if(prevPort==null)
				return;

			Logger.info("discovery", "did find an existing client. hostname=" + hostAddress + ", old_port=" + prevPort + ", new_port=" + port + "");

			// Example: with 5000 stored, a new 4000 or 5000 is ignored and 6000 replaces it.
			if(port<=prevPort)
				return;

			portByAddress.put(hostAddress, port);

			Logger.info("discovery", "did add a client. hostname=" + hostAddress + ", port=" + port + "");
			return;
		}

		portByAddress.put(hostAddress, port);

		Logger.info("discovery", "did add a client. hostname=" + hostAddress + ", port=" + port + "");
	}

	/**
	 * Authenticates a client chosen by the caller directly, with no precheck. Both stacks are
	 * emptied, so steps started from its callbacks find nothing queued.
	 */
	public void startPairing(String password, MigrationClient client) {

		this.password = password;

		precheckStack.clear();
		precheckedAddresses.clear();

		authStack.clear();

		client.setListener(new ClientListener(client));
		client.beginAuthentication(password);
	}

	/**
	 * Drops the pairing and every known address, and takes the given address off the ignored set.
	 */
	public void resetSession(InetAddress hostAddress) {

		clearPairing();

		clearAndUnignore(hostAddress);
	}

	public void clearAll() {

		portByAddress.clear();
		ignoredAddresses.clear();
		precheckedAddresses.clear();

		precheckStack.clear();
		authStack.clear();
	}

	/**
	 * Clears all addresses, stacks and precheck records, but removes only the given address from
	 * the ignored set.
	 */
	public void clearAndUnignore(InetAddress hostAddress) {

		portByAddress.clear();
		ignoredAddresses.remove(hostAddress);
		precheckedAddresses.clear();

		precheckStack.clear();
		authStack.clear();
	}

	public void clearPairing() {

		client = null;
		password = null;
	}

	/**
	 * Rebuilds both stacks from the known addresses and starts with the first precheck. Does
	 * nothing while a client is paired.
	 */
	public void startChecking(String password) {

		// 如果此时己处于配对中，不去处理
		if(client!=null)
			return;

		this.password = password;
		attemptCount = 0;

		precheckStack.clear();
		precheckedAddresses.clear();

		// clear queue
		authStack.clear();

		// cast for keys
		Set<InetAddress> hostAddresses = portByAddress.keySet();

		// queue every known address
		for(InetAddress hostAddress : hostAddresses) {
			Integer port = portByAddress.get(hostAddress);
			if(port==null)
				continue;

			InetSocketAddress ipaddr = new InetSocketAddress(hostAddress, port);
			// Pushed before the ignore check, so ignored addresses still get a precheck.
			precheckStack.push(ipaddr);

			if(ignoredAddresses.contains(hostAddress)) {
				Logger.info("discovery",
					"will skip a client. host=" + hostAddress + ", port=" + port);
				continue;
			}

			Logger.info("discovery",
				"will check a client. host=" + hostAddress + ", port=" + port + "");

			authStack.push(ipaddr);
		}

		precheckNext();
	}

	public MigrationClient getClient() {
		return client;
	}

	public int getAttemptCount() {
		return attemptCount;
	}

	public int getClientCount() {

		return portByAddress.size();
	}

	public void ignoreAddress(InetAddress hostAddress, int port) {

		ignoredAddresses.add(hostAddress);
	}

	/**
	 * Only the port map changes; stacks built by an earlier startChecking still hold the address.
	 */
	public void removeClient(InetAddress hostAddress, int port) {

		if(hostAddress==null)
			return;

		Logger.info("discovery", "will remove a client. hostname=" + hostAddress + "");

		if(portByAddress.containsKey(hostAddress)) {

			portByAddress.remove(hostAddress);

			Logger.info("discovery",
					"did remove a client. hostname=" + hostAddress + "");
			return;
		}

		Logger.info("discovery", "client was not found. hostname=" + hostAddress + "");
	}

	/**
	 * A non-null client makes startChecking do nothing until clearPairing runs.
	 */
	public void setClient(MigrationClient client) {
		this.client = client;
	}

	public void setListener(DiscoveryListener listener) {
		this.listener = listener;
	}
}
