/*
 * Builds a form for creating or editing one sleep log. When the launching intent carries an id, it
 * loads an existing SleepEntry; otherwise it starts a new one whose date, bedtime and wake time
 * all equal the intent's date or the current time. Each widget writes straight into that shared
 * entry from its listener, so nothing is copied back from the screen at save time. The date and
 * time pickers rebuild bedtime and wake time from cached calendar fields, so a date pick keeps the
 * last chosen time and a time pick keeps the last chosen date. Saving checks that bedtime comes
 * before wake time, writes through insertLog and then leaves through exitToParent.
 */
package com.brarono.sleeptracker.activities;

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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;

import billing.BillingManager;
import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import app.model.SleepEntry;
import app.sleep.util.SleepUtils;
import widget.ConditionPicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditLogActivity extends AppCompatActivity {
    /**
     * The single entry that all listeners change; it is assigned only in onCreate, either loaded
     * from the database or built fresh.
     */
    private SleepEntry entry;
    /**
     * Wake time split into Calendar fields in the default time zone, with month as Calendar's
     * zero-based index, so March is 2. The wake date picker changes the first three and the wake
     * time picker the last two, and each rebuilds the full instant from all five.
     */
    private int wakeYear, wakeMonth, wakeDay, wakeHour, wakeMinute ;
    /**
     * Bedtime split the same way, shared by the bed date and bed time pickers so that each keeps
     * the other's choice.
     */
    private int startYear, startMonth, startDay, startHour, startMinute;
    /**
     * Intent extra naming the caller; "home", in any letter case, makes exitToParent open
     * HistoryCalendarActivity after finishing.
     */
    private String parent;

    /**
     * Asks before discarding. Yes finishes without saving; No has a null listener, so it only
     * dismisses the dialog and leaves the edits in place.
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

    /**
     * Removes the entry through the database singleton and leaves straight away, with no
     * confirmation step.
     */
    private void deleteLog() {
        SleepDatabase.getInstance(this).deleteLog(entry);
        exitToParent();
    }

    /**
     * finish() only marks this activity to close, so the startActivity after it still runs. With
     * parent "home" the user lands on the history calendar; otherwise they return to whatever
     * started this screen.
     */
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
        // Equal times fail too. For example, bed 23:00 and wake 23:00 on the same day shows the
        // alert and keeps the screen open so the user can correct it.
        if (entry.getBedTime() >= entry.getWakeTime()) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid wakeup time")
                    .setMessage("Wakeup time must be after bedtime for this to be a valid entry. Please go back and correct this before continuing.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        } else {
            // insertLog is used for both new entries and ones loaded by id; exitToParent runs only
            // after the write.
            SleepDatabase.getInstance(this).insertLog(entry);
            exitToParent();
        }
    }

    /**
     * Bedtime also sets the entry's date, so a log is dated by when sleep began, not when it
     * ended.
     */
    public void setSleepStart(long time) {
        entry.setDate(time);
        entry.setBedTime(time);
    }

    /**
     * The setters below store the picker values: how long before bed goes to the entry's "last"
     * field and how much to its qty, size, duration or intensity field. Keep this mapping matched
     * to the getter order passed to each ConditionPicker.
     */
    public void setScreenTimeDuration(int duration) {
        entry.setLastScreenDuration(duration);
    }

    public void setExerciseIntensity(int intensity) {
        entry.setLastExerciseIntensity(intensity);
    }

    public void setAlcoholAmount(int amount) {
        entry.setLastAlcoholQty(amount);
    }

    public void setCaffeineAmount(int amount) {
        entry.setLastCaffeineQty(amount);
    }

    public void setFoodAmount(int amount) {
        entry.setLastMealSize(amount);
    }

    public void setNotes(String s) {
        entry.setNotes(s);
    }

    public void setSleepEase(int ease) {
        entry.setSleepEase(ease);
    }

    public void setSleepQuality(int quality) {
        entry.setSleepQuality(quality);
    }

    public void setAlcoholHoursBefore(int hoursBefore) {
        entry.setLastAlcohol(hoursBefore);
    }

    public void setCaffeineHoursBefore(int hoursBefore) {
        entry.setLastCaffeine(hoursBefore);
    }

    public void setExerciseHoursBefore(int hoursBefore) {
        entry.setLastExerciseTime(hoursBefore);
    }

    public void setScreenTimeHoursBefore(int hoursBefore) {
        entry.setLastScreen(hoursBefore);
    }

    public void setFoodHoursBefore(int hoursBefore) {
        entry.setLastMeal(hoursBefore);
    }

    public void setWakeTime(long time) {
        entry.setWakeTime(time);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so string titles and the menu
        // resolve in the locale LocaleContextWrapper supplies.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it goes through the same confirmation as the Up
        // arrow.
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_log);
        // May be null, which exitToParent treats like any caller other than home.
        parent = getIntent().getStringExtra("parent");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Falls back to the current time when no date extra is given; the value is only used for a
        // new entry.
        long date = getIntent().getLongExtra("date", new Date().getTime());
        String entryId = getIntent().getStringExtra("id");
        if (entryId != null) {
            entry = SleepDatabase.getInstance(this).findLog(entryId);
            this.setTitle("Edit Log");
        } else {
            // A new entry starts with zero-length sleep at the given instant, so saveLog rejects
            // it until the wake time or the bedtime is moved.
            entry = new SleepEntry();
            entry.setDate(date);
            entry.setWakeTime(date);
            entry.setBedTime(date);
            this.setTitle(getString(R.string.create_log));
        }

        TextView sleeptime_et = this.findViewById(R.id.time_sleep_et);
        TextView wakeTime_et = this.findViewById(R.id.time_woke_et);
        TextView sleepDate_et = this.findViewById(R.id.date_sleep_et);
        TextView wakeDate_et = this.findViewById(R.id.date_woke_et);

        TextView sleepEaseVal = this.findViewById(R.id.sleep_ease_val);
        TextView sleepQualityVal = this.findViewById(R.id.sleep_quality_val);

        final SeekBar sleepEase = findViewById(R.id.sleep_ease_slider);
        final SeekBar sleepQuality = findViewById(R.id.sleep_quality_slider);

        // The split uses the device's default time zone, and the pickers rebuild with the same
        // zone, so the wall-clock values shown survive the round trip.
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(entry.getWakeTime()));
        wakeYear = cal.get(Calendar.YEAR);
        wakeMonth = cal.get(Calendar.MONTH);
        wakeDay = cal.get(Calendar.DAY_OF_MONTH);
        wakeHour = cal.get(Calendar.HOUR_OF_DAY);
        wakeMinute = cal.get(Calendar.MINUTE);

        cal = new GregorianCalendar();
        cal.setTime(new Date(entry.getBedTime()));
        startYear = cal.get(Calendar.YEAR);
        startMonth = cal.get(Calendar.MONTH);
        startDay = cal.get(Calendar.DAY_OF_MONTH);
        startHour = cal.get(Calendar.HOUR_OF_DAY);
        startMinute = cal.get(Calendar.MINUTE);

        sleepDate_et.setText(SleepUtils.formatDateLabel(entry.getBedTime()));
        // The date picker opens on the cached bedtime date, and a pick keeps the cached hour and
        // minute.
        sleepDate_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        startYear = year;
                        startMonth = monthOfYear;
                        startDay = dayOfMonth;

                        // The five-argument GregorianCalendar zeroes seconds and milliseconds, so
                        // a bedtime of 22:15:40 becomes 22:15:00 after any pick. For example, with
                        // bedtime 23:30 on the 3rd, picking the 2nd gives 23:30 on the 2nd.
                        GregorianCalendar cal = new GregorianCalendar(startYear, startMonth, startDay, startHour, startMinute);

                        // Moves the entry's date along with the bedtime.
                        setSleepStart(cal.getTimeInMillis());
                        sleepDate_et.setText(SleepUtils.formatDateLabel(cal.getTimeInMillis()));
                    }
                }, startYear, startMonth, startDay).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        sleeptime_et.setText(SleepUtils.formatTime(entry.getBedTime()));
        sleeptime_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the cached bedtime hour and minute; the seconds value the picker
                // reports is ignored.
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        startHour = hourOfDay;
                        startMinute = minute;

                        // Uses the cached bed date, so a time pick never changes the day; a
                        // bedtime after midnight needs its date picked separately.
                        GregorianCalendar cal = new GregorianCalendar(startYear, startMonth, startDay, startHour, startMinute);
                        sleeptime_et.setText(SleepUtils.formatTime(cal.getTimeInMillis()));
                        setSleepStart(cal.getTimeInMillis());
                    }
                }, startHour, startMinute, false).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        wakeTime_et.setText(SleepUtils.formatTime(entry.getWakeTime()));
        wakeTime_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        wakeHour = hourOfDay;
                        wakeMinute = minute;

                        // Only the wake time changes here, and bedtime is untouched, so the order
                        // of the two is checked only when saveLog runs.
                        GregorianCalendar cal = new GregorianCalendar(wakeYear, wakeMonth, wakeDay, wakeHour, wakeMinute);
                        wakeTime_et.setText(SleepUtils.formatTime(cal.getTimeInMillis()));
                        setWakeTime(cal.getTimeInMillis());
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

                        // Keeps the cached wake hour and minute. For example, with wake at 07:10
                        // on the 4th, picking the 5th gives 07:10 on the 5th.
                        GregorianCalendar cal = new GregorianCalendar(wakeYear, wakeMonth, wakeDay, wakeHour, wakeMinute);
                        setWakeTime(cal.getTimeInMillis());
                        wakeDate_et.setText(SleepUtils.formatDateLabel(cal.getTimeInMillis()));
                    }
                }, wakeYear, wakeMonth, wakeDay).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        // Progress and label are set before the listener is attached, so loading the stored value
        // does not call setSleepEase.
        sleepEase.setProgress(entry.getSleepEase());
        sleepEaseVal.setText("" + entry.getSleepEase());
        sleepEase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for every change whether or not the user made it, since fromUser is not read,
            // and stores the raw progress.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sleepEaseVal.setText("" + progress);
                setSleepEase(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set before its listener for the same reason as the ease slider, so the loaded value does
        // not go through setSleepQuality.
        sleepQuality.setProgress(entry.getSleepQuality());
        sleepQualityVal.setText("" + entry.getSleepQuality());
        sleepQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sleepQualityVal.setText("" + progress);
                setSleepQuality(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Container for the five condition pickers, which are added in the order shown below.
        LinearLayout beforeBedContent = this.findViewById(R.id.before_bed_content);

        // Each picker gets the stored time before bed first and the stored amount second. This
        // matches the (hoursBefore, amount) order its listener reports back.
        ConditionPicker caffeinePicker = new ConditionPicker(this,
                "Caffeine",
                entry.getLastCaffeine(),
                entry.getLastCaffeineQty(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        setCaffeineHoursBefore(hoursBefore);
                        setCaffeineAmount(amount);
                    }
                }
        );

        ConditionPicker alcoholPicker = new ConditionPicker(this,
                "Alcohol",
                entry.getLastAlcohol(),
                entry.getLastAlcoholQty(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        setAlcoholHoursBefore(hoursBefore);
                        setAlcoholAmount(amount);
                    }
                }
        );

        ConditionPicker foodPicker = new ConditionPicker(this,
                "Food",
                entry.getLastMeal(),
                entry.getLastMealSize(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        setFoodHoursBefore(hoursBefore);
                        setFoodAmount(amount);
                    }
                }
        );

        ConditionPicker screenTimePicker = new ConditionPicker(this,
                "Screen time",
                entry.getLastScreen(),
                entry.getLastScreenDuration(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        setScreenTimeHoursBefore(hoursBefore);
                        setScreenTimeDuration(amount);
                    }
                }
        );

        ConditionPicker exercisePicker = new ConditionPicker(this,
                "Exercise",
                entry.getLastExerciseTime(),
                entry.getLastExerciseIntensity(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        setExerciseHoursBefore(hoursBefore);
                        setExerciseIntensity(amount);
                    }
                }
        );

        // The addView order fixes the on-screen order: caffeine, alcohol, food, screen time,
        // exercise.
        beforeBedContent.addView(caffeinePicker);
        beforeBedContent.addView(alcoholPicker);
        beforeBedContent.addView(foodPicker);
        beforeBedContent.addView(screenTimePicker);
        beforeBedContent.addView(exercisePicker);

        EditText notes = this.findViewById(R.id.notes);
        // Filled before the watcher is added, so the initial text does not pass through setNotes.
        notes.setText(entry.getNotes());
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the whole current text on every change rather than applying the edited
                // range.
                setNotes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        final LinearLayout adLayout = findViewById(R.id.adView);
        // Checked only here in onCreate, so a change in ad-free status shows up only when the
        // activity is created again.
        if(!BillingManager.getInstance().isAdFree()) {
            adLayout.setVisibility(View.VISIBLE);

            final BaseAdView adView = new AdView(this);
            adView.setAdUnitId(this.getString(R.string.ad_unit_id));
            adLayout.addView(adView);

            final AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // The ad size and unit id are both set before loadAd, as the Mobile Ads SDK requires.
            adView.setAdSize(SleepUtils.getWidthDpConfig(this));
            adView.loadAd(adRequest);
        } else {
            // GONE, unlike INVISIBLE, also frees the space the ad row would take.
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_log, menu);
        // Returning true makes the inflated create_log menu visible.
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

        if (id == R.id.action_delete_log) {
            // Delete acts at once, without the confirmation that cancelling gets.
            deleteLog();
            return true;
        }

        // The Up arrow enabled in onCreate arrives as android.R.id.home and goes to the cancel
        // dialog instead of default navigation.
        if (id == android.R.id.home) {
            showCancelDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
