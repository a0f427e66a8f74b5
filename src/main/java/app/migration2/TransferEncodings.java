/*
 * Holds whether the peer accepts chunked transfer encoding. Both the no-argument constructor and a
 * missing chunked key give false.
 */
package app.migration2;

import org.json.JSONObject;

/**
 * Supported transfer encoding types.
 */
public class TransferEncodings {
    private boolean chunked = false;

    public TransferEncodings() {
    }

    public TransferEncodings(JSONObject json) {
        chunked = json.optBoolean("chunked");
    }

    public boolean isChunked() {
        return chunked;
    }
}
