package alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brarono.sleeptracker.R;

import notification.NotificationChannelFactory;

/**
 * Posts the notification of a reminder scheduled by AlarmScheduler. Tapping it opens the
 * reminder's activity with extra "notificationClicked" = the alarm id.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "sleeptrackerchannel";

    // Notification ids of reminders start here, apart from the ongoing-log notification (id 2).
    private static final int NOTIFICATION_ID_BASE = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(AlarmScheduler.EXTRA_ID, -1);
        String title = intent.getStringExtra(AlarmScheduler.EXTRA_TITLE);
        String text = intent.getStringExtra(AlarmScheduler.EXTRA_TEXT);
        String activityClassName = intent.getStringExtra(AlarmScheduler.EXTRA_ACTIVITY);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // From Android O a notification needs its channel; creating it again only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.create(
                    CHANNEL_ID, "Sleep Tracker", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // tapping the notification opens the reminder's activity
        Intent openIntent = new Intent();
        openIntent.setClassName(context, activityClassName);
        openIntent.putExtra("notificationClicked", id);
        // CLEAR_TOP makes a running instance start anew, so its onCreate reads the extra
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID_BASE + id, builder.build());
    }
}
