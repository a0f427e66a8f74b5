package app.discovery2;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import app.metrics.Stopwatch;
import app.migration2.DeviceStatus;
import app.migration2.MigrationClient;
import app.migration2.StatusListener;
import app.logging.Logger;

/**
 * Keeps address and port maps in step, one port per address and one address per port, plus status
 * per address. Status replies arrive on the connection pool's threads, so the maps are only
 * touched under the registry's lock.
 */
public class DeviceRegistry {

	Map<InetAddress, DeviceInfo> devicesByAddress;
	Map<Integer, InetAddress> addressByPort;
	Map<InetAddress, Integer> portByAddress;

	public DeviceRegistry() {

		devicesByAddress = new HashMap<InetAddress, DeviceInfo>();
		addressByPort = new HashMap<Integer, InetAddress>();
		portByAddress = new HashMap<InetAddress, Integer>();
	}

	private void queryDeviceInfo(final InetAddress address, final int port) {

		MigrationClient client = new MigrationClient();
		client.setHostAddress(address);
		client.setPort(port);

		// stopwatch
		final Stopwatch stopwatch = new Stopwatch();
		stopwatch.start();

		// call
		client.queryHostStatus(
				new StatusListener() {
					@Override
					public void onStatusReceived(DeviceStatus deviceStatus) {

						double pairingTime = stopwatch.getElapsedSeconds();

						// Runs when status arrives; the stopwatch gives the query's duration in
						// seconds.
						storeDeviceInfo(address, port, deviceStatus, pairingTime);
					}
				});
	}

	private synchronized void storeDeviceInfo(InetAddress address, int port, DeviceStatus deviceStatus, double pairingTime) {

		// Zero port, null address or status, or a blank device name stores nothing.
		if(address==null || deviceStatus==null || port==0)
			return;

		// A reply for an address no longer linked to this port stores nothing.
		Integer currentPort = portByAddress.get(address);
		if(currentPort==null || currentPort.intValue()!=port)
			return;

		String deviceName = deviceStatus.getDeviceName();
		if(deviceName==null || deviceName.trim().length()==0)
			return;

		// service name
		String serviceName = null;

		// system information
		String firmwareVersion = deviceStatus.getSystemName();
		String hardwareId = deviceStatus.getSystemVersion();

		// device information
		deviceName = deviceStatus.getDeviceName();
		String macAddress = deviceStatus.getDeviceFamily();
		String modelName = deviceStatus.getDeviceModel();

		// radio information
		int infraWifiChannel = deviceStatus.getWifiCounter();
		int hotspotChannel = deviceStatus.getHotspotCounter();

		// store
		DeviceInfo deviceInfo = new DeviceInfo(
			address,
			port,
			serviceName,
			firmwareVersion,
			hardwareId,
			deviceName,
			macAddress,
			modelName,
			infraWifiChannel,
			hotspotChannel,
			pairingTime);

		// add into registry
		devicesByAddress.put(address, deviceInfo);
	}

	/**
	 * Link an address to a device.
	 */
	public synchronized void addDevice(InetAddress address, int port) {

		Logger.info("device", "will add a device. host=" + address + ", port=" + port);

		// remove previous pointer to the device
		if(portByAddress.containsKey(address)) {
			int prevPort = portByAddress.get(address);
			// Only a higher port replaces the link, and only if no other address holds that port.
			if(port<=prevPort)
				return;
			if(addressByPort.containsKey(port))
				return;

			// remove device
			Logger.info("device", "will remove a device. host=" + address + ", port=" + prevPort + "");
			// Old links and status go before relinking, so stale info is never kept for the new
			// port.
			addressByPort.remove(prevPort);
			portByAddress.remove(address);
			devicesByAddress.remove(address);

			Logger.info("device", "will remove a device. host=" + address + ", port=" + prevPort + "");

			// link the new port
			addressByPort.put(port, address);
			portByAddress.put(address, port);
			Logger.info("device", "did add a device. host=" + address + ", port=" + port + "");

			// Status is fetched again for the new port.
			queryDeviceInfo(address, port);
			return;
		}

		// A port already linked to any address is not linked again.
		if(addressByPort.containsKey(port))
			return;

		addressByPort.put(port, address);
		portByAddress.put(address, port);

		Logger.info("device", "did add a device. host=" + address + ", port=" + port + "");

		// query device's information
		queryDeviceInfo(address, port);
	}


	public synchronized DeviceInfo[] getDevices() {

		return devicesByAddress.values().toArray(new DeviceInfo[0]);
	}

	public synchronized void removeDevice(InetAddress address, int port) {

		Logger.info("device", "will remove a device. host=" + address + ", port=" + port + "");

		// Removes by the given port and address independently, so a mismatched pair may unlink
		// unrelated entries.
		addressByPort.remove(port);
		portByAddress.remove(address);
		devicesByAddress.remove(address);

		Logger.info("device", "did remove a device. host=" + address + ", port=" + port + "");
	}
}
