package com.elbeno.copymydata.core;

import java.util.Arrays;
import java.util.List;

// used to configure build time variables

public class EMConfig {

    // WARNING DEV SETTING - if this is set to true contacts will be dumped to the log
    public static final boolean        LOG_CONTACTS_XML = false;

    public static final String         EM_PRIVATE_DIR = "cmd";
    public static final String         EM_LOGGER_DIR = "CMD";

    /**
     * Remote command port; the local HTTP data port below is exactly 100 above it.
     */
    public static final int            kDefaultRemoteCommandPort = 59523;
    /**
     * 32 * 512 = 16384 bytes per data segment.
     */
    public static final int            kDefaultDataSegmentLength = 32 * 512;
    /**
     * Base64 output is 4/3 (about 1.33) of its input, so 1.4 leaves headroom, e.g. 16384 bytes
     * encode to under 22938 characters.
     */
    public static final double         kBase64EncodingFactor = 1.4;
    public static final int            kLocalHttpDataPort = 59623;

    // supported roles as bit flags
    public final static int            SUPPORTED_ROLES = 3;
    /**
     * Bit flags like SUPPORTED_ROLES; 7 sets the three lowest bits, as 3 sets the two lowest.
     */
    public final static int            DEVICE_CAPABILITIES = 7;

    // network
    public static final int            kNetworkConnectTimeout = 20;
    /**
     * Paired with kNetworkConnectTimeout to bound how long and how often a connect is tried.
     */
    public static final int            kNetworkConnectMaxAttempts = 4;

    // logging
    public static final DLog.ELoggingStatus kLoggingMode = DLog.ELoggingStatus.ELoggingOff;
    public static final boolean kUseEncryption = true;

    public static final boolean kInDeveloperMode = false;
    public static final boolean   kReturnInstalledAppsOnly = false;
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing entries at runtime throws.
     */
    public static final List<String> kAccountTypesToIgnore = Arrays.asList(new String[]{"com.google",
            "com.android.exchange", "com.google.android.gm.exchange", "com.aol", "com.facebook", "com.hotmail",
            "com.outlook", "com.yahoo"});

    // The address of the remote device to connect to for testing purposes
    public static final String         kDefaultRemoteClientAddress = "10.17.1.199";

}
