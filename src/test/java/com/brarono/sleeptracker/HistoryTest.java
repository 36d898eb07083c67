/*
 * Robolectric tests for the history calendar, its per-day dialog, its add menu and the history
 * list, run against a database seeded before every test. The calendar loads in the background, so
 * `loaded` polls and drains the main looper until the calendar view turns visible. Days are found
 * by walking the view tree for the matching cell. Dialog rows are read as "|"-joined visible text,
 * and buttons are clicked by their wording. Started activities are checked through the application
 * shadow, in the order they were started. One test swaps the default time zones and restores them
 * afterwards.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarono.sleeptracker.activities.CreateMedicineEntryActivity;
import com.brarono.sleeptracker.activities.EditLogActivity;
import com.brarono.sleeptracker.activities.HistoryCalendarActivity;
import com.brarono.sleeptracker.activities.HistoryListActivity;
import com.brarono.sleeptracker.activities.StoreActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import app.model.MedicationDose;
import app.model.SleepEntry;
import app.sleeptracker.db.SleepDatabase;

/** Issue 7: history calendar, its day dialog and add menu, and the history list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The singleton database that every helper and assertion reads and writes.
     */
    private SleepDatabase db;
    /**
     * Seeded records kept so tests can look them up, delete them or compare row ids.
     */
    private SleepEntry log7h, nap;
    private MedicationDose dose;

    /** A 0.5 h nap (with a note) and a 7 h log on the 10th of this month, a dose on the 12th. */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        db = SleepDatabase.getInstance(RuntimeEnvironment.getApplication());
        // 1800000 ms is 30 minutes, so the nap runs 14:00–14:30 on the 10th. It is inserted first
        // but listed second, because dialogs sort by bed time.
        nap = log(at(10, 14), at(10, 14) + 1800000, 2, "Nap");
        // 01:00 to 08:00 is 7 h with no note; with the nap, the 10th totals 7.5 h across two logs.
        log7h = log(at(10, 1), at(10, 8), 4, null);
        Thread.sleep(2); // row ids come from the current millisecond
        dose = new MedicationDose();
        // 22:00 on the 12th, shown as "10:00 PM" in the list; this dose alone gives the 12th its
        // medication mark.
        dose.setDate(at(12, 22));
        dose.setNotes("With tea");
        db.insertMedicineEntry(dose);
    }

    /**
     * Uses the current year and month in the default time zone. Days 10 and 12 exist in every
     * month, so the seeds always fit.
     */
    private static long at(int day, int hour) {
        Calendar now = Calendar.getInstance();
        return new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), day, hour, 0).getTimeInMillis();
    }

    private static CalendarDay day(int day) {
        return CalendarDay.from(new Date(at(day, 0)));
    }

    /**
     * Each call waits 2 ms before inserting, so two back-to-back logs get distinct row ids.
     */
    private SleepEntry log(long bed, long wake, int quality, String notes) throws Exception {
        Thread.sleep(2);
        SleepEntry e = new SleepEntry();
        e.setBedTime(bed);
        e.setWakeTime(wake);
        e.setSleepQuality(quality);
        e.setNotes(notes);
        db.insertLog(e);
        return e;
    }

    /** Waits for the calendar's background load to decorate the days. */
    private static HistoryCalendarActivity loaded(HistoryCalendarActivity a) throws Exception {
        // At most 1000 rounds of 10 ms, about 10 s. Idling the main looper each round lets posted
        // load results run; on timeout it returns anyway and later assertions fail.
        for (int i = 0; i < 1000 && a.findViewById(R.id.calendarView).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private static HistoryCalendarActivity openCalendar() throws Exception {
        return loaded(Robolectric.buildActivity(HistoryCalendarActivity.class).setup().get());
    }

    /**
     * Draining the looper after the click makes the resulting dialog or started activity available
     * to the next line.
     */
    private static void menu(HistoryCalendarActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The calendar keeps its decorators in a private field, read here by reflection.
     */
    private static List<DayViewDecorator> decorators(HistoryCalendarActivity a) {
        return ReflectionHelpers.getField(a.findViewById(R.id.calendarView), "dayViewDecorators");
    }

    /** The shown calendar cell of a day (DayView is package-private), or null. */
    private static View cell(View v, CalendarDay day) {
        // DayView is matched by simple class name. isShown is false if the cell or any ancestor is
        // not visible, so a hidden cell with the same date is skipped.
        if (v.getClass().getSimpleName().equals("DayView")) {
            return v.isShown() && day.equals(ReflectionHelpers.callInstanceMethod(v, "getDate")) ? v : null;
        }
        View found = null;
        // Stops at the first match; non-group views have no children and end the recursion.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = cell(((ViewGroup) v).getChildAt(i), day);
        }
        return found;
    }

    private static void tap(HistoryCalendarActivity a, int day) {
        // If the day has no shown cell, `cell` returns null and this call throws.
        cell(a.findViewById(R.id.calendarView), day(day)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view and its children joined by "|", e.g. "Sleep log|Add". */
    static String text(View v) {
        // Buttons are TextViews too, so their labels are included. A hidden or gone TextView gives
        // "", though only its own visibility is checked.
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            // The bar goes only between non-empty parts. For example, "Sleep log" then a hidden
            // view then "Add" gives "Sleep log|Add".
            s.append(s.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return s.toString();
    }

    /** The rows of the latest options dialog. */
    static List<String> rows() {
        // Each child of alert_content is one row, turned into one string.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(R.id.alert_content);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            rows.add(text(content.getChildAt(i)));
        }
        return rows;
    }

    /** Clicks the button worded so in a row of the latest options dialog. */
    static void click(int row, String word) {
        ArrayList<View> found = new ArrayList<>();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.alert_content)).getChildAt(row)
                .findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text containing the word, ignoring case. The last match is
        // clicked, so a description containing the word loses to a later button. No match throws.
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Class<?> expected) {
        // Reads from the application shadow, so a start from any activity is seen. Each call
        // consumes one intent, and none left gives a NullPointerException.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The calendar as the app starts it, noting which drawable each rendered day summary gave. */
    public static class RecordingCalendar extends HistoryCalendarActivity {
        /**
         * Keyed by summary, so a summary rendered twice keeps only its latest drawable.
         */
        final Map<String, BitmapDrawable> rendered = new ConcurrentHashMap<>();

        @Override
        public BitmapDrawable renderCellDrawable(String summary) {
            // The very object from the superclass is returned and recorded, which lets the test
            // use assertSame.
            BitmapDrawable drawn = super.renderCellDrawable(summary);
            rendered.put(summary, drawn);
            return drawn;
        }
    }

    @Test
    public void calendarDrawsEachDaySummary() throws Exception {
        RecordingCalendar a = (RecordingCalendar) loaded(Robolectric.buildActivity(RecordingCalendar.class).setup().get());
        // One decorator for the 10th and one for the 12th.
        assertEquals(2, decorators(a).size());
        assertEquals(2, a.rendered.size());
        for (DayViewDecorator d : decorators(a)) {
            boolean tenth = d.shouldDecorate(day(10));
            assertTrue(tenth || d.shouldDecorate(day(12)));
            BitmapDrawable drawn = ReflectionHelpers.getField(d, "drawable");
            // "2-7.5-nomed" is two logs, 7.5 h and no dose on the 10th; "0-0-med" is no logs and a
            // dose on the 12th.
            assertSame(a.rendered.get(tenth ? "2-7.5-nomed" : "0-0-med"), drawn);
        }
    }

    /** A day whose midnight the clocks skip (8 September 2024 began at 01:00 in Santiago) keeps its cell. */
    @Test
    public void dayWithoutMidnightKeepsItsCell() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // Both the JDK and Joda default zones are switched, so code using either sees the same
        // zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"));
            DateTimeZone.setDefault(DateTimeZone.forID("America/Santiago"));
            // Built after the switch, so 22:00 is Santiago time on that day.
            long bed = new GregorianCalendar(2024, Calendar.SEPTEMBER, 8, 22, 0).getTimeInMillis();
            log(bed, bed + 8 * 3600000, 5, null);
            boolean decorated = false;
            for (DayViewDecorator d : decorators(openCalendar())) {
                decorated |= d.shouldDecorate(CalendarDay.from(2024, Calendar.SEPTEMBER, 8));
            }
            assertTrue(decorated);
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    @Test
    public void daySummaryAndCell() throws Exception {
        HistoryCalendarActivity a = openCalendar();
        // Whole hours print without a decimal ("7", not "7.0"), and an empty day still reports its
        // medication flag.
        assertEquals(Arrays.asList("2-7.5-nomed", "1-7-med", "0-0-med"), Arrays.asList(
                a.buildDaySummary(new ArrayList<>(Arrays.asList(log7h, nap)), false),
                a.buildDaySummary(new ArrayList<>(Arrays.asList(log7h)), true),
                a.buildDaySummary(new ArrayList<>(), true)));
        // These are the private views that renderCellDrawable fills before drawing, read after
        // each render.
        View hours = ReflectionHelpers.getField(a, "qualityTextView");
        View pill = ReflectionHelpers.getField(a, "medicineIcon");
        a.renderCellDrawable("2-7.5-nomed");
        assertEquals("7.5h", text(hours));
        assertEquals(View.INVISIBLE, pill.getVisibility());
        a.renderCellDrawable("0-0-med");
        // `text` also returns "" for a hidden view, so this holds whether the label is blank or
        // hidden.
        assertEquals("", text(hours));
        assertEquals(View.VISIBLE, pill.getVisibility());
    }

    @Test
    public void tappingDayListsLogsByBedTime() throws Exception {
        HistoryCalendarActivity a = openCalendar();
        tap(a, 10);
        // The 01:00 log comes before the 14:00 nap. For a free user the medicine row shows
        // "Unlock".
        assertEquals(Arrays.asList("1:00 AM - 8:00 AM, sleep quality 4|Edit|Delete",
                "2:00 PM - 2:30 PM, sleep quality 2|Edit|Delete", "Sleep log|Add", "Log medicine|Unlock"), rows());
        click(1, "Edit");
        // Row 1 is the nap, so its row id goes out as the "id" extra.
        assertEquals(nap.getRowId(), next(EditLogActivity.class).getStringExtra("id"));

        tap(a, 10);
        click(2, "Add");
        Intent create = next(EditLogActivity.class);
        // The Add row opens a new log with parent "history" and a date inside the tapped day.
        assertEquals("history", create.getStringExtra("parent"));
        assertEquals(day(10), CalendarDay.from(new Date(create.getLongExtra("date", 0))));
    }

    @Test
    public void deleteInDayDialogRemovesEntry() throws Exception {
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<HistoryCalendarActivity> c = Robolectric.buildActivity(HistoryCalendarActivity.class).setup();
        HistoryCalendarActivity a = loaded(c.get());
        tap(a, 10);
        // Row 0 of the 10th is the 01:00 log.
        click(0, "Delete");
        assertNull(db.findLog(log7h.getRowId()));
        assertEquals(1, db.getAllLogs().size());
        // Consumes the restart intent after the delete, so the next checked start is not confused
        // with it.
        next(HistoryCalendarActivity.class);
        // On the 12th, row 0 is the dose.
        tap(a, 12);
        click(0, "Delete");
        assertTrue(db.getAllMedicineEntries().isEmpty());
        // the restart brings this screen to the front again: the emptied day loses its cell
        loaded(c.pause().resume().get());
        // Checks the same activity instance after the resume reload.
        for (DayViewDecorator d : decorators(a)) {
            assertFalse(d.shouldDecorate(day(12)));
        }
    }

    @Test
    public void addMenuMedicineRowFreeVsPremium() throws Exception {
        HistoryCalendarActivity a = openCalendar();
        menu(a, R.id.action_add_log);
        Dialog d = ShadowDialog.getLatestDialog();
        // A free user sees the lock on the medicine row.
        assertEquals(View.VISIBLE, d.findViewById(R.id.lock_iv).getVisibility());
        d.findViewById(R.id.create_log).performClick();
        assertEquals("history", next(EditLogActivity.class).getStringExtra("parent"));
        menu(a, R.id.action_add_log);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_medicine).performClick();
        // Without premium, the medicine row leads to the store tagged with this source.
        assertEquals("create_log_medicine", next(StoreActivity.class).getStringExtra("source"));

        // Takes effect on the next menu opening, without restarting the activity.
        TestSupport.setPaid("slp_lifetime_premium");
        menu(a, R.id.action_add_log);
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, d.findViewById(R.id.lock_iv).getVisibility());
        d.findViewById(R.id.alert_medicine).performClick();
        // With premium, the medicine row opens an options dialog whose last row offers a new
        // entry.
        assertEquals("New entry|Add", rows().get(rows().size() - 1));
    }

    private static ListView list(Intent intent) {
        // visible() attaches the window so the ListView lays out child rows. The looper is idled
        // before rows are read.
        HistoryListActivity list = Robolectric.buildActivity(HistoryListActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.main_list_view);
    }

    private static int icon(View row) {
        // Gives the resource id the row icon's drawable was created from, as recorded by the
        // shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listMenuShowsEntriesNewestFirst() throws Exception {
        menu(openCalendar(), R.id.action_list);
        ListView lv = list(next(HistoryListActivity.class));
        // Newest first: the dose on the 12th, then the 14:00 nap, then the 01:00 log.
        assertEquals(3, lv.getChildCount());
        assertTrue(text(lv.getChildAt(0)).endsWith("|10:00 PM|With tea"));
        assertEquals(R.drawable.ic_pill, icon(lv.getChildAt(0)));
        // A row's note comes before its quality. The 7 h log has a null note, so its row ends with
        // its time range and "Q:4".
        assertTrue(text(lv.getChildAt(1)).endsWith("|2:00 PM - 2:30 PM|Nap|Q:2"));
        assertTrue(text(lv.getChildAt(2)).endsWith("|1:00 AM - 8:00 AM|Q:4"));
        assertEquals(R.drawable.ic_description_black_24dp, icon(lv.getChildAt(2)));
        assertEquals(View.GONE, ((View) lv.getParent()).findViewById(R.id.placeholder_label).getVisibility());
    }

    @Test
    public void emptyListShowsPlaceholder() {
        // Removes all three seeded rows, leaving the list empty.
        db.deleteLog(log7h);
        db.deleteLog(nap);
        db.deleteMedicineEntry(dose);
        ListView lv = list(null);
        assertEquals(View.VISIBLE, ((View) lv.getParent()).findViewById(R.id.placeholder_label).getVisibility());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void rowTapOpensEditorLongPressRemoves() {
        ListView lv = list(null);
        // Row 0 is the dose, so it opens the medicine editor with its id.
        lv.getChildAt(0).performClick();
        assertEquals(dose.getRowId(), next(CreateMedicineEntryActivity.class).getStringExtra("id"));
        lv.getChildAt(2).performClick();
        assertEquals(log7h.getRowId(), next(EditLogActivity.class).getStringExtra("id"));

        // Row 1 is the nap; item 0 of the long-press dialog deletes it, and the adapter shrinks
        // without reopening the screen.
        lv.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertNull(db.findLog(nap.getRowId()));
        assertEquals(2, lv.getAdapter().getCount());
    }
}
