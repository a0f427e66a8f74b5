/*
 * Builds a NotificationChannel from an id, a user-visible name and an importance level, returning
 * it without registering it.
 */
package app.core;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return (new NotificationChannel(channelId, channelName, importance));
    }
}
