/*
 * Robolectric tests that start MainActivity or AlarmActivity and then read what was recorded by
 * the shadow AlarmManager, the NotificationManager, the started activities and the log. setUp
 * calls TestSupport.reset and takes fresh handles to the application and its alarm shadow before
 * each test. Scheduling is checked through assertScheduledAt, which expects exactly one alarm. The
 * reminder is looked up as alarm id 1 through AlarmScheduler.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brarono.sleeptracker.activities.AlarmActivity;
import com.brarono.sleeptracker.activities.MainActivity;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import alarms.AlarmScheduler;

/** The daily reminder: scheduled on first start, posted when it fires, moved on the Alarms screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The shadow records alarms instead of arming them, which lets tests read trigger time,
        // interval and type.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Asserts the one scheduled alarm repeats daily from the next hour:minute. */
    private ShadowAlarmManager.ScheduledAlarm assertScheduledAt(int hour, int minute) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // The trigger must lie in the future and at most one day ahead, that is, the next
        // occurrence of that time. At 13:00, for example, a noon alarm must be tomorrow at 12:00,
        // 23 hours ahead.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= TimeUnit.DAYS.toMillis(1));
        assertEquals(TimeUnit.DAYS.toMillis(1), alarm.getIntervalMs());
        // RTC_WAKEUP means the trigger is wall-clock milliseconds.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        return alarm;
    }

    @Test
    public void firstStartSchedulesNoonReminder() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertScheduledAt(12, 0);
        assertEquals("Have you made a sleep log today?", AlarmScheduler.getInstance().getAlarm(app, 1).title);
    }

    @Test
    public void laterStartKeepsExistingReminder() {
        // Sets id 1 to 21:30 before MainActivity starts; finding 21:30 afterwards shows that the
        // start did not replace an existing reminder with noon.
        AlarmScheduler.getInstance().setRepeatingAlarm(app, 1, 21, 30, TimeUnit.DAYS.toMillis(1),
                "t", "x", MainActivity.class, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertScheduledAt(21, 30);
        assertEquals(30, AlarmScheduler.getInstance().getAlarm(app, 1).minute);
    }

    @Test
    public void firedReminderPostsNotificationThatOpensHome() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Fires the alarm by sending its PendingIntent directly; idling the main looper lets the
        // posting run before the checks.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Have you made a sleep log today?", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tracking your sleep quality can be a powerful tool for self-care",
                posted.extras.getString(Notification.EXTRA_TEXT));
        // The channel named by the notification must have been created.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));

        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The extra of 1 marks this launch as coming from the notification.
        assertEquals(1, opened.getIntExtra("notificationClicked", -1));
        // Clearing the log first means only the second MainActivity start can satisfy the search
        // below.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Passes when any single line on that tag meets both conditions; |= keeps the result
            // true once one is found.
            logged |= item.msg.startsWith("RAM") && item.msg.contains("alarm_id=1");
        }
        assertTrue(logged);
    }

    @Test
    public void alarmsScreenMovesReminder() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TextView time = screen.findViewById(R.id.alarm_time);
        // Shows the noon reminder scheduled by MainActivity, in 12-hour format.
        assertEquals("12:00 PM", time.getText().toString());

        time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag must match the one the screen uses when it shows the picker.
        TimePickerDialog picker = (TimePickerDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("Timepickerdialog");
        // Calls the listener directly instead of tapping the dialog: hour 21, minute 30, second 0.
        picker.getOnTimeSetListener().onTimeSet(picker, 21, 30, 0);

        assertScheduledAt(21, 30);
        // Both the schedule and the label follow the new time, and 21:30 is shown as 9:30 PM.
        assertEquals("9:30 PM", time.getText().toString());
        assertEquals("Have you made a sleep log today?",
                ((TextView) screen.findViewById(R.id.alarm_title)).getText().toString());
    }
}
