package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes a byte count with the largest binary unit it reaches (1 KB = 1024 B) and at most one
 * decimal, the same way on every device: 0 gives "0 B", 512000 gives "500 KB", 1048576 gives
 * "1 MB", 1572864 gives "1.5 MB". Negative counts keep their sign.
 */
public class ValueFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final DecimalFormat number = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    public String format(long bytes) {
        double value = Math.abs((double) bytes);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String sign = bytes < 0 ? "-" : "";
        return sign + number.format(value) + " " + UNITS[unit];
    }
}
