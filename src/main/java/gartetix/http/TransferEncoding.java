/*
 * Holds transfer-coding flags as a bit mask and turns the set bits into a comma-separated header
 * value.
 */
package gartetix.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class TransferEncoding {
    public static int CHUNKED = 1;
    private int flags;

    public TransferEncoding(int flags) {
        this.flags = flags;
    }

    /**
     * Only CHUNKED (bit 1) has a name, so flags 1 or 3 give chunked while 0 or 2 give an empty
     * string. Every name but the last is followed by a comma and a space.
     */
    public String describeFlags() {
        Map<Integer, String> descriptions = new HashMap<Integer, String>() {
            {
                put(TransferEncoding.CHUNKED, "chunked");
            }
        };
        Stack<String> values = new Stack<String>();
        for (Integer flag: descriptions.keySet()) {
            if ((this.flags & flag) == 0) {
                continue;
            }
            String value = descriptions.get(flag);
            values.add(value);
        }

        if (values.size() == 0) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (;values.size() > 1;) {
            buffer.append(values.pop()).append(", ");
        }
        buffer.append(values.get(values.size() - 1));
        return buffer.toString();
    }

}
