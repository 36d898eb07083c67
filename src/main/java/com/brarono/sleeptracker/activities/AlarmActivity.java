/*
 * Reads the kept reminder with id 1 from AlarmScheduler when created and after every reschedule
 * attempt. It shows either that reminder's title, text and time or the empty view. Tapping the
 * time opens a 12-hour picker seeded with the kept hour and minute. The chosen time goes to
 * setRepeatingAlarm with the same id, so the scheduler replaces the earlier alarm while keeping
 * its interval, title, text and target activity.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import alarms.AlarmScheduler;
import app.sleep.util.SleepUtils;
import callback.ResultCallback;
import locale.LocaleContextWrapper;

/**
 * Shows the daily reminder (alarm id 1, registered by MainActivity); tapping its time picks a new
 * one and reschedules it.
 */
public class AlarmActivity extends AppCompatActivity {

    // the default reminder that MainActivity registers
    private static final int REMINDER_ID = 1;

    private View emptyView, contentView;
    private TextView titleText, bodyText, timeText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before any resource is resolved, so the layout and strings
        // follow the locale from LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Alarms");

        emptyView = findViewById(R.id.alarm_empty);
        contentView = findViewById(R.id.alarm_content);
        titleText = findViewById(R.id.alarm_title);
        bodyText = findViewById(R.id.alarm_text);
        timeText = findViewById(R.id.alarm_time);

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the alarm fresh on each tap, so the picker starts from the last kept time.
                // When nothing is kept, the tap does nothing.
                final AlarmScheduler.Alarm alarm =
                        AlarmScheduler.getInstance().getAlarm(AlarmActivity.this, REMINDER_ID);
                if (alarm == null) {
                    return;
                }
                // false shows the picker in 12-hour mode, as the other time pickers do
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        // The picker's seconds are dropped, so the alarm is scheduled at a whole
                        // minute.
                        reschedule(alarm, hourOfDay, minute);
                    }
                }, alarm.hour, alarm.minute, false).show(getSupportFragmentManager(),
                        "Timepickerdialog");
            }
        });

        showAlarm();
    }

    /**
     * Schedules the alarm again at the new time, keeping everything else, then shows it.
     */
    private void reschedule(AlarmScheduler.Alarm alarm, int hour, int minute) {
        Class activityClass;
        try {
            // The activity is kept only as a class name and is looked up again here because
            // setRepeatingAlarm takes a Class.
            activityClass = Class.forName(alarm.activityClassName);
        } catch (ClassNotFoundException e) {
            // the kept class is always an activity of this app; MainActivity is the one used
            activityClass = MainActivity.class;
        }
        AlarmScheduler.getInstance().setRepeatingAlarm(this, alarm.id, hour, minute,
                alarm.intervalMillis, alarm.title, alarm.text, activityClass, new ResultCallback() {
                    @Override
                    public void onSuccess(Object resultObj) {
                        // Refreshing re-reads the preferences, which now hold the new time.
                        showAlarm();
                    }

                    @Override
                    public void onFailure(Object resultObj) {
                        // Preferences are written only after scheduling succeeds, so after a
                        // failure the screen shows the earlier time again.
                        showAlarm();
                    }
                });
    }

    /**
     * Shows the kept reminder, or "No reminder set" when there is none.
     */
    private void showAlarm() {
        AlarmScheduler.Alarm alarm = AlarmScheduler.getInstance().getAlarm(this, REMINDER_ID);
        if (alarm == null) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        titleText.setText(alarm.title);
        bodyText.setText(alarm.text);
        // Sets the kept hour and minute on today's date, leaving the current seconds in place, and
        // passes those milliseconds to formatTime.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
        cal.set(Calendar.MINUTE, alarm.minute);
        timeText.setText(SleepUtils.formatTime(cal.getTimeInMillis()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar just closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
