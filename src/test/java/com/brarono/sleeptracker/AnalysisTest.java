package com.brarono.sleeptracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarono.sleeptracker.activities.AnalysisActivity;
import com.brarono.sleeptracker.activities.StoreActivity;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import app.model.Medication;
import app.model.MedicationDose;
import app.model.SleepEntry;
import app.sleeptracker.db.SleepDatabase;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    private static final int[] VALS = {R.id.mon_val_label, R.id.tue_val_label, R.id.wed_val_label,
            R.id.thu_val_label, R.id.fri_val_label, R.id.sat_val_label, R.id.sun_val_label};

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static SleepEntry entry(Calendar bed, double hours, int quality, int ease) throws Exception {
        Thread.sleep(2); // row ids come from the current millisecond
        SleepEntry e = new SleepEntry();
        long t = bed.getTimeInMillis();
        e.setDate(t);
        e.setBedTime(t);
        e.setWakeTime(t + (long) (hours * 3600000));
        e.setSleepQuality(quality);
        e.setSleepEase(ease);
        return e;
    }

    /** Saves a night that went to bed at 23:00 the given number of days ago; returns its bed time. */
    private static Calendar log(int daysAgo, double hours, int quality, int ease) throws Exception {
        Calendar bed = Calendar.getInstance();
        bed.add(Calendar.DAY_OF_YEAR, -daysAgo);
        bed.set(Calendar.HOUR_OF_DAY, 23);
        bed.set(Calendar.MINUTE, 0);
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertLog(entry(bed, hours, quality, ease));
        return bed;
    }

    private static AnalysisActivity open() {
        return Robolectric.buildActivity(AnalysisActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The seven values of one weekday panel, box i being Calendar day i+1 (Sunday first). */
    private static List<String> boxes(Activity a, int panel) {
        List<String> vals = new ArrayList<>();
        for (int id : VALS) {
            vals.add(((TextView) a.findViewById(panel).findViewById(id)).getText().toString());
        }
        return vals;
    }

    /** A premium user sees figures from the logs of the range; grouping and timescale recompute them. */
    @Test
    public void premiumUserSeesOwnFiguresAndRecomputes() throws Exception {
        TestSupport.setPaid("slp_lifetime_premium");
        Calendar night1 = log(1, 7, 6, 5);
        Calendar night2 = log(2, 8, 8, 6);
        log(3, 7.5, 7, 7);
        log(40, 6, 5, 4);
        // a dose of a type whose name was cleared is left out, as in the medication chart
        Medication unnamed = new Medication();
        unnamed.setName("");
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertMedicineType(unnamed);
        MedicationDose dose = new MedicationDose();
        dose.setMedicationId(unnamed.getRowId());
        dose.setDate(night1.getTimeInMillis());
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertMedicineEntry(dose);
        AnalysisActivity a = open();

        assertEquals(View.GONE, a.findViewById(R.id.premium_overlay).getVisibility());
        assertEquals("30 days", text(a, R.id.num_days));
        assertEquals(Arrays.asList("3", "7", "07:30", "6", "23:00", "0%", "100%"), Arrays.asList(
                text(a, R.id.total_entries_val_tv), text(a, R.id.avg_quality), text(a, R.id.avg_duration),
                text(a, R.id.avg_ease), text(a, R.id.avg_bedtime), text(a, R.id.morning_val_label),
                text(a, R.id.night_val_label)));
        // each night's weekday box (Sunday first) holds its value
        assertEquals("6", boxes(a, R.id.day_of_week_quality).get(night1.get(Calendar.DAY_OF_WEEK) - 1));
        assertEquals("8", boxes(a, R.id.day_of_week_duration).get(night2.get(Calendar.DAY_OF_WEEK) - 1));
        // against the night 40 days ago: quality 7 vs 5, duration 7.5 h vs 6 h, bedtime the same
        assertEquals(Arrays.asList("+2", "(+40%)", "+2", "+90m", "(+25%)", "0m"), Arrays.asList(
                text(a, R.id.delta_blood_val_tv), text(a, R.id.delta_blood_change_tv), text(a, R.id.delta_pain_tv),
                text(a, R.id.delta_avg_urg_val_tv), text(a, R.id.delta_urg_change_tv), text(a, R.id.delta_nobm_tv)));

        LineChart history = a.findViewById(R.id.history_line_chart);
        assertEquals(3, history.getData().getDataSetCount());
        assertTrue(history.getData().getDataSets().get(0).getEntryCount() < 3); // three nights span at most two weeks

        a.findViewById(R.id.graph_grouping_sc).findViewById(R.id.group_day).performClick();
        LineDataSet quality = history.getData().getDataSets().get(0);
        assertEquals(3, quality.getEntryCount());
        assertEquals(8f, quality.getEntryForIndex(1).getY(), 0f); // one point per night, in date order

        a.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("7 days", text(a, R.id.num_days));
        assertEquals("+7", text(a, R.id.delta_blood_val_tv)); // the week before holds no night
        assertEquals("(N/A%)", text(a, R.id.delta_blood_change_tv));
    }

    /** Print draws the content without the button, hands it to the print manager once and saves a PNG. */
    @Test
    public void premiumPrintHandsContentToPrintingAndSavesPng() throws Exception {
        TestSupport.setPaid("slp_lifetime_premium");
        log(1, 7, 6, 5);
        AnalysisActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_print);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's device has no print service: PrintManager takes the job and says so.
        assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size());
        File[] pngs = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pngs.length);
        assertTrue(pngs[0].getName().endsWith(".png") && pngs[0].length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
    }

    /** A free user gets the overlay, fixed boxes and sample charts; print and the overlay lead to the store. */
    @Test
    public void freeUserSeesPlaceholdersAndIsOfferedTheStore() throws Exception {
        log(1, 7, 6, 5);
        AnalysisActivity a = open();

        assertEquals(View.VISIBLE, a.findViewById(R.id.premium_overlay).getVisibility());
        assertEquals(Arrays.asList("7", "7", "7", "7", "7", "7", "7"), boxes(a, R.id.day_of_week_quality));
        assertEquals("25%", text(a, R.id.night_val_label));
        LineChart history = a.findViewById(R.id.history_line_chart);
        assertEquals("e.g. Sleep Quality", history.getData().getDataSets().get(0).getLabel());
        assertNull(((CombinedChart) a.findViewById(R.id.quality_chart)).getData());

        shadowOf(a).clickMenuItem(R.id.action_print);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("analysis_print", store.getStringExtra("source"));
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());

        a.findViewById(R.id.go_to_store_btn).performClick();
        assertEquals("analysis_overlay", shadowOf(a).getNextStartedActivity().getStringExtra("source"));
    }

    /** With no logs in the range every figure reads the not-applicable text and the charts stay empty. */
    @Test
    public void emptyRangeReadsNotApplicable() {
        TestSupport.setPaid("slp_lifetime_premium");
        AnalysisActivity a = open();

        assertEquals("0", text(a, R.id.total_entries_val_tv));
        for (int id : new int[]{R.id.avg_quality, R.id.avg_duration, R.id.avg_ease, R.id.avg_bedtime,
                R.id.delta_blood_val_tv, R.id.delta_avg_urg_val_tv}) {
            assertEquals("N/A", text(a, id));
        }
        assertEquals("(N/A%)", text(a, R.id.delta_blood_change_tv));
        assertEquals(Arrays.asList("N/A", "N/A", "N/A", "N/A", "N/A", "N/A", "N/A"), boxes(a, R.id.day_of_week_duration));
        assertNull(((LineChart) a.findViewById(R.id.history_line_chart)).getData());
    }

    /** Time-of-day bins split at 5, 12, 17 and 21 h; weekday averages go to the box of that weekday. */
    @Test
    public void averagesBinByHourAndWeekday() throws Exception {
        ArrayList<SleepEntry> logs = new ArrayList<>();
        int[][] times = {{4, 59}, {5, 0}, {17, 0}, {21, 0}};
        for (int i = 0; i < times.length; i++) {
            // Sunday 2 June 2024
            logs.add(entry(new GregorianCalendar(2024, Calendar.JUNE, 2, times[i][0], times[i][1]), 8, i + 1, 5));
        }
        HashMap data = open().computeAverages(logs);

        assertEquals(Arrays.asList("25", "0", "25", "50"), Arrays.asList(
                data.get("morning"), data.get("afternoon"), data.get("evening"), data.get("night")));
        assertEquals("2.5", data.get("mon")); // box 0 is Sunday
        assertEquals("N/A", data.get("tue"));
        // a bedtime before noon counts as after midnight: 28:59, 29:00, 17:00 and 21:00 average to 23:59
        assertEquals("23:59", data.get("avgBedtime"));
    }

    /** Deltas are signed against the window before: a worse period reads negative and red. */
    @Test
    public void deltasAreSignedAgainstTheEarlierWindow() throws Exception {
        AnalysisActivity a = open();
        ArrayList<SleepEntry> now = new ArrayList<>(Arrays.asList(entry(new GregorianCalendar(2024, 5, 10, 22, 0), 7, 4, 5)));
        ArrayList<SleepEntry> before = new ArrayList<>(Arrays.asList(entry(new GregorianCalendar(2024, 4, 10, 23, 30), 8, 5, 5)));

        HashMap worse = a.computeDeltas(now, before);
        assertEquals(Arrays.asList("-1", "-20", "-60m", "-90m", "0"), Arrays.asList(worse.get("avgQualityDelta"),
                worse.get("avgQualityDiff"), worse.get("avgDurationDelta"), worse.get("avgBedtimeDelta"), worse.get("avgEaseDelta")));
        assertEquals(a.getResources().getColor(R.color.chart_red), a.deltaColor("-20", true));

        // either side of midnight: 00:30 against 23:30 is an hour later
        ArrayList<SleepEntry> afterMidnight = new ArrayList<>(Arrays.asList(entry(new GregorianCalendar(2024, 5, 11, 0, 30), 7, 4, 5)));
        assertEquals("+60m", a.computeDeltas(afterMidnight, before).get("avgBedtimeDelta"));
    }

    /** The bed-time line counts an hour before noon as after midnight: 00:xx and 23:xx plot 23.5. */
    @Test
    public void bedTimeLineAveragesAcrossMidnight() throws Exception {
        TestSupport.setPaid("slp_lifetime_premium");
        Calendar bed = Calendar.getInstance();
        bed.add(Calendar.DAY_OF_YEAR, -1);
        bed.set(Calendar.HOUR_OF_DAY, 0);
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertLog(entry(bed, 7, 6, 5));
        bed.set(Calendar.HOUR_OF_DAY, 23);
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertLog(entry(bed, 7, 6, 5));
        AnalysisActivity a = open();
        a.findViewById(R.id.graph_grouping_sc).findViewById(R.id.group_day).performClick();

        LineDataSet bedTime = ((LineChart) a.findViewById(R.id.history_line_chart)).getData().getDataSets().get(2);
        assertEquals(23.5f, bedTime.getEntryForIndex(0).getY(), 0f);
    }

    /** Lifestyle bars stand under their night's quality point, each stack in the label order. */
    @Test
    public void lifestyleBarsFollowTheTimelineAndLabelOrder() throws Exception {
        TestSupport.setPaid("slp_lifetime_premium");
        Calendar bed = Calendar.getInstance();
        bed.add(Calendar.DAY_OF_YEAR, -3);
        bed.set(Calendar.HOUR_OF_DAY, 23);
        SleepEntry early = entry(bed, 7, 6, 5);
        early.setLastAlcoholQty(2);
        bed.add(Calendar.DAY_OF_YEAR, 2);
        SleepEntry late = entry(bed, 7, 8, 5);
        late.setLastCaffeineQty(1);
        late.setLastScreenDuration(3);
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertLog(early);
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertLog(late);
        AnalysisActivity a = open();
        a.findViewById(R.id.graph_grouping_sc).findViewById(R.id.group_day).performClick();

        CombinedData data = ((CombinedChart) a.findViewById(R.id.quality_chart)).getData();
        IBarDataSet bars = data.getBarData().getDataSets().get(0);
        LineDataSet quality = data.getLineData().getDataSets().get(0);
        assertEquals(2, bars.getEntryCount());
        assertEquals(quality.getEntryForIndex(0).getX(), bars.getEntryForIndex(0).getX(), 0f);
        assertEquals(quality.getEntryForIndex(1).getX(), bars.getEntryForIndex(1).getX(), 0f);
        // caffeine, alcohol, exercise, food, screen
        assertArrayEquals(new float[]{0, 2, 0, 0, 0}, bars.getEntryForIndex(0).getYVals(), 0f);
        assertArrayEquals(new float[]{1, 0, 0, 0, 3}, bars.getEntryForIndex(1).getYVals(), 0f);
    }
}
