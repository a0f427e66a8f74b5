package app.transfer;

import android.database.Cursor;

/**
 * Cursor readers that never throw and fall back to a default value.
 */
public abstract class CursorFields {

    // Cursor Accessor Methods

    public static int getIntField(Cursor cursor, int fieldIndex) {
        int result = 0;
        // An index of -1, the value a missing column lookup gives, returns the default without
        // touching the cursor.
        if (fieldIndex == -1) return result;
        try {
            result = cursor.getInt(fieldIndex);
        } catch (Exception e) {
            // Keep the default value when the field cannot be read
        }
        return result;
    }

    public static long getLongField(Cursor cursor, int fieldIndex) {
        long result = 0;
        if (fieldIndex == -1) return result;
        try {
            result = cursor.getLong(fieldIndex);
        } catch (Exception e) {
            // Keep the default value when the field cannot be read
        }
        return result;
    }

    /**
     * Returns null both for an absent column and for a read error, so callers cannot tell these
     * apart.
     */
    public static String getStringField(Cursor cursor, int fieldIndex) {
        String result = null;
        if (fieldIndex == -1) return result;
        try {
            result = cursor.getString(fieldIndex);
        } catch (Exception e) {
            // Keep the default value when the field cannot be read
        }
        return result;
    }

}
