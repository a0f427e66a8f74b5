package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apple.movetoios.service.CalculationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core.ViewIds;
import standin.OtherDevice;

/** Test helper for the data picker: providers with rows, the picker after pairing, its rows. */
public final class PickerDriver {

    /** The code the other device shows, typed on the enter-code screen. */
    static final String CODE = "123456";

    private PickerDriver() {
    }

    /**
     * A content provider answering queries from rows put in {@link #put}, keyed by authority and
     * path ("sms", "com.android.contacts/contacts", ...). Stands in for the system's providers.
     */
    public static class Rows extends ContentProvider {
        static final Map<String, List<Object[]>> ROWS = new HashMap<>();
        static final Map<String, String[]> COLUMNS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String key = uri.getAuthority() + uri.getPath();
            String[] columns = COLUMNS.getOrDefault(key, new String[]{"_id"});
            String[] wanted = projection != null ? projection : columns;
            MatrixCursor cursor = new MatrixCursor(wanted);
            for (Object[] row : ROWS.getOrDefault(key, new ArrayList<>())) {
                Object[] values = new Object[wanted.length];
                for (int i = 0; i < wanted.length; i++) {
                    for (int c = 0; c < columns.length; c++) {
                        if (columns[c].equals(wanted[i]))
                            values[i] = row[c];
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Registers the provider for these authorities and forgets rows of earlier tests. */
    public static void providers(String... authorities) {
        Rows.ROWS.clear();
        Rows.COLUMNS.clear();
        for (String authority : authorities)
            Robolectric.setupContentProvider(Rows.class, authority);
    }

    public static void put(Uri uri, String[] columns, Object[]... rows) {
        String key = uri.getAuthority() + uri.getPath();
        Rows.COLUMNS.put(key, columns);
        List<Object[]> list = Rows.ROWS.computeIfAbsent(key, k -> new ArrayList<>());
        for (Object[] row : rows)
            list.add(row);
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** From the app's start, pairs with the other device's stand-in and returns on the picker. */
    static MainActivity pairToPicker(OtherDevice device) {
        return WifiPairing.pairToPicker(device, CODE).get();
    }

    /** Plays the system's part in starting the service the picker asked for. */
    static CalculationService startCalculationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && CalculationService.class.getName().equals(intent.getComponent().getClassName()))
                return Robolectric.buildService(CalculationService.class, intent).create().startCommand(0, 1).get();
        }
        throw new AssertionError("the picker did not start the calculation service");
    }

    /** Stops a calculation service still listening, as the picker does when it is released. */
    static void stopCalculationService() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("calculate").putExtra("event", "stop"));
        AppDriver.idle();
    }

    static ExpandableListView list(MainActivity activity) {
        return AppDriver.top(activity).requireView().findViewById(ViewIds.content_list);
    }

    /** The group position of the row with this view id (each category's row has its own). */
    static int position(MainActivity activity, int rowId) {
        ExpandableListView list = list(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroupView(i, false, null, list).getId() == rowId)
                return i;
        }
        throw new AssertionError("no row with id " + rowId);
    }

    /** The group position of the row showing this title (added folders have no row id). */
    static int position(MainActivity activity, String title) {
        ExpandableListView list = list(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            if (title.equals(((TextView) row.findViewById(ViewIds.title)).getText().toString()))
                return i;
        }
        throw new AssertionError("no row titled " + title);
    }

    /** The row as the list binds it for this group position. */
    static View row(MainActivity activity, int position) {
        ExpandableListView list = list(activity);
        View row = list.getExpandableListAdapter().getGroupView(position, false, null, list);
        assertNotNull(row);
        return row;
    }

    /** Ticks the check box of the row with this view id, as the user does. */
    static int tick(MainActivity activity, int rowId) {
        int position = position(activity, rowId);
        row(activity, position).findViewById(ViewIds.checkbox).performClick();
        AppDriver.idle();
        return position;
    }

    static String status(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(ViewIds.status)).getText().toString();
    }

    /** Runs the main looper until the row shows this status, for up to ten seconds. */
    static void awaitStatus(MainActivity activity, int position, String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!expected.equals(status(activity, position)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            AppDriver.idleFor(100);
        }
        assertEquals(expected, status(activity, position));
    }
}
