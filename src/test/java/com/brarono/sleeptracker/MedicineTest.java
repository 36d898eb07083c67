/*
 * Robolectric tests of medication types and doses, run against the SleepDatabase both directly and
 * through the list, editor and calendar screens. Rows are either inserted straight into the
 * database by melatonin() and dose(), or created through a screen. In the second case next() takes
 * the Intent the previous screen started, so each screen runs with the extras the app really
 * sends. The calendar's entry-options dialog is read with rows() and pressed with click(), and the
 * expected strings join each row's texts with "|". Logging a dose needs a paid user; a free user
 * is sent to the store instead.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.brarono.sleeptracker.HistoryTest.click;
import static com.brarono.sleeptracker.HistoryTest.next;
import static com.brarono.sleeptracker.HistoryTest.rows;
import static com.brarono.sleeptracker.HistoryTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brarono.sleeptracker.activities.CreateMedicineEntryActivity;
import com.brarono.sleeptracker.activities.CreateMedicineTypeActivity;
import com.brarono.sleeptracker.activities.HistoryCalendarActivity;
import com.brarono.sleeptracker.activities.MedicationListActivity;
import com.brarono.sleeptracker.activities.StoreActivity;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import app.model.Medication;
import app.model.MedicationDose;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;

/** Issue 8: medication types, and logging, copying, editing and deleting medicine doses. */
@RunWith(RobolectricTestRunner.class)
public class MedicineTest {

    /**
     * Used to seed rows and to check what the screens saved.
     */
    private SleepDatabase db;

    @Before
    public void setUp() {
        TestSupport.reset();
        db = SleepDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void type(CreateMedicineEntryActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Inserts a type named Melatonin and returns it. Callers read its row id afterwards, which
     * assumes insertMedicineType fills that id in.
     */
    private Medication melatonin() {
        Medication m = new Medication();
        m.setName("Melatonin");
        db.insertMedicineType(m);
        return m;
    }

    /**
     * Inserts a dose of "3" with the notes "With tea" at the given time; the copy and edit tests
     * rely on exactly these values.
     */
    private MedicationDose dose(Medication m, long date) throws Exception {
        MedicationDose d = new MedicationDose();
        d.setMedicationId(m.getRowId());
        d.setDate(date);
        d.setDosage("3");
        d.setNotes("With tea");
        db.insertMedicineEntry(d);
        Thread.sleep(2); // row ids come from the current millisecond
        return d;
    }

    private static void addType(MedicationListActivity list, String name, String description) {
        // The list's add item opens the type editor, and next() hands over the Intent it started
        // so the editor sees the same extras.
        shadowOf(list).clickMenuItem(R.id.action_add_log);
        CreateMedicineTypeActivity create = Robolectric.buildActivity(CreateMedicineTypeActivity.class,
                next(CreateMedicineTypeActivity.class)).setup().get();
        ((EditText) create.findViewById(R.id.medication_name_et)).setText(name);
        ((EditText) create.findViewById(R.id.medication_description_et)).setText(description);
        shadowOf(create).clickMenuItem(R.id.action_save_log);
        // isFinishing shows the save was accepted and the editor closed.
        assertTrue(create.isFinishing());
    }

    private static ListView resumed(ActivityController<MedicationListActivity> list) {
        // Pause and resume make the list reload from the database. The idle lets the ListView lay
        // out its rows so getChildAt returns them.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return list.get().findViewById(R.id.medication_list);
    }

    @Test
    public void addedTypesListByNameIgnoringCase() {
        ActivityController<MedicationListActivity> list =
                Robolectric.buildActivity(MedicationListActivity.class).setup().visible();
        // With no types stored, the placeholder label is visible.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.placeholder_label).getVisibility());
        addType(list.get(), "Melatonin", "Helps sleep");
        addType(list.get(), "aspirin", "");
        ListView lv = resumed(list);
        assertEquals(View.GONE, list.get().findViewById(R.id.placeholder_label).getVisibility());
        assertEquals(2, lv.getChildCount());
        // Sorting ignores case: plain String order would put Melatonin first, since 'M' is 77 and
        // 'a' is 97, yet aspirin comes first. A blank description leaves only the name in the row
        // text.
        assertEquals("aspirin", text(lv.getChildAt(0)));
        assertEquals("Melatonin|Helps sleep", text(lv.getChildAt(1)));
    }

    @Test
    public void tappedTypeIsRenamed() {
        Medication m = melatonin();
        ActivityController<MedicationListActivity> list =
                Robolectric.buildActivity(MedicationListActivity.class).setup().visible();
        // The idle lets the list lay out before its first row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) list.get().findViewById(R.id.medication_list)).getChildAt(0).performClick();
        Intent edit = next(CreateMedicineTypeActivity.class);
        // The id extra carries the type's row id, which puts the editor in edit mode with the
        // current name filled in.
        assertEquals(m.getRowId(), edit.getStringExtra("id"));
        CreateMedicineTypeActivity create = Robolectric.buildActivity(CreateMedicineTypeActivity.class, edit).setup().get();
        EditText name = create.findViewById(R.id.medication_name_et);
        assertEquals("Melatonin", name.getText().toString());
        name.setText("Melatonin forte");
        shadowOf(create).clickMenuItem(R.id.action_save_log);
        assertEquals("Melatonin forte", text(resumed(list).getChildAt(0)));
        // There is still one type, because the save renamed the row instead of adding another.
        assertEquals(1, db.getAllMedicineTypes().size());
    }

    @Test
    public void premiumUserLogsDose() {
        // Marking the user as paid turns the medicine option's button from Unlock into Add.
        TestSupport.setPaid("slp_lifetime_premium");
        Medication m = melatonin();
        HistoryCalendarActivity calendar = Robolectric.buildActivity(HistoryCalendarActivity.class).setup().get();
        SleepUtils.showEntryOptionsDialog(calendar, System.currentTimeMillis());
        assertEquals(Arrays.asList("Sleep log|Add", "Log medicine|Add"), rows());
        click(1, "Add");
        CreateMedicineEntryActivity a = Robolectric.buildActivity(CreateMedicineEntryActivity.class,
                next(CreateMedicineEntryActivity.class)).setup().get();
        // With a single type stored, the spinner preselects it.
        assertEquals("Melatonin", ((Spinner) a.findViewById(R.id.medication_spinner)).getSelectedItem());
        a.findViewById(R.id.time_et).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time field opens the picker as a fragment under the tag Datepickerdialog. Calling
        // its listener directly sets 22:00 without driving the picker's UI.
        TimePickerDialog picker = (TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.getOnTimeSetListener().onTimeSet(picker, 22, 0, 0);
        type(a, R.id.dosage_et, "3");
        type(a, R.id.notes, "With tea");
        shadowOf(a).clickMenuItem(R.id.action_save_log);
        assertTrue(a.isFinishing());

        MedicationDose saved = (MedicationDose) db.getAllMedicineEntries().get(0);
        assertEquals(Arrays.asList(m.getRowId(), "3", "With tea"),
                Arrays.asList(saved.getMedicationId(), saved.getDosage(), saved.getNotes()));
        // The saved time keeps today's date and takes the picked hour and minute, 22 and 0 here.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(saved.getDate());
        assertEquals(Arrays.asList(Calendar.getInstance().get(Calendar.DATE), 22, 0),
                Arrays.asList(at.get(Calendar.DATE), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        SleepUtils.showEntryOptionsDialog(calendar, saved.getDate());
        // Reopened at that time, the options row shows 10:00 PM, the type name and the dosage
        // followed by mg.
        assertEquals("10:00 PM, Melatonin 3mg|Edit|Delete", rows().get(0));
    }

    @Test
    public void copyStartsNewDoseWithSameValues() throws Exception {
        TestSupport.setPaid("slp_lifetime_premium");
        Medication m = melatonin();
        // The original dose is one day earlier, 86400000 ms back.
        MedicationDose original = dose(m, System.currentTimeMillis() - 86400000L);
        HistoryCalendarActivity calendar = Robolectric.buildActivity(HistoryCalendarActivity.class).setup().get();
        // The calendar's add item opens a chooser. Its medicine entry then offers to copy the last
        // dose or to start a new one.
        shadowOf(calendar).clickMenuItem(R.id.action_add_log);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_medicine).performClick();
        assertEquals(Arrays.asList("Copy Melatonin, 3mg|Copy", "New entry|Add"), rows());
        click(0, "Copy");
        CreateMedicineEntryActivity a = Robolectric.buildActivity(CreateMedicineEntryActivity.class,
                next(CreateMedicineEntryActivity.class)).setup().get();
        // Copy fills the editor with the earlier dose's values.
        assertEquals("3", text(a.findViewById(R.id.dosage_et)));
        shadowOf(a).clickMenuItem(R.id.action_save_log);

        // Two rows now exist: saving the copy inserted a new entry and left the original in place.
        // The test expects the copy as the first entry returned.
        assertEquals(2, db.getAllMedicineEntries().size());
        MedicationDose copy = (MedicationDose) db.getAllMedicineEntries().get(0);
        assertNotEquals(original.getRowId(), copy.getRowId());
        assertEquals(Arrays.asList(m.getRowId(), "3", "With tea"),
                Arrays.asList(copy.getMedicationId(), copy.getDosage(), copy.getNotes()));
    }

    @Test
    public void editDoseByIdThenDelete() throws Exception {
        TestSupport.setPaid("slp_lifetime_premium");
        MedicationDose d = dose(melatonin(), System.currentTimeMillis());
        HistoryCalendarActivity calendar = Robolectric.buildActivity(HistoryCalendarActivity.class).setup().get();
        // Opened at the dose's own time, the options list the dose first, with Edit and Delete.
        SleepUtils.showEntryOptionsDialog(calendar, d.getDate());
        click(0, "Edit");
        // The Intent is kept so the same edit request can reopen the editor later for deleting.
        Intent byId = next(CreateMedicineEntryActivity.class);
        CreateMedicineEntryActivity a = Robolectric.buildActivity(CreateMedicineEntryActivity.class, byId).setup().get();
        // An id in the Intent puts the editor in edit mode, and its title says so.
        assertEquals("Edit medicine", a.getTitle().toString());
        type(a, R.id.dosage_et, "5");
        shadowOf(a).clickMenuItem(R.id.action_save_log);
        assertEquals("5", db.findMedicineEntry(d.getRowId()).getDosage());
        // There is still one entry, because editing updated the row found by id.
        assertEquals(1, db.getAllMedicineEntries().size());

        a = Robolectric.buildActivity(CreateMedicineEntryActivity.class, byId).setup().get();
        // Delete removes the row and closes the editor.
        shadowOf(a).clickMenuItem(R.id.action_delete_log);
        assertTrue(a.isFinishing());
        assertTrue(db.getAllMedicineEntries().isEmpty());
    }

    @Test
    public void noTypesYetRefusesToSave() {
        // Opened with no types stored and no extras.
        CreateMedicineEntryActivity a = Robolectric.buildActivity(CreateMedicineEntryActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.medication_spinner).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_medication_tv).getVisibility());
        // Saving with no type to choose shows a dialog, leaves the editor open and stores nothing.
        shadowOf(a).clickMenuItem(R.id.action_save_log);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        assertTrue(db.getAllMedicineEntries().isEmpty());
    }

    @Test
    public void freeUserLogMedicineLeadsToStore() {
        HistoryCalendarActivity calendar = Robolectric.buildActivity(HistoryCalendarActivity.class).setup().get();
        SleepUtils.showEntryOptionsDialog(calendar, System.currentTimeMillis());
        // A free user sees Unlock on the medicine row instead of Add.
        assertEquals(Arrays.asList("Sleep log|Add", "Log medicine|Unlock"), rows());
        click(1, "Unlock");
        // The store gets the same source value that the home screen's medicine button sends.
        assertEquals("create_log_medicine", next(StoreActivity.class).getStringExtra("source"));
    }
}
