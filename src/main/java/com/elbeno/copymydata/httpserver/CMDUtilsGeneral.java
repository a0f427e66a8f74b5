/*
 * Two small helpers used across the server code: a substring test against a list of strings, and
 * the reading of a number from request parameters.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

import java.util.List;
import java.util.Map;

public class CMDUtilsGeneral
{
    private static final String TAG = "CMDUtilsGeneral";

    /**
     * Returns true as soon as any list entry occurs within aString. For example, "com.google" with
     * ["google"] gives true. A null string or an empty list gives false. An empty entry matches
     * any non-null string, and the list itself must not be null.
     */
    static boolean itemInListIsSubstringInString(
                    String                aString,
                    List<String>          aStringList)
    {
        boolean                 found;

        found = false;

        if (aString != null)
        {
            for (String thisString : aStringList)
            {
                if (aString.contains(thisString))
                {
                    found = true;
                    break;
                }
            }
        }

        return (found);
    }

    /**
     * Returns -1 when the field is absent, not a whole number, or when the map is null, because
     * the resulting exception is caught. For example, "42" gives 42 and "4.2" gives -1. A literal
     * "-1" cannot be told apart from these failures.
     */
    public static long getLongValueFromParams(
                    Map<String, String> aParams,
                    String              aFieldName)
    {
        String      valueString;
        long        value;

        value = -1;

        try
        {
            valueString = aParams.get(aFieldName);

            if ( valueString != null)
            {
                value = Long.parseLong(valueString);
            }
        }
        catch (Exception e)
        {
            errorit("getLongValueFromParams, Exception: " + e + ", (" + aFieldName + ")");
            value = -1;
        }

        logit("getLongValueFromParams, Param: " + aFieldName + ", Value: " + value);

        return(value);
    }

    private static void traceit(String aText) {DLog.verbose(TAG, aText);}
    private static void logit(String aText) {DLog.log(TAG, aText);}
    private static void warnit(String aText) {DLog.warn(TAG, aText);}
    private static void errorit(String aText) {DLog.error(TAG, aText);}
}
