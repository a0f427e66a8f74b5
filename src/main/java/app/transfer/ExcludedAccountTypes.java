/*
 * Exposes a fixed-size list of account type strings. Arrays.asList rejects add and remove, but set
 * can still replace entries.
 */
package app.transfer;

import java.util.Arrays;
import java.util.List;

public abstract class ExcludedAccountTypes {
    /** Account types of online account providers. */
    public static final List accountTypes = Arrays.asList("com.google",
            "com.android.exchange",
            "com.google.android.gm.exchange",
            "com.aol",
            "com.facebook",
            "com.hotmail",
            "com.outlook",
            "com.yahoo");
}
