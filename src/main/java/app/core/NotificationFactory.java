/*
 * Creates a Notification.Builder tied to the given channel id in the supplied context.
 */
package app.core;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationFactory {
    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }
}
