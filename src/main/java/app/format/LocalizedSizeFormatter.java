package app.format;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Writes the byte count in the units and number format of the context's locale, e.g. "1.5 MB".
 */
public class LocalizedSizeFormatter extends SizeFormatter {
    private final Context context;

    public LocalizedSizeFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String format() {
        return Formatter.formatFileSize(context, bytes);
    }
}
