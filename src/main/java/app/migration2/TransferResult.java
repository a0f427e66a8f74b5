/*
 * Encodes a progress value, a remaining time and a transfer state as JSON bytes.
 */
package app.migration2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of a transferred data set.
 */
public class TransferResult {
    private float progress;
    private long remainingTime;
    private TransferState state;

    public TransferResult(float progress, long remainingTime, TransferState state) {
        this.progress = progress;
        this.remainingTime = remainingTime;
        this.state = state;
    }

    /**
     * For example, 0.5, 120 and Completed give an object with progress 0.5, remaining_time 120 and
     * state 1, encoded with the platform default charset.
     */
    public byte[] toBytes() {
        int stateValue = 0;

        // Only None, Completed, Canceled and Failed have codes, 0 to 3. Uploading and Cleanup keep
        // 0 and, like None, leave out the state key. A null state throws here.
        switch (state) {
            case None:
                stateValue = 0;
                break;
            case Completed:
                stateValue = 1;
                break;
            case Canceled:
                stateValue = 2;
                break;
            case Failed:
                stateValue = 3;
                break;
        }

        byte[] data = null;

        try {
            JSONObject json = new JSONObject();

            // org.json rejects a NaN or infinite double with JSONException, which makes toBytes
            // return null.
            json.put("progress", (double) progress);
            json.put("remaining_time", remainingTime);

            if (stateValue != 0) {
                json.put("state", stateValue);
            }

            data = json.toString().getBytes();
        } catch (JSONException ignored) {
        }

        return data;
    }
}
