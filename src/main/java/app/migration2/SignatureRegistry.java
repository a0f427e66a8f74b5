/*
 * Answers whether a SHA-256 string is listed for an app, after translating the caller's name
 * through a fixed alias table.
 */
package app.migration2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.migration.WhatsAppTarget;

/// Registry of app signatures.
public class SignatureRegistry {
    private Map aliases;
    private Map signatures = new HashMap();

    public SignatureRegistry() {
        WhatsAppTarget target = new WhatsAppTarget();

        // The alias table holds a single entry, which maps the target's package name to its
        // activity name.
        aliases = new HashMap() {{
            put(target.getPackageName(), target.getActivityName());
        }};
    }

    /**
     * Each top-level key becomes a name whose allowed signatures are the keys of its nested
     * object; the nested values are ignored. A value that is not an object throws, and only the
     * names read before it are kept.
     */
    public SignatureRegistry(JSONObject json) {
        this();

        if (json == null) {
            return;
        }

        try {
            Iterator<String> i = json.keys();

            while (i.hasNext()) {
                String key = i.next();
                JSONObject sigObj = json.getJSONObject(key);
                Set values = new HashSet();

                for (Iterator<String> j = sigObj.keys(); j.hasNext(); ) {
                    values.add(j.next());
                }

                signatures.put(key, values);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Only alias keys are accepted, and the lookup uses the mapped value. If aliases maps P to A
     * and the JSON is {"A": {"h1": 1}}, hasSignature(P, "h1") is true but hasSignature(A, "h1") is
     * false.
     */
    public boolean hasSignature(String alias, String sha256) {
        if (aliases.containsKey(alias)) {
            alias = (String) aliases.get(alias);
        } else {
            return false;
        }

        if (signatures.containsKey(alias)) {
            Set values = (Set) signatures.get(alias);

            return values.contains(sha256);
        }

        return false;
    }
}
