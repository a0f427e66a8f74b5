package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the chat app's export content provider, the other app that
 * app.migration.MigrationProvider talks to under the authority
 * com.whatsapp.provider.migrate.ios: the "files" table (paged by the offset and limit query
 * parameters), "file/&lt;id&gt;" and "icon/&lt;size&gt;" opened for reading, and the calls
 * get_label, get_icon and close. It serves the files it is given and keeps the states close
 * reports. {@link #installPackage} adds the chat app's package entry (its start activity and
 * signing certificate) to Robolectric's package manager.
 */
public class ChatExportProvider extends ContentProvider {

    public static final String AUTHORITY = "com.whatsapp.provider.migrate.ios";
    public static final String PACKAGE = "com.whatsapp";
    public static final String START_ACTION = "com.whatsapp.intent.action.migrate.ios.START";

    private static final String[] COLUMNS =
            {"_id", "path", "original_size", "required", "include_in_backups"};

    private final List<Object[]> rows = new ArrayList<Object[]>();
    private final List<File> contents = new ArrayList<File>();
    private final List<String> closeStates = new ArrayList<String>();
    private String label;
    private byte[] icon;

    /** Creates the provider and registers it with Robolectric's content resolver. */
    public static ChatExportProvider register() {
        return Robolectric.setupContentProvider(ChatExportProvider.class, AUTHORITY);
    }

    /**
     * Adds the chat app to the package manager: one activity answering the start action, and the
     * package signed with the given certificate bytes.
     */
    public static void installPackage(Context context, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(context.getPackageManager()).installPackage(info);

        ResolveInfo start = new ResolveInfo();
        start.activityInfo = new ActivityInfo();
        start.activityInfo.packageName = PACKAGE;
        start.activityInfo.name = "net.whatsapp.WhatsApp";
        start.activityInfo.applicationInfo = info.applicationInfo;
        // Installing again replaces the package's earlier entry.
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(new Intent(START_ACTION), PACKAGE);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(START_ACTION), start);
    }

    /** Adds one file to the export; its id is its position, counting from 1. */
    public synchronized void addFile(String path, byte[] content, boolean required,
            boolean includeInBackups) {
        String id = String.valueOf(rows.size() + 1);
        File dir = new File(getContext().getCacheDir(), "chat-export");
        dir.mkdirs();
        File file = new File(dir, id);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        contents.add(file);
        rows.add(new Object[] {id, path, (long) content.length, required ? 1 : 0,
                includeInBackups ? 1 : 0});
    }

    public synchronized void setLabel(String label) {
        this.label = label;
    }

    public synchronized void setIcon(byte[] icon) {
        this.icon = icon;
    }

    /** The states ("SUCCESS", "FAILURE") reported through close, in order. */
    public synchronized List<String> closeStates() {
        return new ArrayList<String>(closeStates);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!"files".equals(uri.getLastPathSegment()))
            return null;
        String[] columns = projection == null ? COLUMNS : projection;
        int offset = parse(uri.getQueryParameter("offset"), 0);
        int limit = parse(uri.getQueryParameter("limit"), Integer.MAX_VALUE);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = offset; i < rows.size() && i - offset < limit; i++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++)
                row[c] = rows.get(i)[indexOf(columns[c])];
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        switch (method) {
            case "get_label":
                if (label == null)
                    return null;
                reply.putString("name", label);
                return reply;
            case "get_icon":
                if (icon == null)
                    return null;
                reply.putString("iconUri", "content://" + AUTHORITY + "/icon/" + extras.getLong("size"));
                return reply;
            case "close":
                closeStates.add(extras == null ? null : extras.getString("state"));
                return reply;
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2)
            throw new FileNotFoundException(uri.toString());
        File file;
        if (segments.get(0).equals("icon") && icon != null) {
            file = new File(getContext().getCacheDir(), "chat-export-icon");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(icon);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        } else if (segments.get(0).equals("file")) {
            int index = parse(segments.get(1), 0) - 1;
            if (index < 0 || index >= contents.size())
                throw new FileNotFoundException(uri.toString());
            file = contents.get(index);
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    private static int indexOf(String column) {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(column))
                return i;
        }
        throw new IllegalArgumentException("no column " + column);
    }

    private static int parse(String value, int fallback) {
        if (value == null)
            return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
