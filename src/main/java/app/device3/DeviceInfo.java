/*
 * Holds what is known about one remote device. Address, ports, identity and hardware strings are
 * public fields set directly, while pairing, session and status state stay private behind
 * accessors. clone builds a new object that shares the same referenced values, and toString shows
 * only the device name.
 */
package app.device3;

import java.net.InetAddress;

/**
 * Information about a remote device advertising a transfer service.
 */
public class DeviceInfo {
    /**
     * toString returns this field directly, so it yields null while the field is unset.
     */
    public String deviceName;
    /**
     * clone copies this by reference; InetAddress objects are immutable, so sharing it cannot
     * change the original's address.
     */
    public InetAddress ipAddress;
    public int commandPort;
    public int dataPort;
    /**
     * Stored as plain ints; nothing in this class interprets their bits.
     */
    public int capabilities;
    public int roles;
    public String serviceName;
    public String uniqueId;
    public int apiLevel;
    public String hwBrand;                     ///< Device brand
    public String hwMaker;                    ///< Device manufacturer
    public String hwDevice;
    public String hwModel;
    public String hwProduct;
    public int loggingLevel;            ///< Device logging level

    /**
     * Public, and returned as is by getRawData, so every caller shares the same array.
     */
    public byte[] rawData;

    /**
     * This private state changes only through its setters. All seven fields from here down are
     * carried over by clone.
     */
    private boolean secure;
    private boolean available;
    private boolean verified;
    private boolean paired;
    private boolean authorized;
    private String sessionKey;
    private String pairingCode;


    public boolean isPaired() {
        return paired;
    }


    public boolean isSecure() {
        return secure;
    }


    public boolean isAuthorized() {
        return authorized;
    }

    public byte[] getRawData() {
        return rawData;
    }


    /**
     * Returns a copy of this object. The data port, logging level and raw data are not copied.
     * @return A new object holding the copied values
     */
    @Override
    public DeviceInfo clone() {
        // Starts from the no-argument constructor, so any field not assigned below keeps its Java
        // default of 0, false or null.
        DeviceInfo clone = new DeviceInfo();
        clone.setSessionKey(this.getSessionKey());
        clone.deviceName = this.deviceName;
        clone.ipAddress = this.ipAddress;
        clone.commandPort = this.commandPort;
        clone.capabilities = this.capabilities;
        clone.roles = this.roles;
        clone.serviceName = this.serviceName;
        clone.uniqueId = this.uniqueId;
        clone.apiLevel = this.apiLevel;
        clone.hwBrand = this.hwBrand;
        clone.hwMaker = this.hwMaker;
        clone.hwDevice = this.hwDevice;
        clone.hwModel = this.hwModel;
        clone.hwProduct = this.hwProduct;
        clone.setAvailable(this.available);
        clone.setVerified(this.verified);
        clone.setSecure(this.secure);
        clone.setPaired(this.paired);
        clone.setAuthorized(this.authorized);
        clone.setPairingCode(this.pairingCode);
        return clone;
    }

    public int getCommandPort() {
        return commandPort;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public boolean isAvailable() {
        return available;
    }

    public void dump() {
        String.format("    Device Name:  %s", deviceName);
        String.format("    IP Address:   %s", ipAddress);
        String.format("    Command Port: %d", commandPort);
        String.format("    Data Port:    %d", dataPort);
        String.format("    Capabilities: %d", capabilities);
        String.format("    Roles:        %d", roles);
        String.format("    Service Name: %s", serviceName);
        String.format("    Unique ID:    %s", uniqueId);
        String.format("    API Level:    %d", apiLevel);
        String.format("    HW Brand:     %s", hwBrand);
        String.format("    HW Maker:     %s", hwMaker);
        String.format("    HW Device:    %s", hwDevice);
        String.format("    HW Model:     %s", hwModel);
        String.format("    HW Product:   %s", hwProduct);
        String.format("    Logging:      %d", loggingLevel);
    }

    public void setSessionKey(String sessionKey){
        this.sessionKey = sessionKey;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
