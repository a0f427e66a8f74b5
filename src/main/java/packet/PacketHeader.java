package packet;

/**
 * The length header framing a packet on the command channel: the value written in decimal,
 * left-padded with zeros to a fixed number of digits (12 with width 4 is "0012").
 */
public class PacketHeader {
    private final int value;
    private final int width;

    public PacketHeader(int value, int width) {
        this.value = value;
        this.width = width;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(Integer.toString(value));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }
}
