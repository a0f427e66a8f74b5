/*
 * Pulls migration data from another app's content provider and checks that app first.
 * isAppVerified requires exactly one activity for the start intent and a signing certificate hash
 * equal to one of the values in WhatsAppTarget. Rows of the files table become FileEntry lists,
 * and a single file is opened as a readable descriptor. call() methods fetch a label and an icon
 * and report the outcome through close. The only shared state is the target and a cached signature
 * hash. Failures are logged and turned into null, -1, a fallback string or an AsyncResult status
 * rather than thrown.
 */
package app.migration;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.analytics.AnalyticsManager;
import app.core.AsyncResult;
import app.core.AuthStatus;
import app.io.FileDescriptorHolder;

public class MigrationProvider
{
    /**
     * Action of the implicit intent from createStartIntent; isAppVerified resolves it to count the
     * activities that answer it.
     */
    private String actionMigrateStart = "com.whatsapp.intent.action.migrate.ios.START";
    /**
     * Method names passed to ContentResolver.call on authorityUri: close carries the final state,
     * and get_label and get_icon reply with a Bundle.
     */
    private String methodClose = "close";
    private String methodGetLabel = "get_label";
    private String methodGetIcon = "get_icon";
    private Uri authorityUri = Uri.parse("content://com.whatsapp.provider.migrate.ios");
    /**
     * Built from authorityUri, so authorityUri must stay declared above it: field initializers run
     * in textual order, and a later declaration would still be null here.
     */
    private Uri filesUri = Uri.withAppendedPath(this.authorityUri, "files");
    /**
     * Base for single-file URIs; openFile appends the row's _id, so an id of 42 gives the file
     * path followed by /42.
     */
    private Uri fileUri = Uri.withAppendedPath(this.authorityUri, "file");

    private WhatsAppTarget target = new WhatsAppTarget();
    /**
     * Set by getSignatureHash only after a lookup that ends without exception; a failed lookup
     * leaves it null, so the next call tries again.
     */
    private String cachedSignatureHash;

    /**
     * Lowercase hex, two digits per byte: masking with 0xff turns the signed byte -1 into 255,
     * giving ff. A one-digit result such as a for 10 gets a leading 0, giving 0a, so the output is
     * always twice the input length.
     */
    private String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++){
            String hexPart = Integer.toHexString(data[i] & 0xff);
            if (hexPart.length() == 1)
            {
                sb.append('0');
            }
            sb.append(hexPart);
        }
        return sb.toString();
    }

    /**
     * Reads one page of the files table, passing offset and limit as query parameters for the
     * provider to apply. The AsyncResult payload is a List of FileEntry. A SecurityException from
     * the query gives Rejected, while other exceptions or a null cursor give Error. An empty
     * result gives an empty list with status None.
     */
    private AsyncResult queryFiles(Context context, long offset, long limit)
    {
        List<FileEntry> fileEntries = new ArrayList();
        Uri selectUri = this.filesUri.buildUpon()
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(limit))
                .build();
        String[] cols = new String[]{"_id","path","original_size","required","include_in_backups"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(selectUri,cols,null,null,"_id ASC");
        }
        catch (Exception e)
        {
            Log.v("whatsapp","did receive an error from files. error=" + e.toString());
            if (e instanceof SecurityException)
            {
                return new AsyncResult(null,AuthStatus.Rejected);
            }
            return new AsyncResult(null,AuthStatus.Error);
        }
        if (cursor == null)
        {
            Log.v("whatsapp","did receive a null cursor from files.");
            return new AsyncResult(null,AuthStatus.Error);
        }
        // moveToFirst both tests for rows and positions the cursor, because the loop below reads a
        // row before it advances.
        if (!cursor.moveToFirst())
        {
            Log.v("whatsapp","did receive no data from files.");
            cursor.close();
            return new AsyncResult(fileEntries,AuthStatus.None);
        }

        int obcol;
        int obpos;
        int obsiz;
        int obreq;
        int obinc;
        // getColumnIndex reports an absent column as -1 rather than throwing, so this catch is not
        // what handles a missing column.
        try
        {
            obcol = cursor.getColumnIndex("_id");
            obpos = cursor.getColumnIndex("path");
            obsiz = cursor.getColumnIndex("original_size");
            obreq = cursor.getColumnIndex("required");
            obinc = cursor.getColumnIndex("include_in_backups");
        }
        catch (Exception e)
        {
            Log.v("whatsapp","columns do not exist in files. error=" + e.toString());
            cursor.close();
            return new AsyncResult(null,AuthStatus.Error);
        }

        String key;
        String path;
        long size;
        boolean required;
        boolean includeInBackups;
        while (true)
        {
            try
            {
                key = cursor.getString(obcol);
                path = cursor.getString(obpos);
                size = cursor.getLong(obsiz);
                // Only the integer 1 counts as required; 0, 2 or any other value gives false.
                required = cursor.getInt(obreq) == 1;
                includeInBackups = cursor.getInt(obinc) == 0;
            }
            catch (Exception e)
            {
                Log.v("whatsapp","could not select columns. error=" + e.toString());
                // Drops every row already collected, so the result carries a null payload with
                // status None, unlike the Error status returned for query failures.
                fileEntries = null;
                break;
            }
            fileEntries.add(new FileEntry(key,path,size,required,includeInBackups));
            if (!cursor.moveToNext())
            {
                break;
            }
        }
        // Once a cursor exists it is closed on every return path, including the empty and
        // column-failure paths above.
        cursor.close();
        return new AsyncResult(fileEntries,AuthStatus.None);
    }

    /**
     * Sends the outcome to the provider's close method as state SUCCESS or FAILURE. The reply is
     * ignored and any exception is only logged, so callers get no sign that the call failed.
     */
    public void sendResult(Context context, boolean successful)
    {
        Bundle bundle = new Bundle();
        bundle.putString("state", successful ? "SUCCESS" : "FAILURE");
        ContentResolver resolver = context.getContentResolver();

        try
        {
            resolver.call(this.authorityUri, this.methodClose, null, bundle);
        }
        catch (Exception e)
        {
            Log.v("whatsapp", "could not call close. error=" + e.toString());
        }
    }

    /**
     * Unpaged read of the whole files table. error must be a non-null array with at least one
     * slot, since failures write error[0] without a check. Every failure, including an empty
     * table, returns null, whereas queryFiles returns an empty list for an empty table.
     */
    public List<FileEntry> listFiles(Context context, String[] error)
    {
        String[] cols = new String[]{"_id","path","original_size","required","include_in_backups"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor = resolver.query(this.filesUri,cols,null,null,"_id ASC");
        }
        catch (Exception e)
        {
            error[0] = "/files returned an exception. error=" + e.toString();
            return null;
        }
        if (cursor == null)
        {
            error[0] = "/files returned a null cursor.";
            return null;
        }
        if (!cursor.moveToFirst())
        {
            error[0] = "/files returned no data.";
            cursor.close();
            return null;
        }

        int obcol;
        int obpos;
        int obsiz;
        int obreq;
        int obinc;
        try
        {
            obcol = cursor.getColumnIndex("_id");
            obpos = cursor.getColumnIndex("path");
            obsiz = cursor.getColumnIndex("original_size");
            obreq = cursor.getColumnIndex("required");
            obinc = cursor.getColumnIndex("include_in_backups");
        }
        catch (Exception e)
        {
            error[0] = "/files returned an exception. error=" + e.toString();
            cursor.close();
            return null;
        }

        List<FileEntry>fileEntries = new ArrayList();
        String key;
        String path;
        long size;
        boolean required;
        boolean inc;

        while (true) {
            try {
                key = cursor.getString(obcol);
                path = cursor.getString(obpos);
                size = cursor.getLong(obsiz);
                required = cursor.getInt(obreq) == 1;
                inc = cursor.getInt(obinc) == 0;
            } catch (Exception e) {
                error[0] = "/files returned an exception. error=" + e.toString();
                fileEntries =  null;
                break;
            }

            fileEntries.add(new FileEntry(key, path, size, required, inc));

            if (!cursor.moveToNext()) {
                break;
            }
        }
        cursor.close();
        return fileEntries;
    }

    // Returns the number of files; the summed byte size is written to size[0] when given.
    public long getTotalSize(Context context, long[] size)
    {
        // A query exception, a null cursor or an empty table returns -1 and leaves size untouched;
        // analytics are updated only once rows have been read.
        String[] cols = new String[]{"original_size"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor = resolver.query(this.filesUri,cols,null,null,"_id ASC");
        }
        catch (Exception e)
        {
            Log.v("whatsapp","did receive an error from files. error=" + e.toString());
            return -1;
        }
        if (cursor == null)
        {
            Log.v("whatsapp","did receive a null cursor from files.");
            return -1;
        }
        if (!cursor.moveToFirst())
        {
            Log.v("whatsapp","did receive no data from files.");
            cursor.close();
            return -1;
        }
        // getCount gives the row total of the whole result and is taken before the loop, so that
        // total is returned even if a row read fails partway.
        long recordCount = (long)cursor.getCount();
        int obcol;
        try
        {
            obcol = cursor.getColumnIndex("original_size");
        }
        catch (Exception e)
        {
            Log.v("whatsapp","original_size column does not exist. error=" + e.toString());
            cursor.close();
            return -1;
        }
        // Sizes are summed as longs; for example, rows of 100, 2048 and 0 bytes give 2148.
        long s = 0;
        while (true)
        {
            try
            {
                s += cursor.getLong(obcol);
            }
            catch (Exception e)
            {
                Log.v("whatsapp","could not select 'original_size'. error=" + e.toString());
                // A read failure replaces the running sum with -1. That -1 is still written to
                // size[0] and passed to the analytics total below, while the row count is returned
                // unchanged.
                s = -1;
                break;
            }
            if (!cursor.moveToNext())
            {
                break;
            }
        }
        Log.v("whatsapp","did receive the total data size. size=" + s + " bytes");
        if (size != null)
        {
            size[0] = s;
        }
        cursor.close();
        // Each call that reaches this point reports both the row count and the byte total under
        // the same category.
        AnalyticsManager.DataCategory category = AnalyticsManager.DataCategory.WhatsApp;
        AnalyticsManager.recordCategoryCount(category,recordCount);
        AnalyticsManager.addCategoryTotal(category,s);
        return recordCount;
    }

    /**
     * Works in two steps. It calls get_icon with the requested size to get a Bundle holding an
     * iconUri string. It then opens that URI read-only through an unstable provider client and
     * copies the whole stream into a byte array. Any failure along the way is logged and yields
     * null.
     */
    public byte[] fetchIcon(Context context, long size)
    {
        byte[] result = null;
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = null;
        Uri uri = null;
        String errMsg = null;
        if (resolver == null)
        {
            errMsg = "could not initiate content resolver.";
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putLong("size", size);
            try
            {
                // The reply replaces the request bundle; a null reply or an exception sets errMsg,
                // which skips the iconUri lookup and returns null below.
                bundle = resolver.call(this.authorityUri, this.methodGetIcon, null, bundle);
                if (bundle == null)
                {
                    errMsg = "did receive null result from get_icon.";
                }
            }
            catch (Exception e)
            {
                errMsg = "could not call get_icon. error=" + e.toString();
            }
            if (errMsg == null)
            {
                String uriStr = bundle.getString("iconUri");
                if (uriStr != null)
                {
                    uri = Uri.parse(uriStr);
                }
                else
                {
                    errMsg = "did receive a null value from get_icon.";
                }
            }
        }
        if (errMsg != null)
        {
            Log.v("whatsapp", errMsg);
            return null;
        }

        try
        {
            // The client is acquired for the authority of the returned URI, which is not required
            // to match authorityUri.
            client = resolver.acquireUnstableContentProviderClient(uri);
        }
        catch (Exception e)
        {
            Log.v("whataspp", "could not acquire content provider client. error=" + e.toString());
        }
        if (client == null)
        {
            Log.v("whatsapp", "could not acquire content provider client.");
        }
        else
        {
            boolean errored = false;
            InputStream stream = null;
            try
            {
                ParcelFileDescriptor descriptor = client.openFile(uri, "r");
                if (descriptor == null)
                {
                    errored = true;
                    Log.v("whatsapp", "did receive a null parcel file descriptor from whatsapp.");
                }
                else
                {
                    FileDescriptor fd = descriptor.getFileDescriptor();
                    stream = new FileInputStream(fd);
                }
            }
            catch (Exception e)
            {
                errored = true;
                Log.v("whataspp", "could not open a file descriptor for icon. error=" + e.toString());
            }

            if (!errored)
            {
                // Reads in 16 KiB chunks until read returns -1, writing only the count r each
                // time, so a short final read of 300 bytes adds just 300.
                byte[] buffer = new byte[16384];
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                try
                {
                    while (true) {
                        int r = stream.read(buffer);
                        if (r < 0) {
                            break;
                        }

                        output.write(buffer, 0, r);
                    }

                    output.flush();
                    // result is assigned only after the whole stream has been read, so an
                    // IOException partway through leaves it null.
                    result = output.toByteArray();
                    output.close();
                    stream.close();
                }
                catch (IOException e)
                {
                    Log.v("whatsapp", "could not read a stream for icon. error=" + e.toString());
                }
            }
        }

        // The client is released whether or not the read succeeded, and only when acquisition
        // actually returned one.
        if (client != null)
        {
            client.release();
        }

        return result;
    }

    /**
     * Opens one file by its _id for reading. It wraps the FileDescriptor, its ParcelFileDescriptor
     * and the provider client in a FileDescriptorHolder, so on success the client is handed over
     * rather than released here. A SecurityException during acquisition or open gives Rejected;
     * other failures give Error.
     */
    public AsyncResult openFile(Context context, String key)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri requestUri = Uri.withAppendedPath(this.fileUri, key);
        ContentProviderClient client = null;

        try
        {
            client = resolver.acquireUnstableContentProviderClient(requestUri);
        }
        catch (Exception e)
        {
            Log.v("whatsapp","could not acquire content provider client. error=" + e.toString());
            // Any other exception falls through with client still null, which the check below
            // turns into Error.
            if (e instanceof SecurityException)
            {
                return new AsyncResult(null,AuthStatus.Rejected);
            }
        }
        if (client == null)
        {
            Log.v("whatsapp","could not acquire content provider client.");
            return new AsyncResult(null,AuthStatus.Error);
        }
        FileDescriptorHolder holder;
        try
        {
            // A null descriptor makes getFileDescriptor throw a NullPointerException, which the
            // catch maps to Error.
            ParcelFileDescriptor descriptor = client.openFile(requestUri,"r");
            FileDescriptor fd = descriptor.getFileDescriptor();
            holder = new FileDescriptorHolder(fd,descriptor,client);
        }
        catch (Exception e)
        {
            Log.v("whatsapp","could not open a file descriptor. error=" + e.toString());
            if (e instanceof SecurityException)
            {
                return new AsyncResult(null,AuthStatus.Rejected);
            }
            return new AsyncResult(null,AuthStatus.Error);
        }
        return new AsyncResult(holder,AuthStatus.None);
    }

    /**
     * Carries only the action, with no package or component, so which app receives it depends on
     * intent resolution; isAppVerified checks that exactly one activity matches.
     */
    public Intent createStartIntent()
    {
        Intent intent = new Intent(this.actionMigrateStart);

        return intent;
    }

    /**
     * Falls back to the literal default when the call throws, returns null, or replies without a
     * name key.
     */
    public String getLabel(Context context, String language, String region, String type)
    {
        ContentResolver resolver = context.getContentResolver();
        Bundle bundle = new Bundle();
        bundle.putString("language", language);
        bundle.putString("region", region);
        bundle.putString("type", type);

        try
        {
            bundle = resolver.call(this.authorityUri, this.methodGetLabel, null, bundle);
        }
        catch (Exception e)
        {
            Log.v("whatsapp","could not call get_label. error=" + e.toString());
            return "WhatsApp";
        }
        if (bundle == null)
        {
            return "WhatsApp";
        }
        return bundle.getString("name", "WhatsApp");
    }

    /**
     * Pages with limit 1 to fetch the row at offset. The entry is null when the page is empty or a
     * row read failed. The status from queryFiles is passed through unchanged, so None with a null
     * entry means no row was found or could be read.
     */
    public AsyncResult getFirstFile(Context context, long offset)
    {
        AsyncResult asyncResult = queryFiles(context, offset,1);
        List<FileEntry> entries = (List) asyncResult.getPayload();
        AuthStatus status = asyncResult.getStatus();
        FileEntry entry = null;

        if (entries != null && entries.size() != 0)
        {
            entry = entries.get(0);
        }

        return new AsyncResult(entry, status);
    }

    /**
     * Hashes each signing certificate with SHA-256 and hex-encodes it with toHex; each pass
     * overwrites hash, so the value kept is that of the last signature in the array. A successful
     * lookup is cached, even as an empty string when no signatures are listed. A missing package
     * or digest returns an uncached empty string.
     */
    public String getSignatureHash(Context context)
    {
        if (this.cachedSignatureHash != null)
        {
            return this.cachedSignatureHash;
        }
        String hash = "";

        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.target.getPackageName(),PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures)
            {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(signature.toByteArray());
                hash = toHex(digest.digest());
            }
            this.cachedSignatureHash = hash;
        }
        catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
        {
            Log.v("whatsapp","could not get a signature. error=" + e.toString());
        }

        return hash;
    }

    /**
     * Fetches at most one row and is true whenever queryFiles produced a list, which includes an
     * empty list for an empty table. It is false only on query errors, rejection or a failed row
     * read.
     */
    public boolean hasFiles(Context context)
    {
        AsyncResult result = queryFiles(context,0L,1L);
        List entries = (List<FileEntry>)result.getPayload();

        return entries != null;
    }

    /**
     * Passes only when exactly one activity handles the start action and the package signature
     * hash matches one of the expected ones; error may be null.
     */
    public boolean isAppVerified(Context context, String[] error)
    {
        // Resolving with flags 0 counts every matching activity, and more than one match is
        // rejected before any signature work is done.
        Intent intent = this.createStartIntent();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent,0);

        if (activities != null && activities.size() != 0)
        {
            if (activities.size() > 1)
            {
                if (error != null)
                {
                    error[0] = "found too many activities.";
                }
                return false;
            }
            else
            {
                boolean verified;
                // getSignatureHash returns an empty string rather than null on failure, which
                // equals neither expected value and so fails verification.
                String hash = this.getSignatureHash(context);

                if (hash != null)
                {
                    // Either of the package's two signing certificates is accepted.
                    verified = hash.equals(target.getSignatureHash())
                            || hash.equals(target.getFallbackSignatureHash());
                }
                else
                {
                    verified = false;
                }
                if (!verified)
                {
                    if (error != null)
                    {
                        // The computed hash is put in the message, so a mismatch shows the actual
                        // value that was compared.
                        error[0] = "could not verify the package. hash=" + hash;
                    }
                    return false;
                }
                return true;
            }
        }
        else if (error != null)
        {
            error[0] = "could not find any activity.";
        }

        return false;
    }
}
