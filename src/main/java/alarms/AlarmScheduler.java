package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import callback.ResultCallback;

import java.util.Calendar;

/**
 * Keeps repeating reminders in a private preferences file and schedules them with AlarmManager.
 * When one goes off, AlarmReceiver posts its notification.
 */
public class AlarmScheduler {

    private static final String PREFS_NAME = "alarms";

    // intent extras read by AlarmReceiver
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_ACTIVITY = "activity";

    private static final AlarmScheduler instance = new AlarmScheduler();

    public static AlarmScheduler getInstance() {
        return instance;
    }

    /**
     * A kept reminder: when it first goes off (hour, minute), how often it repeats, what its
     * notification says and which activity the notification opens.
     */
    public static class Alarm {
        public final int id;
        public final int hour;
        public final int minute;
        public final long intervalMillis;
        public final String title;
        public final String text;
        public final String activityClassName;

        public Alarm(int id, int hour, int minute, long intervalMillis, String title, String text,
                     String activityClassName) {
            this.id = id;
            this.hour = hour;
            this.minute = minute;
            this.intervalMillis = intervalMillis;
            this.title = title;
            this.text = text;
            this.activityClassName = activityClassName;
        }
    }

    /**
     * Schedules the alarm at the next hour:minute (today if still ahead, else tomorrow), repeating
     * every intervalMillis, and keeps it. The same id replaces an earlier alarm. The callback (may
     * be null) gets the Alarm on success, the exception or a message on failure.
     */
    public void setRepeatingAlarm(Context context, int id, int hour, int minute, long intervalMillis,
                                  String title, String text, Class activityClass,
                                  ResultCallback callback) {
        try {
            Alarm alarm = new Alarm(id, hour, minute, intervalMillis, title, text,
                    activityClass.getName());

            // the application's manager, the one that holds the earlier alarm of this id
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                if (callback != null) callback.onFailure("no alarm service");
                return;
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(hour, minute),
                    intervalMillis, createPendingIntent(context, alarm));

            // kept only once scheduled, so a failed attempt is tried again on the next launch
            getPrefs(context).edit()
                    .putInt(id + "_hour", hour)
                    .putInt(id + "_minute", minute)
                    .putLong(id + "_interval", intervalMillis)
                    .putString(id + "_title", title)
                    .putString(id + "_text", text)
                    .putString(id + "_activity", alarm.activityClassName)
                    .apply();

            if (callback != null) callback.onSuccess(alarm);
        } catch (Exception e) {
            if (callback != null) callback.onFailure(e);
        }
    }

    /**
     * The kept alarm with this id, or null when none.
     */
    public Alarm getAlarm(Context context, int id) {
        SharedPreferences prefs = getPrefs(context);
        if (!prefs.contains(id + "_hour")) {
            return null;
        }
        return new Alarm(id,
                prefs.getInt(id + "_hour", 0),
                prefs.getInt(id + "_minute", 0),
                prefs.getLong(id + "_interval", 0),
                prefs.getString(id + "_title", ""),
                prefs.getString(id + "_text", ""),
                prefs.getString(id + "_activity", null));
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The broadcast for AlarmReceiver. The request code is the alarm id, so each id has its own
     * pending intent and rescheduling an id replaces its earlier one.
     */
    private static PendingIntent createPendingIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_ID, alarm.id);
        intent.putExtra(EXTRA_TITLE, alarm.title);
        intent.putExtra(EXTRA_TEXT, alarm.text);
        intent.putExtra(EXTRA_ACTIVITY, alarm.activityClassName);
        return PendingIntent.getBroadcast(context, alarm.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The next hour:minute from now, in milliseconds: today if still ahead, else tomorrow.
     */
    private static long nextTime(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }
}
