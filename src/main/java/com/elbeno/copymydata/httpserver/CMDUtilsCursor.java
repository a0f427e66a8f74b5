/*
 * Reads one column of the cursor's current row with a getter that matches the column type. A
 * column index of -1, which is what Cursor.getColumnIndex returns for an unknown column, yields a
 * default value instead. Any exception also yields the default and is logged. The defaults are
 * null for strings and blobs and 0 for numbers.
 */
package com.elbeno.copymydata.httpserver;

import android.database.Cursor;

import com.elbeno.copymydata.core.DLog;

public class CMDUtilsCursor
{
    private static final String TAG = "CMDUtilsCursor";

    /**
     * The cursor must already be on a row; a null cursor throws inside the try, so it is caught
     * and gives null.
     */
    public static String getStringField(
                    Cursor  aCursor,
                    int     aFieldId )
    {
        String    value = null;

        if ( aFieldId != -1 )
        {
            try
            {
                value = aCursor.getString(aFieldId);
            }
            catch (Exception e)
            {
                logit("getStringField, Exception Accessing Field: " + aFieldId + ", (" + e + ")");
            }
        }

        return(value);
    }

    /**
     * A returned 0 can mean a stored zero, a missing column or a failed read; callers cannot tell
     * these apart.
     */
    public static long getLongField(
                    Cursor  aCursor,
                    int     aFieldId )
    {
        long      value = 0;

        if ( aFieldId != -1 )
        {
            try
            {
                value = aCursor.getLong(aFieldId);
            }
            catch (Exception e)
            {
                logit("getLongField, Exception Accessing Field: " + aFieldId + ", (" + e + ")");
            }
        }

        return(value);
    }

    /**
     * Like getLongField, but reads an int, and the same 0 default applies.
     */
    public static int getIntField(
                    Cursor  aCursor,
                    int     aFieldId )
    {
        int      value = 0;

        if ( aFieldId != -1 )
        {
            try
            {
                value = aCursor.getInt(aFieldId);
            }
            catch (Exception e)
            {
                logit("getIntField, Exception Accessing Field: " + aFieldId + ", (" + e + ")");
            }
        }

        return(value);
    }

    /**
     * Returns null for a missing column or a failed read, as well as for a stored SQL NULL.
     */
    public static byte[] getBlobField(
                    Cursor  aCursor,
                    int     aFieldId )
    {
        byte[]    value = null;

        if ( aFieldId != -1 )
        {
            try
            {
                value = aCursor.getBlob(aFieldId);
            }
            catch (Exception e)
            {
                logit("getBlobField, Exception Accessing Field: " + aFieldId + ", (" + e + ")");
            }
        }

        return(value);
    }

    private static void traceit(String aText) {DLog.verbose(TAG, aText);}
    private static void logit(String aText) {DLog.log(TAG, aText);}
    private static void warnit(String aText) {DLog.warn(TAG, aText);}
    private static void errorit(String aText) {DLog.error(TAG, aText);}
}
