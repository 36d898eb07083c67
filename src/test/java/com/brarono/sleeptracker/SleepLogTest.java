/*
 * Drives the start, end and edit screens of sleep logging under Robolectric and checks what
 * reaches SleepDatabase and the notification shade. Fields are filled the way a user would fill
 * them: the picker fragments a field opens, the sliders, the factor check boxes and the notes box.
 * Each entry is then saved, deleted or discarded from a menu item or the back button. Expected
 * times come from at(), which reads the same local clock and calendar as pickDate, so bed and wake
 * values compare exactly. setUp clears the shared singletons before every test, and tests that end
 * a sleep first open one through startTonight.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brarono.sleeptracker.activities.EditLogActivity;
import com.brarono.sleeptracker.activities.EndSleepLogActivity;
import com.brarono.sleeptracker.activities.HistoryCalendarActivity;
import com.brarono.sleeptracker.activities.StartSleepLogActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.model.SleepEntry;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;
import widget.ConditionPicker;

/** Start, end, create, edit and delete a sleep log through its screens. */
@RunWith(RobolectricTestRunner.class)
public class SleepLogTest {

    /**
     * The application context opens the database, builds the intents and reaches the notification
     * service, so all tests share one context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric keeps static fields between tests, so without this the logs of an earlier
        // test would change the getAllLogs sizes asserted below.
        TestSupport.reset();
    }

    @Test
    public void startSleepStoresOpenLogAndPostsNotification() {
        StartSleepLogActivity start = open(StartSleepLogActivity.class, null);
        // No date is picked here, so the expected bed time at(0, 23, 15) depends on the date field
        // starting at today.
        pickTime(start, R.id.time_sleep_et, 23, 15);
        // Caffeine is checked with its sliders at 2 and 2; the log then stores lastCaffeine 2 and
        // lastCaffeineQty 2.
        setFactor(start, R.id.start_sleep_scroll_content, "Caffeine", 2, 2);
        setFactor(start, R.id.start_sleep_scroll_content, "Screen time", 1, 4);
        shadowOf(start).clickMenuItem(R.id.action_save_log);

        SleepEntry log = db().findOpenLog();
        assertEquals(at(0, 23, 15), log.getBedTime());
        // A wake time of 0 marks the log as still open, and findOpenLog returns it on that basis.
        assertEquals(0, log.getWakeTime());
        assertEquals(2, log.getLastCaffeine());
        assertEquals(2, log.getLastCaffeineQty());
        assertEquals(1, log.getLastScreen());
        assertEquals(4, log.getLastScreenDuration());
        // Notification id 2 must carry the ongoing flag, so the user cannot swipe it away while
        // the sleep is running.
        assertTrue((notifications().getNotification(2).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(start.isFinishing());
    }

    @Test
    public void endSleepFinishesLogAndClearsNotification() {
        String id = startTonight();
        EndSleepLogActivity end = open(EndSleepLogActivity.class, null);
        // The wake date is moved to tomorrow so that 07:00 falls after the 23:15 bed time; the
        // expected value is at(1, 7, 0).
        pickDate(end, R.id.date_woke_et, 1);
        pickTime(end, R.id.time_woke_et, 7, 0);
        seek(end, R.id.sleep_ease_slider, 6);
        seek(end, R.id.sleep_quality_slider, 8);
        ((EditText) end.findViewById(R.id.notes)).setText("Woke once");
        shadowOf(end).clickMenuItem(R.id.action_save_log);

        SleepEntry log = db().findLog(id);
        assertNull(db().findOpenLog());
        assertEquals(at(1, 7, 0), log.getWakeTime());
        assertEquals(6, log.getSleepEase());
        assertEquals(8, log.getSleepQuality());
        assertEquals("Woke once", log.getNotes());
        // Saving the wake time removes the ongoing notification posted by the start screen.
        assertEquals(0, notifications().size());
        assertTrue(end.isFinishing());
    }

    @Test
    public void wakeTimeNotAfterBedTimeIsRejected() {
        String id = startTonight();
        EndSleepLogActivity end = open(EndSleepLogActivity.class, null);
        // The wake date is left unchanged, so 23:15 equals the bed time and is not later than it.
        pickTime(end, R.id.time_woke_et, 23, 15);
        shadowOf(end).clickMenuItem(R.id.action_save_log);
        assertEquals("Invalid wakeup time", dialogTitle());
        // The rejected save writes nothing: the log stays open, its notification stays and the
        // screen stays open.
        assertEquals(0, db().findLog(id).getWakeTime());
        assertNotNull(notifications().getNotification(2));
        assertFalse(end.isFinishing());

        // A new log in the editor starts with bed and wake equal.
        EditLogActivity edit = open(EditLogActivity.class, null);
        shadowOf(edit).clickMenuItem(R.id.action_save_log);
        assertEquals("Invalid wakeup time", dialogTitle());
        // getAllLogs stays empty, so the rejected editor save did not insert a row.
        assertEquals(0, db().getAllLogs().size());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editorCreatesLogByHand() {
        EditLogActivity edit = open(EditLogActivity.class,
                new Intent(app, EditLogActivity.class).putExtra("parent", "history"));
        // The bed date is moved to yesterday and the wake date is left alone, so 22:30 yesterday
        // to 06:45 today is a valid span.
        pickDate(edit, R.id.date_sleep_et, -1);
        pickTime(edit, R.id.time_sleep_et, 22, 30);
        pickTime(edit, R.id.time_woke_et, 6, 45);
        seek(edit, R.id.sleep_ease_slider, 4);
        seek(edit, R.id.sleep_quality_slider, 7);
        setFactor(edit, R.id.before_bed_content, "Exercise", 5, 8);
        ((EditText) edit.findViewById(R.id.notes)).setText("By hand");
        shadowOf(edit).clickMenuItem(R.id.action_save_log);

        assertEquals(1, db().getAllLogs().size());
        // getAllLogs elements are cast, so the list does not give SleepEntry values directly.
        SleepEntry log = (SleepEntry) db().getAllLogs().get(0);
        assertEquals(at(-1, 22, 30), log.getBedTime());
        // The log's date is taken from its bed time, not from its wake time.
        assertEquals(at(-1, 22, 30), log.getDate());
        assertEquals(at(0, 6, 45), log.getWakeTime());
        assertEquals(4, log.getSleepEase());
        assertEquals(7, log.getSleepQuality());
        assertEquals(5, log.getLastExerciseTime());
        assertEquals(8, log.getLastExerciseIntensity());
        assertEquals("By hand", log.getNotes());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editByIdLoadsEveryFieldAndSavesChanges() {
        SleepEntry stored = storedLog();
        // Opening by row id loads the stored log. The parent extra is null here, so only the
        // loaded fields are under test.
        EditLogActivity edit = openEditor(stored.getRowId(), null);
        long bed = stored.getBedTime();
        long wake = stored.getWakeTime();
        // The date label and the time are joined so that one assertion covers both fields of the
        // bed time, with the same formatting the screen uses.
        assertEquals(SleepUtils.formatDateLabel(bed) + SleepUtils.formatTime(bed),
                text(edit, R.id.date_sleep_et) + text(edit, R.id.time_sleep_et));
        assertEquals(SleepUtils.formatDateLabel(wake) + SleepUtils.formatTime(wake),
                text(edit, R.id.date_woke_et) + text(edit, R.id.time_woke_et));
        assertEquals(4, ((SeekBar) edit.findViewById(R.id.sleep_ease_slider)).getProgress());
        // Quality is read from its value label rather than from the slider, which shows that the
        // label follows the loaded value.
        assertEquals("7", text(edit, R.id.sleep_quality_val));
        assertEquals("Stored", text(edit, R.id.notes));
        StringBuilder shown = new StringBuilder();
        // Builds one summary per factor picker, in layout order: its title, its check state and
        // the progress of its two sliders.
        for (ConditionPicker p : views(edit.findViewById(R.id.before_bed_content), ConditionPicker.class)) {
            CheckBox box = views(p, CheckBox.class).get(0);
            List<SeekBar> bars = views(p, SeekBar.class);
            shown.append(box.getText()).append(box.isChecked() ? " on " : " off ")
                    .append(bars.get(0).getProgress()).append('/').append(bars.get(1).getProgress()).append("; ");
        }
        // Exercise shows as off 0/0 because storedLog never sets it.
        assertEquals("Caffeine on 3/1; Alcohol on 2/4; Food on 1/5; Screen time on 6/9; Exercise off 0/0; ",
                shown.toString());

        // Switching a factor off records it as not taken; the same row is replaced.
        setFactor(edit, R.id.before_bed_content, "Caffeine", -1, -1);
        // setFactor with -1 only taps the check box, which turns Caffeine off; quality then
        // changes from 7 to 9.
        seek(edit, R.id.sleep_quality_slider, 9);
        shadowOf(edit).clickMenuItem(R.id.action_save_log);
        // The saved log is read back by the same row id.
        SleepEntry saved = db().findLog(stored.getRowId());
        // The count staying at 1 shows that the edit updated the existing row rather than
        // inserting a second one.
        assertEquals(1, db().getAllLogs().size());
        // An unchecked factor is saved as -1 for both its time and its amount.
        assertEquals(-1, saved.getLastCaffeine());
        assertEquals(-1, saved.getLastCaffeineQty());
        assertEquals(9, saved.getSleepQuality());
    }

    @Test
    public void deleteRemovesLogAndReturnsToCalendar() {
        SleepEntry stored = storedLog();
        // With parent "home", deleting from the editor leads next to the history calendar.
        EditLogActivity edit = openEditor(stored.getRowId(), "home");
        shadowOf(edit).clickMenuItem(R.id.action_delete_log);
        assertNull(db().findLog(stored.getRowId()));
        assertTrue(edit.isFinishing());
        assertEquals(HistoryCalendarActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndUpAskBeforeDiscarding() {
        // An open log is needed so that the end screen has one to work on, and the final assertion
        // checks that discarding left it open.
        startTonight();
        for (Class<? extends AppCompatActivity> screen : List.of(
                StartSleepLogActivity.class, EndSleepLogActivity.class, EditLogActivity.class)) {
            AppCompatActivity a = open(screen, null);
            // Each screen must show the up arrow, because the home item clicked below is that
            // arrow.
            assertTrue(screen.getSimpleName(), (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            a.onBackPressed();
            assertEquals("Discard entry?", dialogTitle());
            // The negative button keeps the entry, so the screen must still be open.
            latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertFalse(screen.getSimpleName(), a.isFinishing());
            shadowOf(a).clickMenuItem(android.R.id.home);
            assertEquals("Discard entry?", dialogTitle());
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work queued by the positive click before isFinishing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.getSimpleName(), a.isFinishing());
        }
        // None of the three discards saved a finished log, and the open log keeps a wake time of
        // 0.
        assertEquals(0, db().getAllLogs().size());
        assertEquals(0, db().findOpenLog().getWakeTime());
    }

    /** Starts a log for tonight 23:15 through the start screen and returns its id. */
    private String startTonight() {
        // Only the bed time is set, so every factor keeps whatever the start screen begins with.
        StartSleepLogActivity start = open(StartSleepLogActivity.class, null);
        pickTime(start, R.id.time_sleep_et, 23, 15);
        shadowOf(start).clickMenuItem(R.id.action_save_log);
        // The row id is read back from the database, because the screen returns nothing.
        return db().findOpenLog().getRowId();
    }

    /** A finished log with every field set except exercise (not recorded). */
    private SleepEntry storedLog() {
        // Bed time 23:30 two days ago and wake 07:15 yesterday give a valid span, and the date
        // equals the bed time as the editor itself stores it.
        SleepEntry e = new SleepEntry();
        e.setDate(at(-2, 23, 30));
        e.setBedTime(at(-2, 23, 30));
        e.setWakeTime(at(-1, 7, 15));
        e.setSleepEase(4);
        e.setSleepQuality(7);
        e.setNotes("Stored");
        e.setLastCaffeine(3); e.setLastCaffeineQty(1);
        e.setLastAlcohol(2); e.setLastAlcoholQty(4);
        e.setLastMeal(1); e.setLastMealSize(5);
        e.setLastScreen(6); e.setLastScreenDuration(9);
        // Callers look the log up afterwards by e.getRowId().
        db().insertLog(e);
        return e;
    }

    /**
     * The parent extra may be null, as in editByIdLoadsEveryFieldAndSavesChanges.
     */
    private EditLogActivity openEditor(String id, String parent) {
        return open(EditLogActivity.class,
                new Intent(app, EditLogActivity.class).putExtra("id", id).putExtra("parent", parent));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // once this returns. A null intent gives the activity a default one.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private SleepDatabase db() {
        // The database is a singleton per run, and setUp clears it before each test.
        return SleepDatabase.getInstance(app);
    }

    private ShadowNotificationManager notifications() {
        // The Robolectric shadow records posted and cancelled notifications, so tests can read
        // them by id and count them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Today plus the given days, at hour:minute:00.000 local time. */
    private static long at(int days, int hour, int minute) {
        // Adding days first lets Calendar roll over month and year; for example at(-1, 22, 30) on
        // the 1st gives 22:30 on the last day of the month before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        // set(year, …, second) leaves the milliseconds at their current value, so this line clears
        // them; without it the expected time would carry the current millisecond.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void seek(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        // alertTitle is the AppCompat alert dialog's title view, which holds the text given as the
        // dialog title.
        return ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Taps the field and returns the picker it opened. */
    private static DialogFragment openPicker(AppCompatActivity a, int viewId) {
        // Idling before the tap runs any pending UI work, such as an earlier picker's removal.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(viewId).performClick();
        // Idling after the tap commits the picker's fragment transaction; before that,
        // findFragmentByTag would return null.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the time pickers and the date pickers are looked up by this one tag.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    }

    private static void pickTime(AppCompatActivity a, int viewId, int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) openPicker(a, viewId);
        // The listener is called directly with seconds set to 0, in place of driving the picker's
        // clock face.
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        // The picker is dismissed so it is removed before the next field is tapped.
        picker.dismiss();
    }

    /** Picks today plus the given days. */
    private static void pickDate(AppCompatActivity a, int viewId, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog picker = (DatePickerDialog) openPicker(a, viewId);
        // Calendar.MONTH is zero based, and it is passed on unchanged.
        picker.getOnDateSetListener().onDateSet(picker, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
    }

    /** Taps the factor's check box; when and amount (if not -1) go to its two sliders. */
    private static void setFactor(Activity a, int containerId, String title, int when, int amount) {
        // Every picker whose title matches is toggled, and the other pickers are left as they are.
        for (ConditionPicker p : views(a.findViewById(containerId), ConditionPicker.class)) {
            // getText returns a CharSequence, so contentEquals is used in place of equals.
            if (title.contentEquals(views(p, CheckBox.class).get(0).getText())) {
                views(p, CheckBox.class).get(0).performClick();
                // With when at -1 only the check state changes; the sliders keep their values.
                if (when >= 0) {
                    views(p, SeekBar.class).get(0).setProgress(when);
                    views(p, SeekBar.class).get(1).setProgress(amount);
                }
            }
        }
    }

    /** The views of the given type in the tree under v, in layout order. */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search is depth first; a view that matches is added without searching its children.
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return found;
    }
}
