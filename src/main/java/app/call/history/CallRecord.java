/*
 * Holds one call-log entry as immutable values and serializes it into the JSON object used by the
 * call history batches, mapping platform call types to export codes.
 */
package app.call.history;

import android.provider.CallLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRecord {
    private final long callId;
    private final long dateMillis;
    private final long durationSeconds;
    private final boolean isRead;
    private final String countryCode;
    private final String number;
    private final String[] otherNumbers;
    private final int callType;

    /**
     * Wraps the single remote number in a one-element array and delegates to the array
     * constructor.
     */
    public CallRecord(
            long callId, int type, long dateMillis, long durationSeconds,
            boolean isRead, String countryCode, String participantNumber,
            String otherNumber) {
        this(
                callId, type, dateMillis, durationSeconds, isRead, countryCode,
                participantNumber, new String[]{otherNumber}
        );
    }

    public CallRecord(
            long callId, int type, long dateMillis, long durationSeconds,
            boolean isRead, String countryCode, String participantNumber,
            String[] otherNumbers) {
        this.callId = callId;
        callType = type;
        this.dateMillis = dateMillis;
        this.durationSeconds = durationSeconds;
        this.isRead = isRead;
        this.countryCode = countryCode;
        number = participantNumber;
        this.otherNumbers = otherNumbers;
    }

    /**
     * Maps platform call types to codes 1 to 5, so MISSED_TYPE gives 3; any other type gives 0.
     */
    private static int typeToCode(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return 1;
            case CallLog.Calls.OUTGOING_TYPE:
                return 2;
            case CallLog.Calls.MISSED_TYPE:
                return 3;
            case CallLog.Calls.REJECTED_TYPE:
                return 4;
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Returns the id as a string so it can be stored as saved progress and put into an _id
     * selection.
     */
    public String getCallId() {
        return String.valueOf(callId);
    }

    /**
     * Builds the object field by field. A null number or country code drops that key, because
     * JSONObject.put with a null value removes the mapping. On JSONException the partly filled
     * object is still returned rather than null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("type", typeToCode(callType));
            jsonObject.put("date", dateMillis);
            jsonObject.put("duration", durationSeconds);
            jsonObject.put("country_code", countryCode);
            jsonObject.put("is_read", isRead);
            jsonObject.put("number", number);

            JSONArray otherNumbersArray = new JSONArray();
            for (String otherNumber : otherNumbers) {
                otherNumbersArray.put(otherNumber);
            }
            jsonObject.put("other_numbers", otherNumbersArray);
        } catch (JSONException error) {
            new StringBuilder()
                    .append("could not serialize call. error=").append(error.toString());
        }

        return jsonObject;
    }
}
