/*
 * Creates or edits one sleep log's bed time and pre-sleep conditions, then saves it and posts an
 * ongoing notification that leads to EndSleepLogActivity. onCreate loads the log named by the "id"
 * extra, or builds a new one at the "date" extra (now by default). It then splits the log's bed
 * time into date and time fields and wires the date picker, the time picker and five
 * ConditionPickers, all writing into the same sleepLog. The date and time listeners share those
 * fields, so each one rebuilds the full bed time from both halves. Saving happens only from the
 * save menu action, while back and up ask before discarding.
 */
package com.brarono.sleeptracker.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.brarono.sleeptracker.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import locale.LocaleContextWrapper;
import app.model.SleepEntry;
import notification.NotificationChannelFactory;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;
import widget.ConditionPicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class StartSleepLogActivity extends AppCompatActivity {

    /**
     * The single entry that every picker writes into and that saveLog inserts.
     */
    private SleepEntry                  sleepLog;
    private TextView                    timeText, dateText;
    /**
     * Current bed-time parts in Calendar terms, so logMonth is 0-based.
     */
    private int                         logYear, logMonth, logDay;
    private int                         startHour, startMinute;
    /**
     * From the "parent" extra. "home", in any case, makes exitToParent open
     * HistoryCalendarActivity after finishing.
     */
    private String                      parentSource;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_sleep);

        parentSource            = getIntent().getStringExtra("parent");
        ActionBar actionBar     = getSupportActionBar();
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        // link UI
        final long logDate      = getIntent().getLongExtra("date", new Date().getTime());
        // With an "id" extra the existing log is edited, and the "date" extra is then not used.
        String id               = getIntent().getStringExtra("id");
        if(id != null){
            sleepLog            = SleepDatabase.getInstance(this).findLog(id);
            setTitle("Edit Log");
        }else{
            // A new entry sets both its date and its bed time to logDate, so both pickers start at
            // that moment.
            sleepLog            = new SleepEntry();
            sleepLog.setDate(logDate);
            sleepLog.setBedTime(logDate);
            setTitle(getString(R.string.create_log));
        }
        // Split in the default time zone. For example, a bed time at 22:30 gives startHour 22 and
        // startMinute 30.
        Calendar cal            = new GregorianCalendar();
        cal.setTime(new Date(sleepLog.getBedTime()));
        logYear                 = cal.get(Calendar.YEAR);
        logMonth                = cal.get(Calendar.MONTH);
        logDay                  = cal.get(Calendar.DAY_OF_MONTH);
        startHour               = cal.get(Calendar.HOUR_OF_DAY);
        startMinute             = cal.get(Calendar.MINUTE);
        timeText                = findViewById(R.id.time_sleep_et);
        dateText                = findViewById(R.id.date_sleep_et);
        dateText.setText(SleepUtils.formatDateLabel(sleepLog.getBedTime()));
        dateText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // The picker opens on the stored fields and returns a 0-based month, so no month
                // conversion is needed in either direction.
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePickerDialog view, int year,
                                          int monthOfYear, int dayOfMonth){
                        // The GregorianCalendar built below from these five fields has zero
                        // seconds and milliseconds, so picking a date also cuts the bed time down
                        // to the whole minute.
                        logYear     = year;
                        logMonth    = monthOfYear;
                        logDay      = dayOfMonth;

                        // update time
                        Calendar cal        = new GregorianCalendar(logYear, logMonth, logDay,
                                startHour, startMinute);
                        // update text
                        dateText.setText(SleepUtils.formatDateLabel(cal.getTimeInMillis()));

                        // update sleepTime
                        sleepLog.setBedTime(cal.getTimeInMillis());
                    }
                }, logYear, logMonth, logDay).show(getSupportFragmentManager(), "Datepickerdialog");
            }});
        // The time label comes from the same bed time as the date label, so the two agree when the
        // screen opens.
        timeText.setText(SleepUtils.formatTime(sleepLog.getBedTime()));
        timeText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The last argument, false, opens the picker in 12-hour mode. The seconds it
                // returns are ignored.
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay,
                                          int minute, int seconds) {
                        // Only the hour and minute change. The date part is taken from logYear,
                        // logMonth and logDay, which the date picker may have set earlier.
                        startHour       = hourOfDay;
                        startMinute     = minute;

                        // update time
                        Calendar cal    = new GregorianCalendar(logYear, logMonth, logDay,
                                startHour, startMinute);
                        // update text
                        timeText.setText(SleepUtils.formatTime(cal.getTimeInMillis()));

                        // update sleepTime
                        sleepLog.setBedTime(cal.getTimeInMillis());
                    }
                }, startHour, startMinute, false).show(getSupportFragmentManager(),
                        "Datepickerdialog");
            }});

        // config condition pickers
        LinearLayout scrollContent   = findViewById(R.id.start_sleep_scroll_content);
        // Each picker writes its time before bed and amount straight into sleepLog. The active flag
        // is not stored.
        ConditionPicker caffeinePicker = new ConditionPicker(this,
                "Caffeine",
                sleepLog.getLastCaffeine(), sleepLog.getLastCaffeineQty(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        sleepLog.setLastCaffeine(hoursBefore);
                        sleepLog.setLastCaffeineQty(amount);
                    }
                });
        // Each picker pairs a time field with a second value. For food the second value is the
        // meal size, for screen time the duration, and for exercise the intensity.
        ConditionPicker alcoholPicker = new ConditionPicker(this,
                "Alcohol",
                sleepLog.getLastAlcohol(), sleepLog.getLastAlcoholQty(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        sleepLog.setLastAlcohol(hoursBefore);
                        sleepLog.setLastAlcoholQty(amount);
                    }
                });
        ConditionPicker foodPicker = new ConditionPicker(this,
                "Food",
                sleepLog.getLastMeal(), sleepLog.getLastMealSize(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        sleepLog.setLastMeal(hoursBefore);
                        sleepLog.setLastMealSize(amount);
                    }
                });
        ConditionPicker screenPicker = new ConditionPicker(this,
                "Screen time",
                sleepLog.getLastScreen(), sleepLog.getLastScreenDuration(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        sleepLog.setLastScreen(hoursBefore);
                        sleepLog.setLastScreenDuration(amount);
                    }
                });
        ConditionPicker exercisePicker = new ConditionPicker(this,
                "Exercise",
                sleepLog.getLastExerciseTime(), sleepLog.getLastExerciseIntensity(),
                new ConditionPicker.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(boolean active, int hoursBefore, int amount) {
                        sleepLog.setLastExerciseTime(hoursBefore);
                        sleepLog.setLastExerciseIntensity(amount);
                    }
                });
        // Pickers are added in this order, so they appear from top to bottom in this sequence.
        scrollContent.addView(caffeinePicker);
        scrollContent.addView(alcoholPicker);
        scrollContent.addView(foodPicker);
        scrollContent.addView(screenPicker);
        scrollContent.addView(exercisePicker);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // This menu supplies action_save_log, the only path that calls saveLog.
        getMenuInflater().inflate(R.menu.start_sleep_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId              = item.getItemId();
        // Up and back both go to confirmDiscard, so leaving by either one never saves the log.
        if(itemId == android.R.id.home){
            confirmDiscard();
            return true;
        }else if(itemId == R.id.action_save_log){
            saveLog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // super is not called, so the system back press alone does not close the screen. Only the
        // dialog's yes button finishes it.
        confirmDiscard();
    }

    private void confirmDiscard(){
        // Yes finishes without saving. No has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.cancel_entry)
                .setMessage(R.string.cancel_entry_detail)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        finish();
                    }})
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    private void exitToParent(){
        // The null check comes first because the extra may be absent. The calendar screen starts
        // after this one finishes, so it takes this screen's place.
        if(parentSource != null && parentSource.equalsIgnoreCase("home")){
            finish();
            Intent intent = new Intent(this, HistoryCalendarActivity.class);
            startActivity(intent);
        }else{
            finish();
        }
    }

    /**
     * Steps run in this order: create the channel, post the notification, insert the log, then
     * leave.
     */
    public void saveLog(){
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required on Android O and later. Creating a channel with an id
        // that already exists does not reset the settings the user has chosen for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = NotificationChannelFactory.create(
                    "sleeptrackerchannel", "Sleep Tracker", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setDescription("Notification channel for Sleep tracker");
            if(notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
        }

        // tapping the notification opens the end-of-sleep log screen
        Intent resultIntent             = new Intent(this, EndSleepLogActivity.class);
        // Builds a stack holding only EndSleepLogActivity for the notification to open.
        TaskStackBuilder stackBuilder   = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 before making
        // a new one. FLAG_IMMUTABLE meets the mutability flag that recent Android versions
        // require.
        PendingIntent pendingIntent     = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id must match the one created above, or the notification has no channel on
        // Android O and later.
        NotificationCompat.Builder mBuilder     = new NotificationCompat
                .Builder(this, "sleeptrackerchannel")
                .setStyle(new NotificationCompat.BigTextStyle())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("You have an ongoing sleep session. " +
                        "Click here to complete your log entry once you're awake!")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // if 'ongoing' true, shows up in the 'ongoing notifications' and is fixed
                .setOngoing(true)
                // don't automatically remove the notification when user click it.
                .setAutoCancel(false);
        // notification id 2
        if(notificationManager != null) notificationManager.notify(2,
                mBuilder.build());

        // insert into log
        SleepDatabase.getInstance(this).insertLog(sleepLog);

        // close
        exitToParent();
    }
}
