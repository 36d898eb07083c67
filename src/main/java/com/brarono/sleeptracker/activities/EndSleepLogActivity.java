/*
 * Ends the one open sleep log. It fetches the open entry from SleepDatabase, closes at once if
 * there is none, and sets the entry's wake time to now. The user can then change only the wake
 * date and time, rate ease and quality and edit notes, and each listener writes straight into the
 * entry. Saving rejects a wake time at or before bedtime; otherwise it clears the app's
 * notifications, writes the entry through updateLog and leaves through exitToParent, which opens
 * HistoryCalendarActivity when the caller passed parent "home".
 */
package com.brarono.sleeptracker.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;

import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import app.model.SleepEntry;
import app.sleep.util.SleepUtils;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Activity that lets a user end an in progress sleep log.
 */
public class EndSleepLogActivity extends AppCompatActivity {
    private SleepEntry entry;
    /**
     * parent decides where exitToParent goes, and may be null, which counts as not "home".
     */
    private String parent,entryId;

    private TextView sleepEaseVal;
    private TextView sleepQualityVal;
    private TextView wakeTime_et;
    private TextView wakeDate_et;
    private SeekBar sleepEase;
    private SeekBar sleepQuality;
    /**
     * Wake time split into Calendar fields, with a zero-based month, in the default time zone; the
     * wake date and wake time pickers each rebuild the instant from all five.
     */
    private int wakeYear, wakeMonth, wakeDay, wakeHour, wakeMinute ;

    /**
     * Yes finishes without saving; No only dismisses, so the open log stays open.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cancel_entry)
                .setMessage(R.string.cancel_entry_detail)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })

                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    private void exitToParent() {
        if (parent != null && parent.equalsIgnoreCase("home")) {
            finish();
            Intent intent = new Intent(this, HistoryCalendarActivity.class);
            this.startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Updates the entry in the database with details currently contained on screen.
     */
    public void saveLog() {
        // Equal times are rejected too. For example, bed 07:00 and wake 07:00 on the same day
        // keeps the screen open.
        if (entry.getBedTime() >= entry.getWakeTime()) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid wakeup time")
                    .setMessage("Wakeup time must be after bedtime for this to be a valid entry. Please go back and correct this before continuing.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        } else {
            // cancelAll clears every notification this app has posted, not only one tied to this
            // log, before the entry is written.
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            // Writes the existing open entry with updateLog rather than inserting a new row.
            SleepDatabase.getInstance(this).updateLog(entry);
            exitToParent();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_sleep);

        parent = getIntent().getStringExtra("parent");
        entryId = getIntent().getStringExtra("entryID");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The entry shown is always the database's open log, found by findOpenLog.
        entry = SleepDatabase.getInstance(this).findOpenLog();

        if (entry == null) {
            // The return is needed because finish() does not stop onCreate, and every line below
            // uses entry.
            finish();
            return;
        }

        // The wake time defaults to the moment the screen opens and keeps its seconds and
        // milliseconds until a picker rebuilds it from whole minutes.
        entry.setWakeTime(new Date().getTime());

        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(entry.getWakeTime()));
        wakeYear = cal.get(Calendar.YEAR);
        wakeMonth = cal.get(Calendar.MONTH);
        wakeDay = cal.get(Calendar.DAY_OF_MONTH);
        wakeHour = cal.get(Calendar.HOUR_OF_DAY);
        wakeMinute = cal.get(Calendar.MINUTE);

        // Sets the day to the one just read, so the wake time stored on the next line is the same
        // instant.
        cal.set(Calendar.DAY_OF_MONTH, wakeDay);
        entry.setWakeTime(cal.getTime().getTime());

        sleepEase = findViewById(R.id.sleep_ease_slider);
        sleepQuality = findViewById(R.id.sleep_quality_slider);
        wakeTime_et = this.findViewById(R.id.time_woke_et);
        wakeDate_et = this.findViewById(R.id.date_woke_et);
        sleepEaseVal = this.findViewById(R.id.sleep_ease_val);
        sleepQualityVal = this.findViewById(R.id.sleep_quality_val);

        wakeTime_et.setText(SleepUtils.formatTime(entry.getWakeTime()));
        wakeTime_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        wakeHour = hourOfDay;
                        wakeMinute = minute;

                        // Rebuilt from the cached wake date, so a time pick never changes the day;
                        // a wake time after midnight needs its date picked as well.
                        GregorianCalendar cal = new GregorianCalendar(wakeYear, wakeMonth, wakeDay, wakeHour, wakeMinute);
                        wakeTime_et.setText(SleepUtils.formatTime(cal.getTimeInMillis()));
                        entry.setWakeTime(cal.getTimeInMillis());
                    }
                }, wakeHour, wakeMinute, false).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        wakeDate_et.setText(SleepUtils.formatDateLabel(entry.getWakeTime()));
        wakeDate_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        wakeYear = year;
                        wakeMonth = monthOfYear;
                        wakeDay = dayOfMonth;

                        // Keeps the cached hour and minute and zeroes seconds. For example, wake
                        // 06:45:20 on the 9th, with the 10th picked, becomes 06:45:00 on the 10th.
                        GregorianCalendar cal = new GregorianCalendar(wakeYear, wakeMonth, wakeDay, wakeHour, wakeMinute);
                        entry.setWakeTime(cal.getTimeInMillis());
                        wakeDate_et.setText(SleepUtils.formatDateLabel(cal.getTimeInMillis()));
                    }
                }, wakeYear, wakeMonth, wakeDay).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        // The slider starts at 0 rather than the entry's stored value. Because the listener is
        // attached afterwards, the entry keeps whatever ease it held until the slider moves.
        sleepEase.setProgress(0);
        sleepEaseVal.setText("0");
        sleepEase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sleepEaseVal.setText("" + progress);
                entry.setSleepEase(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The same applies to quality: the entry's stored value is kept unless the user moves this
        // slider.
        sleepQuality.setProgress(0);
        sleepQualityVal.setText("0");
        sleepQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sleepQualityVal.setText("" + progress);
                entry.setSleepQuality(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        EditText notes = this.findViewById(R.id.notes);
        // Filled before the watcher is added, so the loaded notes are not written back on start.
        notes.setText(entry.getNotes());
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the whole current text on each change.
                entry.setNotes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_sleep_log, menu);
        // The start_sleep_log menu is reused here; only its save item and the Up arrow are handled
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save_log) {
            saveLog();
            return true;
        }

        // The Up arrow goes through the cancel dialog, the same as Back.
        if (id == android.R.id.home) {
            showCancelDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
