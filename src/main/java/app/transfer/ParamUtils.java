/*
 * Reads request parameters. getLongParam returns -1 for a missing or unparsable value and logs
 * parse errors. containsAnyOf returns false for null and otherwise does a substring test, so
 * "com.google.work" matches "com.google".
 */
package app.transfer;

import java.util.List;
import java.util.Map;

import app.logging.Logger;

public abstract class ParamUtils {

    public static long getLongParam(Map<String, String> params, String paramName) {
        long result = -1;
        try {
            String param = params.get(paramName);
            if(param != null) {
                result = Long.parseLong(param);
            }
        } catch (Exception ex) {
            Logger.error("CMDUtilsGeneral", "getLongValueFromParams, Exception: " + ex + ", (" + paramName + ")");
        }
        return result;
    }

    static boolean containsAnyOf(String src, List<String> keyValues) {
        if (src == null) return false;
        for (String value : keyValues)
            if (src.contains(value))
                return true;
        return false;
    }
}
