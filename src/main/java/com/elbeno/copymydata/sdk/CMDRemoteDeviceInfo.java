/*
 * Describes a remote device: its identity and hardware strings, a network address with separate
 * command and data ports, the platform API level, and two bit masks for capabilities and roles.
 */
package com.elbeno.copymydata.sdk;

import java.net.InetAddress;

public interface CMDRemoteDeviceInfo {
	
	/**
	 * Each capability is a single bit, so several can be set in one capabilities() mask.
	 */
	public final static int CMD_SUPPORTS_CONTACTS = 0x00000001;
	public final static int CMD_SUPPORTS_CALENDAR = 0x00000002;
	public final static int CMD_SUPPORTS_PHOTOS   = 0x00000004;
	
	
	//roles
	public final static int CMD_SUPPORTS_ROLE_MIGRATION_SOURCE = 0x00000001;
	/**
	 * Role bits reuse the values 1 and 2, the same as the first two capability bits, so a role
	 * mask is read only against these role constants.
	 */
	public final static int CMD_SUPPORTS_ROLE_MIGRATION_TARGET = 0x00000002;
	
	
	public String deviceName();
	public String hardwareMaker();
	public String hardwareModel();
	public String hardwareProduct();
	public String hardwareBrand();
	public String hardwareDesign();
	public String hostName();
	public String uniqueDeviceId();
	public String serviceName();
	public InetAddress ipAddress();
	public int commandPort();
	public int dataPort();
	public int capabilities();
	public int roles();
	public int androidApiLevel();
	
}
