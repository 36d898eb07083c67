/*
 * Robolectric tests of the settings and profile screens, of profile sync and of CSV export and
 * import. setUp gives the device a fixed ANDROID_ID, from which the sync code derives the key that
 * is read back from RemoteProfileStore. Logs are built from HEADER and row() through the
 * SleepEntry CSV constructor, so the same arrays describe both what goes into the database and
 * what export must write. export() and importFile() drive the real buttons, including the Dexter
 * permission activity and the file picker result.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarono.sleeptracker.activities.ProfileActivity;
import com.brarono.sleeptracker.activities.SettingsActivity;
import com.google.android.flexbox.FlexboxLayout;
import com.karumi.dexter.DexterActivity;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.model.SleepEntry;
import app.sleep.util.Constants;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;
import callback.ResultCallback;
import sync.RemoteProfileStore;
import sync.SyncManager;

/** Settings: the profile (gender, birthday, conditions) with its sync, and CSV export and import. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The sync assertions read the profile under a1b2, which is this id with its dot removed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1.b2");
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private DatePicker openBirthdayPicker(SettingsActivity settings) {
        settings.findViewById(R.id.edit_bday_btn).performClick();
        // The birthday button shows a DatePickerDialog whose picker holds the starting date.
        return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
    }

    /**
     * Column order of the export. row() fills values in the same order, and the tests compare
     * whole rows.
     */
    private static final String[] HEADER = {"_id", "date", "bed_time", "wake_time", "sleep_quality",
            "sleep_ease", "last_caffeine", "last_alcohol", "last_meal", "last_screen", "last_caffeine_qty",
            "last_alcohol_qty", "last_meal_size", "last_screen_duration", "last_exercise_time",
            "last_exercise_intensity", "notes"};

    /** A CSV row of a log going to bed at the given "yyyy-MM-dd HH:mm", up eight hours later. */
    private static String[] row(String id, String bed, String quality) {
        // 28800000 ms is 8 hours, so a bed time of 23:00 gives 07:00 the next day; that value goes
        // into both the date and the wake_time columns.
        String up = SleepUtils.formatDateTime(SleepUtils.parseDateTime(bed).getTime() + 28800000);
        // Only the id, the times, the quality and the notes differ between rows; the other values
        // are fixed.
        return new String[]{id, up, bed, up, quality, "3", "2", "-1", "1", "0", "1", "-1", "2", "1", "-1", "-1",
                "note " + id};
    }

    private static SleepEntry log(String id, String bed, String quality) {
        SleepEntry entry = new SleepEntry(HEADER, row(id, bed, quality));
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertLog(entry);
        return entry;
    }

    /** Clicks Export; Dexter asks through its own activity, where the user grants the permission. */
    private File export(SettingsActivity settings) {
        // Checked before the click, because the flow below grants the permission and a later check
        // could no longer tell whether Dexter asked.
        boolean ask = app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED;
        settings.findViewById(R.id.export_db_btn).performClick();
        if (ask) {
            Intent dexter = shadowOf(app).getNextStartedActivity();
            assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Starting DexterActivity after the grant lets it report the permission, so the export
            // can go on.
            Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        }
        // Idling runs the posted export work before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected name uses today's date key, so the export and this line must run on the
        // same day.
        return new File(Environment.getExternalStorageDirectory(),
                "sleep_tracker_export_" + SleepUtils.formatDateKey(System.currentTimeMillis(), null) + ".csv");
    }

    /** Import, Yes, and the picker hands back the file. */
    private void importFile(SettingsActivity settings, File file) {
        settings.findViewById(R.id.import_db_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK with the file's URI runs the import as if the user had picked that
        // file.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void profileEditsAreStoredShownAndSynced() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.edit_gender_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        DatePicker picker = openBirthdayPicker(settings);
        // DatePicker months start at 0, so month 2 is stored and shown as 3.
        picker.updateDate(1990, 2, 7);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FlexboxLayout conditions = settings.findViewById(R.id.condition_container);
        // The conditions are ticked as 3 and then 0, yet the synced list below comes back in
        // CONDITIONS order.
        conditions.getChildAt(3).performClick();
        conditions.getChildAt(0).performClick();

        assertEquals("female", SleepUtils.getGender(app));
        assertEquals("1990/3/7", SleepUtils.getBirthday(app));
        assertEquals(new HashSet<>(Arrays.asList(Constants.CONDITIONS[0], Constants.CONDITIONS[3])),
                SleepUtils.getConditionList(app));
        // A fresh settings screen and the profile screen must both show the stored values.
        for (Activity again : new Activity[]{open(),
                Robolectric.buildActivity(ProfileActivity.class).setup().get()}) {
            assertEquals("female", ((TextView) again.findViewById(R.id.my_gender)).getText().toString());
            assertEquals("1990/3/7", ((TextView) again.findViewById(R.id.my_birthday)).getText().toString());
            FlexboxLayout shown = again.findViewById(R.id.condition_container);
            for (int i = 0; i < Constants.CONDITIONS.length; i++) {
                assertEquals(i == 0 || i == 3, ((CheckBox) shown.getChildAt(i)).isChecked());
            }
        }
        // The remote record holds all three fields under the key a1b2.
        assertEquals(Map.of("gender", "female", "birthday", "1990/3/7", "conditions",
                Arrays.asList(Constants.CONDITIONS[0], Constants.CONDITIONS[3])), RemoteProfileStore.getInstance().get("a1b2"));
    }

    @Test
    public void birthdayPickerOpensOnStoredDateOrToday() {
        // With no birthday stored, the picker opens on today.
        DatePicker picker = openBirthdayPicker(open());
        Calendar today = Calendar.getInstance();
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));

        SleepUtils.setBirthday(app, "1990/3/7");
        picker = openBirthdayPicker(open());
        assertEquals(Arrays.asList(1990, 2, 7), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    @Test
    public void syncReportsOutcomeToCallback() {
        final List<String> outcomes = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object resultObj) {
                outcomes.add("ok " + resultObj);
            }

            @Override
            public void onFailure(Object resultObj) {
                outcomes.add("failed " + resultObj);
            }
        };
        // The first push succeeds and reports its value. With ANDROID_ID cleared, pushAll has no
        // user key and reports failure.
        SyncManager.getInstance().pushGender(app, "male", callback);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        SyncManager.getInstance().pushAll(app, callback);
        assertEquals(Arrays.asList("ok male", "failed no user key"), outcomes);
        // The failed push leaves the earlier gender in place.
        assertEquals("male", RemoteProfileStore.getInstance().get("a1b2", "gender"));
    }

    @Test
    public void exportWritesLogsNewestFirst() throws Exception {
        // The logs are inserted oldest first, so the newest-first order below comes from the
        // export and not from insertion.
        log("older", "2024-01-01 23:00", "2");
        log("newer", "2024-01-02 22:30", "4");
        List<String[]> rows = new CSVReader(new FileReader(export(open()))).readAll();

        // One header row plus two log rows.
        assertEquals(3, rows.size());
        assertArrayEquals(HEADER, rows.get(0));
        assertArrayEquals(row("newer", "2024-01-02 22:30", "4"), rows.get(1));
        assertArrayEquals(row("older", "2024-01-01 23:00", "2"), rows.get(2));
    }

    @Test
    public void importOfExportBringsSameLogsBack() throws Exception {
        // Granted up front so both exports skip the Dexter step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SleepEntry older = log("older", "2024-01-01 23:00", "2");
        SleepEntry newer = log("newer", "2024-01-02 22:30", "4");
        SettingsActivity settings = open();
        File file = export(settings);
        List<String> first = Files.readAllLines(file.toPath());
        // Deleting both logs before the import means the toast's count of 2 comes from the file
        // and not from rows left behind.
        SleepDatabase.getInstance(app).deleteLog(older);
        SleepDatabase.getInstance(app).deleteLog(newer);

        importFile(settings, file);
        assertEquals("Imported 2 entries!", ShadowToast.getTextOfLatestToast());
        // A second export must match the first line for line, so the import must have restored
        // every column.
        assertEquals(first, Files.readAllLines(export(settings).toPath()));
    }

    @Test
    public void wrongFormatStopsAtBadRow() throws Exception {
        File file = new File(app.getCacheDir(), "bad.csv");
        CSVWriter out = new CSVWriter(new FileWriter(file));
        out.writeNext(HEADER);
        out.writeNext(row("good", "2024-01-01 23:00", "2"));
        // A quality of "four" is not a number, so this row cannot be parsed.
        out.writeNext(row("bad", "2024-01-02 23:00", "four"));
        out.writeNext(row("later", "2024-01-03 23:00", "4"));
        out.close();

        importFile(open(), file);
        assertEquals("failed to import file. Perhaps it is in the wrong format.", ShadowToast.getTextOfLatestToast());
        // The import stops at the bad row: the good row before it stays stored, and the later row
        // is never added.
        List<?> logs = SleepDatabase.getInstance(app).getAllLogs();
        assertEquals(1, logs.size());
        assertEquals("good", ((SleepEntry) logs.get(0)).getRowId());
    }
}
