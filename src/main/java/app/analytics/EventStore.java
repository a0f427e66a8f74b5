/*
 * Persists serialized analytics events as rows of a single-column SQLite table named events in
 * analytics.db. createEventsTable must run before saveEvent or loadLatestEvent, whose statements
 * fail against a missing table; dropEventsTable removes the table and all stored rows. Events go
 * in as toJson strings and come back wrapped by the JSON-string constructor.
 */
package app.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;

public class EventStore {
    private SQLiteDatabase database;

    /**
     * A SQLiteException, a null database and a closed one all surface as the same IOException, so
     * a constructed store starts with an open database.
     */
    public EventStore(Context context) throws IOException {
        boolean isOpen = false;
        try {
            this.database = context.openOrCreateDatabase("analytics.db", 0, null);
            if (this.database != null) {
                isOpen = this.database.isOpen();
            }
        } catch (SQLiteException ignored) {
        }
        if (!isOpen) {
            throw new IOException("Could not open SQLite database");
        }
    }

    public void close() {
        this.database.close();
    }

    /**
     * Returns the most recently inserted row by rowid, or null when the table is empty.
     */
    public AnalyticsEvent loadLatestEvent() {
        String[] columns = {"payload"};
        String orderBy = "rowid DESC";
        String limit = "1";
        Cursor cursor = this.database.query("events", columns, null, null, null, null, orderBy, limit);
        AnalyticsEvent event = null;
        if (cursor.moveToNext()) {
            String json = cursor.getString(cursor.getColumnIndex("payload"));
            event = new AnalyticsEvent(json);
        }
        cursor.close();
        return event;
    }

    /**
     * The table has no unique key, so each call appends a new row rather than replacing one.
     * Execution errors are printed and rolled back, since the transaction ends without being
     * marked successful; compile errors are thrown to the caller.
     */
    public void saveEvent(AnalyticsEvent event) {
        String sql = String.format("INSERT OR REPLACE INTO %s (%s) VALUES (?);", "events", "payload");
        SQLiteStatement statement = this.database.compileStatement(sql);
        statement.bindString(1, event.toJson());
        try {
            this.database.beginTransaction();
            statement.execute();
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
    }
    public void createEventsTable() {
        String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT NOT NULL);", "events", "payload");
        SQLiteStatement statement = this.database.compileStatement(sql);
        try {
            this.database.beginTransaction();
            statement.execute();
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
    }

    public void dropEventsTable() {
        String sql = String.format("DROP TABLE IF EXISTS %s;", "events");
        SQLiteStatement statement = this.database.compileStatement(sql);
        try {
            this.database.beginTransaction();
            statement.execute();
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
    }
}
