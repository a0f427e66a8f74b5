/*
 * Serializes a list of numbers as a JSON object whose numbers_in_use array holds them in order,
 * returned as bytes in the platform default charset, or null when serialization fails.
 */
package app.call.history;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public class NumbersInUseData {
    private String[] numbers;
    public NumbersInUseData(String[] numbers) {
        this.numbers = numbers;
    }

    public byte[] toJsonBytes() {
        byte[] jsonBytes = null;

        try {
            JSONObject jsonObject = new JSONObject();

            // write the numbers of the phone accounts
            JSONArray numbersJsonArray = new JSONArray();
            // numbers must be non-null; null entries are passed through to the array as they are.
            for (String number : numbers) {
                numbersJsonArray.put(number);
            }
            jsonObject.put("numbers_in_use", numbersJsonArray);
            jsonBytes = jsonObject.toString().getBytes();
        }
        catch (JSONException error) {
            Logger.e("call_history", "could not serialize data. error=" + error);
        }

        return jsonBytes;
    }
}
