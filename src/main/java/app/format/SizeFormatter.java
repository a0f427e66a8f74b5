package app.format;

/**
 * Holds a byte count set by setBytes and writes it as text for display.
 */
public abstract class SizeFormatter {
    protected long bytes;

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public abstract String format();
}
