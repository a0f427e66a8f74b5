/*
 * Rounding and installer-name helpers that AnalyticsEvent.toJson uses to coarsen values before
 * they are uploaded.
 */
package app.analytics;

import java.math.BigDecimal;
import java.math.MathContext;

public abstract class AnalyticsUtils {

    /**
     * A null name becomes "apk"; the four listed installers pass through unchanged and any other
     * name becomes "unknown".
     */
    public static String normalizeInstallerPackage(String installerPackageName) {
        if (installerPackageName == null) {
            return "apk";
        }
        switch (installerPackageName) {
            case "com.huawei.appmarket":
            case "com.android.vending":
            case "com.tencent.android.qqdownloader":
            case "com.google.android.packageinstaller":
                return installerPackageName;
            default:
                return "unknown";
        }
    }

    /**
     * NaN and infinity return 0 because BigDecimal cannot hold them; otherwise, e.g., 3.14159 at
     * two figures gives 3.1.
     */
    public static double roundDouble(double value, int significantFigures) {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return 0.0d;
        }
        return new BigDecimal(value).round(new MathContext(significantFigures)).doubleValue();
    }

    public static long roundLong(long value, int significantFigures) {
        return new BigDecimal(value).round(new MathContext(significantFigures)).longValue();
    }
}
