/*
 * Builds a Bearer authorization value from an identifier and a signature. Both go into a JSON
 * object with identifier and signature keys, and the object's text is Base64 encoded with NO_WRAP,
 * so the value carries no line breaks.
 */
package gartetix.http;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenAuthorization {
    private String identifier;
    private String signature;

    public TokenAuthorization(String identifier, String signature) {
        this.identifier = identifier;
        this.signature = signature;
    }

    public String toHeaderValue() {
        JSONObject identification = new JSONObject();
        try {
            identification.put("identifier", this.identifier);
            identification.put("signature", this.signature);
        } catch (JSONException e) {
            String errorMessage = "ProxyAuthorization couldn't initialize its value. " + "error=" + e.toString();
        }
        return new StringBuffer().append("Bearer ").append(Base64.encodeToString(identification.toString().getBytes(), Base64.NO_WRAP)).toString();
    }

}
