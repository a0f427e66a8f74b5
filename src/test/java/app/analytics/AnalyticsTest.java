package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.apple.movetoios.SetupDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MetricsCollector;

/** The store in analytics.db and AnalyticsManager's rules for sending, keeping and resending. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private MetricsCollector collector;
    private Context context;

    @Before
    public void startCollector() throws Exception {
        SetupDriver.resetAnalytics();
        collector = new MetricsCollector();
        System.setProperty("metrics.endpoint", collector.endpoint());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCollector() throws Exception {
        SetupDriver.resetAnalytics();
        System.clearProperty("metrics.endpoint");
        collector.close();
    }

    /** Rows in analytics.db's events table; -1 while there is no table (or it is busy). */
    private int storedEvents() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("analytics.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM events", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (SQLiteException e) {
            return -1;
        }
    }

    private String state(int event) throws Exception {
        return new JSONObject(collector.events().get(event)).optString("state", null);
    }

    @Test
    public void aRefusedUploadIsKeptAndTheNextSessionResendsIt() throws Exception {
        collector.setUnavailable(true);
        AnalyticsManager.install(context);
        AnalyticsManager.setAppVersion("state.refused");
        AnalyticsManager.flush();
        assertTrue(SetupDriver.waitFor(() -> storedEvents() == 1));
        assertEquals(1, collector.requests());

        collector.setUnavailable(false);
        AnalyticsManager.flush(); // this session has had its one upload
        AnalyticsManager.reinitialize();
        assertTrue(SetupDriver.waitFor(() -> collector.events().size() == 1));
        assertEquals("state.refused", state(0));
        assertEquals(2, collector.requests());
        assertEquals(0, storedEvents());
    }

    @Test
    public void aSentUploadDiscardsStoredEvents() throws Exception {
        AnalyticsManager.install(context);
        assertTrue(SetupDriver.waitFor(() -> storedEvents() == 0));
        EventStore store = new EventStore(context);
        store.saveEvent(new AnalyticsEvent("{\"events\":[{\"state\":\"state.old\"}]}"));
        store.close();

        AnalyticsManager.setAppVersion("state.sent");
        AnalyticsManager.flush();
        assertTrue(SetupDriver.waitFor(() -> collector.events().size() == 1));
        assertEquals("state.sent", state(0));

        // a new session resends nothing, then sends its own payload
        AnalyticsManager.reinitialize();
        AnalyticsManager.flush();
        assertTrue(SetupDriver.waitFor(() -> collector.events().size() == 2));
        assertFalse("state.old".equals(state(1)));
        assertEquals(2, collector.requests());
    }
}
