/*
 * Builds the list of migrators for one transfer from the requested content flags and spreads the
 * given connections over them. The first connection is the shared base used by most migrators. The
 * rest are queued and handed one each to the photo, video, audio, file and container migrators
 * that get created, in that order, and the base is reused once the queue runs dry. A random pick
 * among enabled messages, photos and files decides which migrators get their showProgress flag
 * set. The returned array follows the fixed order of the checks below, with SIM removal last.
 */
package app.data;

import android.content.Context;

import app.analytics.AnalyticsManager;
import app.migration2.ContentTypes;
import app.migration2.DeviceCapabilities;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.SslSocketProvider;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

public abstract class MigratorFactory {

    public static Migrator[] create(Context context, InetAddress host, int port, SslSocketProvider sslSocketProvider, HttpConnection[] sources, boolean tls, boolean compression, ContentTypes contentTypes, ContentTypes removeSet, String[] assets, long downloadedFileCount, long downloadedFileSize, TransferProgressTracker progressListener, DeviceCapabilities deviceCapabilities) {

        // A null deviceCapabilities only yields a null compatibility string, but contentTypes and
        // removeSet are dereferenced without checks and must not be null.
        String compatibility =  (deviceCapabilities ==  null) ? null :  deviceCapabilities.getClientId();
        List<Migrator> migrators = new ArrayList<>();
        Deque<HttpConnection> queue = new ArrayDeque<>();

        HttpConnection baseSource = null;
        // With no sources, baseSource stays null and every migrator gets a null connection. The
        // queue is still empty here, so nextSource returns sources[0] itself.
        if (sources != null && sources.length > 0) {
            baseSource = nextSource(queue, sources[0]);
            for (int i = 1; i < sources.length; i++)
                queue.add(sources[i]);
        }

        // Picked once. The checks below pass true to the message migrator when the pick is
        // Messages, and to the photo, video and file migrators when it is Photos.
        final AnalyticsManager.DataCategory featuredCategory = pickSourceType(contentTypes);

        if (contentTypes.getAccount()) {
            Migrator task = new AccountsTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(task);
        }

        if (contentTypes.getApplication()) {
            Migrator executor = new AppsTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(executor);
        }

        if (contentTypes.getAccessibility()) {
            Migrator task = new AccessibilitySettingsTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(task);
        }

        if (contentTypes.getDisplay()) {
            Migrator migrator = new DisplaySettingsTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(migrator);
        }

        if (contentTypes.getSim()) {
            Migrator migrator = new SimMigrator(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(migrator);
        }

        if (contentTypes.getMessage()) {
            Migrator executor = new MessageMigrator(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, featuredCategory == AnalyticsManager.DataCategory.Messages);
            migrators.add(executor);
        }

        if (contentTypes.getBookmark()) {
            Migrator task = new BookmarksTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(task);
        }

        if (contentTypes.getVcard()) {
            Migrator executor = new ContactsTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(executor);
        }

        if (contentTypes.getCallHistory()) {
            Migrator executor = new CallHistoryTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(executor);
        }

        if (contentTypes.getCalendar()) {
            Migrator task = new CalendarTask(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(task);
        }

        // Photos and videos are built only as a pair, each taking its own queued connection. For
        // example, with sources {A, B, C}, photos get B, videos get C, and any later queued
        // migrator falls back to A. The two are linked both ways so the pair's metrics are sent
        // once.
        if (contentTypes.getImage() && contentTypes.getVideo()) {
            PhotoMigrator photoTask = new PhotoMigrator(context, host, port, sslSocketProvider, nextSource(queue, baseSource), false, compression, progressListener, compatibility, featuredCategory == AnalyticsManager.DataCategory.Photos);
            PhotoMigrator videoTask = new VideoMigrator(context, host, port, sslSocketProvider, nextSource(queue, baseSource), false, compression, progressListener, compatibility, featuredCategory == AnalyticsManager.DataCategory.Photos);

            photoTask.setSibling(videoTask);
            videoTask.setSibling(photoTask);
            migrators.add(photoTask);
            migrators.add(videoTask);
        }

        if (contentTypes.getAudioSupported()) {
            Migrator audioTask = new AudioMigrator(context, host, port, sslSocketProvider, nextSource(queue, baseSource), tls, compression, progressListener, compatibility, false);
            migrators.add(audioTask);
        }

        // Like the photo and video migrators, this one gets false for tls instead of the tls
        // argument. It also receives the asset list and the counts of files already downloaded.
        if (contentTypes.getOctetStream()) {
            Migrator task = new FileMigrator(context, host, port, sslSocketProvider, nextSource(queue, baseSource), false, compression, progressListener, compatibility, featuredCategory == AnalyticsManager.DataCategory.Photos, assets, downloadedFileCount, downloadedFileSize);
            migrators.add(task);
        }

        if (contentTypes.getContainer()) {
            Migrator executor = new WhatsAppTask(context, host, port, sslSocketProvider, nextSource(queue, baseSource), tls, compression, progressListener, compatibility, false, deviceCapabilities);
            migrators.add(executor);
        }

        // Driven by removeSet rather than contentTypes, and uses the base connection.
        if (removeSet.getSim()) {
            Migrator task = new SimRemover(context, host, port, sslSocketProvider, baseSource, tls, compression, progressListener, compatibility, false);
            migrators.add(task);
        }

        return migrators.toArray(new Migrator[0]);
    }

    /**
     * Takes the next queued connection, or the default when the queue is empty, so each queued
     * connection is handed out at most once.
     */
    private static HttpConnection nextSource(Deque<HttpConnection> queue, HttpConnection defaultSource) {
        HttpConnection result = queue.poll();
        return result != null ? result : defaultSource;
    }

    /**
     * Returns null when none of messages, images or octet streams is enabled; otherwise it picks
     * uniformly. For example, with messages and files enabled, nextInt(2) gives 0 for Messages or
     * 1 for Files. A new Random is created on each call.
     */
    private static AnalyticsManager.DataCategory pickSourceType(ContentTypes contentTypes) {
        List<AnalyticsManager.DataCategory> categories = new ArrayList<>();
        if (contentTypes.getMessage())
            categories.add(AnalyticsManager.DataCategory.Messages);
        if (contentTypes.getImage())
            categories.add(AnalyticsManager.DataCategory.Photos);
        if (contentTypes.getOctetStream())
            categories.add(AnalyticsManager.DataCategory.Files);
        if (categories.size() == 0)
            return null;
        return categories.get(new Random().nextInt(categories.size()));
    }
}
