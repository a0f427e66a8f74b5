/*
 * Transfers files from a MigrationProvider to the receiver, gated by a placeholder resource at
 * /placeholder/ plus the target's activity name. isReady first makes sure the placeholder reads as
 * disabled, deleting it if needed. It then uploads a new placeholder with a localized label and
 * icon and polls until the placeholder reads as enabled. uploadChunk fetches the file at offset,
 * streams it with a token authorization when one can be built, and advances offset; a rejected
 * provider read resets the placeholder and finishes the task. The provider is told the outcome on
 * completion or failure.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AnalyticsManager;
import app.core.AsyncResult;
import app.core.AuthStatus;
import placeholder.Placeholder;
import app.metrics.Stopwatch;
import app.migration.FileEntry;
import app.migration.MigrationProvider;
import app.migration.WhatsAppTarget;
import app.migration2.DeviceCapabilities;
import app.migration2.TransferProgressTracker;
import gartetix.http.ContentPayload;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;
import gartetix.http.TokenAuthorization;

public class WhatsAppTask extends BaseMigrator {
    /**
     * Index of the next file to request; it advances after a send, a skipped optional file or a
     * null stream.
     */
    private int offset;
    private MigrationProvider whatsAppReader;
    /**
     * Optional settings that, when present, replace the device locale and the default icon size of
     * 180 for the placeholder.
     */
    private DeviceCapabilities placeholderSettings;

    /**
     * Result of one placeholder poll. Expected means the enabled flag matches the wanted value,
     * NotExpected means it differs, and Error means a transport or JSON failure.
     */
    private enum PlaceholderState {
        Expected,
        NotExpected,
        Error,
    }

    public WhatsAppTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
            , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault
            , DeviceCapabilities placeholderSettings) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
        this.placeholderSettings = placeholderSettings;
    }

    private boolean uploadPlaceholder(final Context context, final HttpConnection httpConnection) {
        String languageCode;
        String countryCode;
        String scriptCode;

        // The device configuration locale supplies the default language, country and script for
        // the placeholder label.
        Locale defaultLocale = context.getResources().getConfiguration().locale;
        languageCode = defaultLocale.getLanguage();
        countryCode = defaultLocale.getCountry();
        scriptCode = defaultLocale.getScript();
        int iconSize = 180;

        // Values from placeholderSettings take precedence over the device locale and the default
        // icon size.
        if (this.placeholderSettings != null) {
            languageCode = this.placeholderSettings.getLanguageCode();
            countryCode = this.placeholderSettings.getCountryCode();
            scriptCode = this.placeholderSettings.getScriptCode();
            iconSize = this.placeholderSettings.getIconSize();
        }

        MigrationProvider provider = new MigrationProvider();
        String identifier = new WhatsAppTarget().getActivityName();
        String displayName = provider.getLabel(context, languageCode, countryCode, scriptCode);
        byte[] icon = provider.fetchIcon(context, iconSize);

        Placeholder placeholderPayload = new Placeholder(identifier, displayName, icon);
        byte[] payload = placeholderPayload.toJsonBytes();
        String mimeType = "application/vnd.com.apple.gartetix.placeholder.v1.1+json";

        // Success means only that the PUT raised no exception.
        return httpConnection.putBytesSync("/", mimeType, payload).getException() == null;
    }

    private boolean deletePlaceholder(final HttpConnection httpConnection, final String path) {
        return httpConnection.deleteSync(path).getException() == null;
    }

    private PlaceholderState checkPlaceholder(final HttpConnection httpConnection, final String path, boolean expected) {
        HttpResult result = httpConnection.getSync(path);
        if (result.getException() != null)
            return PlaceholderState.Error;

        byte[] payload = result.getResponse().getBody();
        boolean enabled = false;
        // An empty or missing body leaves enabled false, so it counts as disabled; with expected
        // false that yields Expected.
        if (payload != null && payload.length > 0) {
            try {
                JSONObject jsonObject = new JSONObject(new String(payload));
                // getBoolean throws JSONException when the key is missing or not a boolean value,
                // and that maps to Error.
                enabled = jsonObject.getBoolean("enabled");
            } catch (JSONException e) {
                return PlaceholderState.Error;
            }
        }

        return enabled == expected ? PlaceholderState.Expected : PlaceholderState.NotExpected;
    }

    /**
     * Called from uploadChunk when reading stops. It brings the placeholder back to disabled,
     * deleting it when it reads enabled, and returns silently on any error.
     */
    private void resetPlaceholder(final HttpConnection httpConnection) {
        String path = "/placeholder/" + new WhatsAppTarget().getActivityName();

        PlaceholderState state = checkPlaceholder(httpConnection, path, false);
        if (state == PlaceholderState.Error)
            return;

        // expect the placeholder disabled
        if (state == PlaceholderState.NotExpected) {
            // delete the placeholder
            if (!deletePlaceholder(httpConnection, path))
                return;
        }

        // wait for the placeholder disabled
        awaitPlaceholder(httpConnection, path, state, false);
    }

    /**
     * Polls from the given state until the placeholder reads as expected. An Error result or a
     * cancellation ends the wait and returns false.
     */
    private boolean awaitPlaceholder(final HttpConnection httpConnection, final String path,
            PlaceholderState state, boolean expected) {
        // Polls run one after another, and the loop ends only on a match, an Error or
        // cancellation.
        while (state != PlaceholderState.Expected) {
            if (isCancelled())
                return false;
            state = checkPlaceholder(httpConnection, path, expected);
            if (state == PlaceholderState.Error)
                return false;
        }
        return true;
    }

    @Override
    protected String getName() {
        return "WhatsApp";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Container;
    }

    @Override
    protected long estimateDataSize(final Context context, long[] totalCount) {
        long estimatedTotalSize = 0;
        whatsAppReader = new MigrationProvider();

        long[] dataSize = new long[1];
        // Returns the file count and writes the total data size into dataSize[0].
        long count = whatsAppReader.getTotalSize(context, dataSize);

        estimatedTotalSize += dataSize[0];
        // Adds 512 bytes of overhead per file, so 10 files with 3000000 bytes of data estimate
        // 3005120 bytes.
        estimatedTotalSize += count * 512;
        totalCount[0] = count;

        return estimatedTotalSize;
    }

    @Override
    protected boolean isReady(Context context, HttpConnection httpConnection) {
        String path = "/placeholder/" + new WhatsAppTarget().getActivityName();

        // First step: make sure the placeholder reads as disabled before a new one is uploaded.
        PlaceholderState state = checkPlaceholder(httpConnection, path, false);
        if (state == PlaceholderState.Error) {
            return false;
        }

        if (state == PlaceholderState.NotExpected) {
            if (!deletePlaceholder(httpConnection, path))
                return false;
        }

        // When the first check already matched, state is Expected and this returns true without
        // another request.
        if (!awaitPlaceholder(httpConnection, path, state, false))
            return false;

        // The upload happens only once the placeholder reads as disabled.
        if (!uploadPlaceholder(context, httpConnection))
            return false;

        // wait for the placeholder enabled; an Error result or a cancellation ends the wait as not
        // ready.
        return awaitPlaceholder(httpConnection, path, PlaceholderState.NotExpected, true);
    }

    @Override
    protected boolean uploadChunk(final Context context, final HttpConnection httpConnection, final Chunk chunk) {
        Stopwatch readTimer = new Stopwatch();
        readTimer.start();
        // Offset picks which file the provider returns, and it is read again unchanged after a
        // failed send.
        AsyncResult result = whatsAppReader.getFirstFile(context, offset);
        addReadTime(readTimer.getElapsedSeconds());
        // A rejected read resets the placeholder and then falls through to finish the chunk.
        if (result.getStatus() == AuthStatus.Rejected) {
            resetPlaceholder(httpConnection);
            chunk.setTotal(1);
        } else {
            FileEntry containerItem = (FileEntry)result.getPayload();
            // A null payload means no file was returned, and this case also falls through to
            // finishing the chunk.
            if (containerItem != null) {
                boolean required = containerItem.isRequired();
                boolean include_in_backups = containerItem.isIncludeInBackups();
                long originalSize = containerItem.getOriginalSize();
                String id = containerItem.getFileId();
                String path = containerItem.getPath();

                Log.v("whatsapp",
                        "did receive a file. id=" + id +
                                ", path=" + path +
                                ", estimated_file_size=" + originalSize +
                                ", required=" + required +
                                ", include_in_backups=" + !include_in_backups);

                AsyncResult streamResult = whatsAppReader.openFile(context, id);
                // Rejected access to the file is counted as transferred at its estimated size;
                // then the placeholder is reset and the chunk finishes.
                if (streamResult.getStatus() == AuthStatus.Rejected) {
                    chunk.setTotal(1);
                    chunk.setTransferred(originalSize);
                    resetPlaceholder(httpConnection);
                } else if (streamResult.getStatus() == AuthStatus.Error) {
                    // A required file that cannot be opened ends the task like a rejection, while
                    // an optional one is skipped.
                    if (required) {
                        chunk.setTotal(1);
                        chunk.setTransferred(originalSize);
                        resetPlaceholder(httpConnection);
                    } else {
                        // keep going
                        chunk.setTotal(1);
                        chunk.setTransferred(originalSize);
                        offset++;
                        return true;
                    }
                } else {
                    InputStream inputStream = (InputStream) streamResult.getPayload();
                    if (inputStream != null) {
                        String identifier = new WhatsAppTarget().getActivityName();
                        String signatureHash = whatsAppReader.getSignatureHash(context);
                        // Authorization is sent only when both the activity name and the signature
                        // hash are known; otherwise the PUT goes without it.
                        TokenAuthorization authorization = (identifier == null || signatureHash == null)
                                ? null
                                : new TokenAuthorization(identifier, signatureHash);
                        // The file goes to its own path, with the required and backup flags
                        // carried in the ContentPayload.
                        HttpResult httpResult = httpConnection.putStreamSync(path, "application/vnd.com.apple.gartetix.container.v1.1",
                                null, null, null, new ContentPayload(required, include_in_backups), null, authorization, inputStream);
                        // Failure returns false before offset advances, so the same file is
                        // requested again on a later call.
                        if (httpResult.getException() != null)
                            return false;

                        offset++;
                        chunk.setTotal(1);
                        chunk.setTransferred(httpResult.getResponse().getLength());

                        recordResult(httpResult);

                        return true;
                    } else {
                        Log.v("whatsapp",
                                "did receive an unexpected null input stream from whatsapp. id=" + id +
                                        ", path=" + path +
                                        ", estimated_file_size=" + originalSize +
                                        ", required=" + required +
                                        ", include_in_backups=" + !include_in_backups);

                        // A null stream is skipped without updating the chunk counts.
                        offset++;
                        return true;
                    }
                }
            } else {
                Log.v("whatsapp", "did receive nothing from whatsapp and will finish your migration. offset=" + offset);
            }
        }

        // Reached on a rejection, on a required file error, or when no file is returned.
        chunk.setFinished(true);
        return true;
    }


    @Override
    protected void onCompleted(Context context) {
        super.onCompleted(context);
        // Completion is reported as success unless the transfer was cancelled.
        whatsAppReader.sendResult(context, !isCancelled());
    }

    @Override
    protected void onFailed(Context context) {
        super.onFailed(context);
        // After the base handling, failure is always reported to the provider as unsuccessful.
        whatsAppReader.sendResult(context, false);
    }


    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.WhatsApp;
    }

    @Override
    protected String getTag() {
        return "container";
    }
}
