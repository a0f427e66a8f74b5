/*
 * Parses a JSON response whose top-level keys name migrators, each holding an object of import
 * counts, into ImportStats that can be looked up by name.
 */
package app.migration2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

/**
 * Aggregates import statistics for all migrators.
 */
public class MigratorStates {
    private Map migrators = new HashMap();

    public MigratorStates(byte[] response) {
        if (response == null) {
            Logger.e("network", "could not deserialize the state of migrators because the parameter was invalid.");

            return;
        }

        try {
            JSONObject json = new JSONObject(new String(response));

            // A value that is not an object throws and stops the loop; entries added before it
            // remain. With null input the map stays empty, and getMigrator then returns null for
            // any name.
            for (Iterator i = json.keys(); i.hasNext(); ) {
                String key = (String) i.next();

                migrators.put(key, new ImportStats(json.getJSONObject(key)));
            }
        } catch (JSONException ex) {
            Logger.e("network", "could not deserialize the state of migrators. error=" + ex.toString());
        }
    }

    public ImportStats getMigrator(String type) {
        return (ImportStats) migrators.get(type);
    }

    public ImportStats getSimMigrator() {
        return (ImportStats) migrators.get("sim");
    }
}
