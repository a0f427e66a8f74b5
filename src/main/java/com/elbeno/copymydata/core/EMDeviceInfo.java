/*
 * Holds one device's description as plain public fields and serves them back through the
 * CMDRemoteDeviceInfo getters. Callers fill the fields themselves after construction. clone builds
 * a separate instance with fresh string copies, log writes the fields to DLog line by line, and
 * toString yields the device name.
 */
package com.elbeno.copymydata.core;

import com.elbeno.copymydata.sdk.CMDRemoteDeviceInfo;

import java.net.InetAddress;

public class EMDeviceInfo implements CMDRemoteDeviceInfo {
    public String                         mDeviceName;

    public InetAddress        mIpAddress;

    public int                mCommandPort;
    public int                mDataPort;

    public int                mCapabilities;            // Capability flags supported by this device

    public int                mRoles;

    public String             mServiceName;

    public String             mUniqueDeviceId;

    public int                mAndroidApiLevel;

    public String             mHardwareBrand;        // AKA brand

    public String             mHostName;

    public String             mHardwareMaker;        // AKA manufacturer

    public String             mHardwareDesign;    // AKA device

    public String             mHardwareModel;

    public String             mHardwareProduct;

    public int                mEnableLogging;

    private static final String TAG = "EMDeviceInfo";


    /**
     * Every field starts at its Java default, null for references and 0 for ints, so the caller
     * must set the strings before clone or toString is used.
     */
    public EMDeviceInfo() {
    }

    /**
     * Builds the copy by assigning fields one at a time instead of calling super.clone.
     */
    public EMDeviceInfo clone() {
        EMDeviceInfo tmp;

        tmp = new EMDeviceInfo();

        // new String throws NullPointerException on a null argument, so every string copied this
        // way must be set before cloning; the copy gets its own String objects equal to the
        // originals.
        tmp.mDeviceName = new String(this.mDeviceName);
        // The InetAddress is shared, not duplicated, so both instances refer to the same address
        // object.
        tmp.mIpAddress = this.mIpAddress;
        tmp.mCommandPort = this.mCommandPort;
        tmp.mCapabilities = this.mCapabilities;
        tmp.mRoles = this.mRoles;
        tmp.mServiceName = new String(this.mServiceName);
        tmp.mUniqueDeviceId = new String(this.mUniqueDeviceId);
        tmp.mAndroidApiLevel = this.mAndroidApiLevel;
        tmp.mHardwareBrand = new String(this.mHardwareBrand);
        tmp.mHardwareMaker = new String(this.mHardwareMaker);
        tmp.mHardwareDesign = new String(this.mHardwareDesign);
        tmp.mHardwareModel = new String(this.mHardwareModel);
        tmp.mHardwareProduct = new String(this.mHardwareProduct);
        return tmp;
    }

    /**
     * Writes a header and then one line per field at normal level; %s prints a null reference as
     * the text null and the address through its own toString.
     */
    public void log() {
        logit("Device info:");
        logit(String.format("    Device Name:  %s", mDeviceName));
        logit(String.format("    IP Address:   %s", mIpAddress));
        logit(String.format("    Command Port: %d", mCommandPort));
        logit(String.format("    Data Port:    %d", mDataPort));
        logit(String.format("    Capabilities: %d", mCapabilities));
        logit(String.format("    Roles:        %d", mRoles));
        logit(String.format("    Service Name: %s", mServiceName));
        logit(String.format("    Unique ID:    %s", mUniqueDeviceId));
        logit(String.format("    API Level:    %d", mAndroidApiLevel));
        logit(String.format("    HW Brand:     %s", mHardwareBrand));
        logit(String.format("    HW Maker:     %s", mHardwareMaker));
        logit(String.format("    HW Device:    %s", mHardwareDesign));
        logit(String.format("    HW Model:     %s", mHardwareModel));
        logit(String.format("    HW Product:   %s", mHardwareProduct));
        logit(String.format("    Logging:      %d", mEnableLogging));
    }

    /**
     * Each getter returns its field as is, so callers see later writes to the public field, and
     * null for any string never set.
     */
    @Override
    public String deviceName() {
        return mDeviceName;
    }

    @Override
    public InetAddress ipAddress() {
        return mIpAddress;
    }

    @Override public String hostName() {
        return mHostName;
    }

    @Override
    public int commandPort() {
        return mCommandPort;
    }

    @Override
    public int dataPort() {
        return mDataPort;
    }

    @Override
    public int capabilities() {
        return mCapabilities;
    }

    @Override
    public int roles() {
        return mRoles;
    }

    @Override
    public String serviceName() {
        return mServiceName;
    }

    @Override
    public String uniqueDeviceId() {
        return mUniqueDeviceId;
    }

    @Override
    public int androidApiLevel() {
        return mAndroidApiLevel;
    }

    @Override
    public String hardwareBrand() {
        return mHardwareBrand;
    }

    @Override
    public String hardwareMaker() {
        return mHardwareMaker;
    }

    @Override
    public String hardwareDesign() {
        return mHardwareDesign;
    }

    @Override
    public String hardwareModel() {
        return mHardwareModel;
    }

    @Override
    public String hardwareProduct() {
        return mHardwareProduct;
    }

    public int enableLogging() {
        return mEnableLogging;
    }

    /**
     * Returns a fresh String equal to the name; a null mDeviceName makes this throw
     * NullPointerException rather than print null.
     */
    public String toString() {
        return new String(mDeviceName);
    }


    /**
     * The four helpers forward text to DLog under TAG and differ only in level: verbose, log,
     * warning and error.
     */
    private static void traceit(String aText) {
        DLog.verbose(TAG, aText);
    }

    private static void logit(String aText) {
        DLog.log(TAG,aText);
    }

    private static void warnit(String aText) {
        DLog.warn(TAG,aText);
    }

    private static void errorit(String aText) {
        DLog.error(TAG,aText);
    }

}
