package notification;

import android.app.NotificationChannel;

/**
 * Creates notification channels (Android O and later; callers check the SDK level).
 */
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
