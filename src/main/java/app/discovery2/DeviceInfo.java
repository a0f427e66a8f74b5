/*
 * Holds one device's reported name, model, MAC string, radio channels and pairing time, and logs
 * each instance as it is built. Only a few of the fields can be read back.
 */
package app.discovery2;

import java.net.InetAddress;

import app.logging.Logger;

public class DeviceInfo {

	private double pairingTime;

	private InetAddress address;
	private int port;
	private String serviceName;
	private String firmwareVersion;
	private String hardwareId;

	private String deviceName;
	private String macAddress;
	private String modelName;

	private int infraWifiChannel;
	private int hotspotChannel;

	/**
	 * Every argument is stored as given, with no checks.
	 */
	public DeviceInfo(InetAddress address,
			int port,
			String serviceName,
			String firmwareVersion,
			String hardwareId,
			String deviceName,
			String macAddress,
			String modelName,
			int infraWifiChannel,
			int hotspotChannel,
			double pairingTime) {

		this.address = address;
		this.port = port;
		this.serviceName = serviceName;
		this.firmwareVersion = firmwareVersion;
		this.hardwareId = hardwareId;

		this.deviceName = deviceName;
		this.macAddress = macAddress;
		this.modelName = modelName;

		this.infraWifiChannel = infraWifiChannel;
		this.hotspotChannel = hotspotChannel;

		this.pairingTime = pairingTime;

		// log device
		Logger.info("device", "did found a device. host=" + address + ", port=" + port + ", infra_wifi_channel=" + infraWifiChannel + ", hotspot_channel=" + hotspotChannel + ", pairing_time=" + pairingTime + "");
	}

	/**
	 * No device is reported as unsupported.
	 */
	public boolean isUnsupported() {
		return false;
	}

	/**
	 * True for channel 0 or any channel above 14, so 1 and 14 pass and 15 fails. Negative channels
	 * pass, and the hotspot channel is not checked.
	 */
	public boolean hasInvalidWifiChannel() {
		if(infraWifiChannel==0 || infraWifiChannel>14)
			return true;

		return false;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getModelName() {
		return modelName;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
