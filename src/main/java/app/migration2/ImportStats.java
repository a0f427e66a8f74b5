/*
 * Holds the import and import-error counts parsed from one JSON object. A missing or non-numeric
 * count reads as 0, and the object must not be null.
 */
package app.migration2;

import org.json.JSONObject;

/**
 * Import statistics for a data type.
 */
public class ImportStats {
    private long importCount;
    private long importErrorCount;

    public ImportStats(JSONObject json) {
        importCount = json.optLong("import_count");
        importErrorCount = json.optLong("import_error_count");
    }

    public long getImportCount() {
        return importCount;
    }

    public long getImportErrorCount() {
        return importErrorCount;
    }
}
