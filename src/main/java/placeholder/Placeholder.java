/*
 * Builds a JSON object containing id, name and the icon as unwrapped Base64, adding each only when
 * it is non-null and non-empty, and returns the text as bytes in the platform default charset. A
 * JSONException is logged, and whatever was added so far is still returned.
 */
package placeholder;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public class Placeholder {

    private String id = null;
    private String name = null;
    private byte[] icon = null;

    public Placeholder(String id, String name, byte[] icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public byte[] toJsonBytes() {

        JSONObject json = new JSONObject();

        try {
            if (id != null && id.length() > 0) {
                json.put("id", id);
            }
            if (name != null && name.length() > 0) {
                json.put("name", name);
            }
            if (icon != null && icon.length > 0) {
                String iconString = Base64.encodeToString(icon, Base64.NO_WRAP);
                json.put("icon", iconString);
            }
        } catch(JSONException e){
            Logger.e("m2ios", "could not create a placeholder json object. error=" + e.toString());
        }

        // With all three fields empty, the result is the bytes of {}.
        return json.toString().getBytes();
    }
}
