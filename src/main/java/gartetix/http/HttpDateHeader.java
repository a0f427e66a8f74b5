package gartetix.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Create an RFC 1123-compliant date header.
 */
public class HttpDateHeader {
    private final Date date;
    private final SimpleDateFormat dateFormat;
    /**
     * Apply date.
     *
     * @param date      An instance of Date class
     */
    public HttpDateHeader(Date date) {
        this.date = date;
        // The US locale keeps day and month names in English whatever the device locale is.
        this.dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    /**
     * Format the date.
     *
     * @return      A HTTP date string
     */
    public String format() {
        return this.dateFormat.format(date);
    }
}
