/*
 * Holds an account's type and name, tells whether the type is exactly "com.google", and turns both
 * fields into a JSON object with keys "type" and "name", returned as bytes.
 */
package accounts;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    private String accountType;
    private String accountName;

    public AccountInfo(String type, String name) {
        this.accountType = type;
        this.accountName = name;
    }

    public boolean isGoogle() {
        // A null type gives false instead of throwing, and the match is exact and case-sensitive.
        return accountType != null && accountType.equals("com.google");
    }

    public byte[] serialize() {
        byte[] data = null;
        try {
            JSONObject object = new JSONObject();
            object.put("type", accountType);
            object.put("name", accountName);
            data = object.toString().getBytes();
        } catch (JSONException e) {
            // the account could not be serialized; null is returned
        }
        return data;
    }
}
