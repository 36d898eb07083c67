/*
 * Shows the analysis screen for sleep and medication logs. It loads every entry from
 * SleepDatabase, keeps those inside the chosen time range, and fills summary boxes, time-of-day
 * and day-of-week tables, change-versus-previous-period values and three charts. refreshData is
 * the hub: onResume, the timescale dialog and both grouping controls call it. It passes the
 * filtered lists and the timelines from SleepUtils.buildTimeline to the update methods. The entry
 * lists, timelines, groupings and range are fields shared by refreshData, the update methods and
 * the axis formatters, which read them whenever a chart draws. Users whom BillingManager reports
 * as not premium see placeholder values and a store overlay, and the print menu item captures the
 * content view to print and save it.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.library.SegmentedController;
import com.brarono.sleeptracker.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import billing.BillingManager;
import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import app.model.Medication;
import app.model.MedicationDose;
import app.model.SleepEntry;
import print.PrintHelper;
import app.sleep.util.Constants;
import app.sleep.util.SleepUtils;
import widget.MedicationBarView;

/**
 * Lifecycle order matters here. onCreate finds views and sets a 30-day range without loading any
 * data. onResume then does the first load and repeats it on every return to the screen.
 */
public class AnalysisActivity extends AppCompatActivity {

    // view items
    private RelativeLayout premiumOverlay;
    private LineChart historyLineChart;
    private CombinedChart qualityChart;
    private BarChart medicationBarChart;
    private LinearLayout medicationListContainer;
    private TextView numDaysText;
    private View dayOfWeekDurationView;
    private View dayOfWeekQualityView;
    private View dayOfWeekEaseView;
    private View profileDataLayout;
    private TextView profileAgeView;
    private TextView profileGenderView;
    private TextView profileConditionView;
    private View contentView;
    private ExtendedFloatingActionButton timescaleFab;

    // data for chart xaxis
    private ArrayList sleepDates;
    /**
     * sleepDates above and this list are raw lists holding Date objects, one per x index. Both are
     * rebuilt on every refreshData. The axis formatters cast each item to Date, and the SleepUtils
     * chart builders receive the same list to place their values.
     */
    private ArrayList medicationDates;

    // grouping of graphs
    private String sleepGrouping = "week";
    /**
     * The controllers set each grouping to "day", "week" or "month". The axis formatters treat any
     * value other than day or week as month.
     */
    private String medicationGrouping = "week";

    // history chart mode
    private final String modeType = "type";
    private final String modeVolume = "volume";
    /**
     * Both mode constants are final fields initialised with literals, so they are compile-time
     * constants and the switch in refreshData can use them as case labels.
     */
    private String barMode = modeType;

    // time range
    private long timeRangeMillis;

    // entries to be rendered
    private ArrayList<SleepEntry> sleepEntries;
    /**
     * These hold the filtered lists from the last refreshData. updateSummaryStats reads
     * sleepEntries directly, so that method only gives a correct count after refreshData has
     * assigned this field.
     */
    private ArrayList<MedicationDose> medicationEntries;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before onCreate routes every resource lookup in this activity
        // through LocaleContextWrapper, including all the getString calls for labels and
        // placeholder text.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.setTitle(getString(R.string.analysis));

        premiumOverlay = findViewById(R.id.premium_overlay);
        contentView = findViewById(R.id.content_view);
        profileDataLayout = findViewById(R.id.profile_data);
        profileConditionView = findViewById(R.id.profile_condition);
        profileGenderView = findViewById(R.id.profile_gender);
        profileAgeView = findViewById(R.id.profile_age);
        // The store button is looked up inside the overlay, so its id only has to be unique within
        // that layout.
        Button goToStoreButton = premiumOverlay.findViewById(R.id.go_to_store_btn);
        medicationListContainer = findViewById(R.id.medication_graph_container);
        historyLineChart = findViewById(R.id.history_line_chart);
        medicationBarChart = findViewById(R.id.medication_bar_chart);
        qualityChart = findViewById(R.id.quality_chart);
        numDaysText = findViewById(R.id.num_days);
        dayOfWeekEaseView = findViewById(R.id.day_of_week_ease);
        dayOfWeekQualityView = findViewById(R.id.day_of_week_quality);
        dayOfWeekDurationView = findViewById(R.id.day_of_week_duration);
        SegmentedController sleepGroupingController = findViewById(R.id.graph_grouping_sc);
        SegmentedController medicationGroupingController = findViewById(R.id.med_graph_grouping_sc);

        // fab
        timescaleFab = findViewById(R.id.fab);
        // The FAB opens a list dialog of five ranges. The chosen index goes straight to
        // setTimescale with update set to true, so everything reloads at once.
        timescaleFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] options = new String[] {
                        getString(R.string.seven_days),
                        getString(R.string.thirty_days),
                        getString(R.string.ninety_days),
                        getString(R.string.one_year),
                        getString(R.string.all_time)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(AnalysisActivity.this);
                builder.setTitle("Pick an analysis timescale");
                // setTimescale switches on this index, so the option order must match its cases 0
                // to 4: 7, 30, 90 and 365 days, then all time.
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        setTimescale(which, true);
                    }
                });
                builder.show();
            }
        });

        // Index 1 selects 30 days. update is false because onResume calls refreshData right after
        // onCreate. numDaysText and timescaleFab must already be found, since setTimescale writes
        // labels into both.
        setTimescale(1, false);

        goToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnalysisActivity.this, StoreActivity.class);
                // Both the overlay button and a tap on the overlay itself send the source extra
                // "analysis_overlay". The print upsell dialog sends "analysis_print".
                intent.putExtra("source", "analysis_overlay");
                startActivity(intent);
            }
        });

        // Each checked change stores the grouping and calls refreshData, because the timelines and
        // every chart depend on it. An id outside the three cases changes nothing.
        sleepGroupingController.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch(i) {
                    case R.id.group_day:
                        sleepGrouping = "day";
                        refreshData();
                        break;
                    case R.id.group_week:
                        sleepGrouping = "week";
                        refreshData();
                        break;
                    case R.id.group_month:
                        sleepGrouping = "month";
                        refreshData();
                        break;
                }
            }
        });

        // The medication control uses the same three radio ids as the sleep control. Each listener
        // only receives ids from its own control, so only medicationGrouping changes here, but
        // refreshData still redraws the sleep views as well.
        medicationGroupingController.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch(i) {
                    case R.id.group_day:
                        medicationGrouping = "day";
                        refreshData();
                        break;
                    case R.id.group_week:
                        medicationGrouping = "week";
                        refreshData();
                        break;
                    case R.id.group_month:
                        medicationGrouping = "month";
                        refreshData();
                        break;
                }
            }
        });

        premiumOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnalysisActivity.this, StoreActivity.class);
                intent.putExtra("source", "analysis_overlay");
                startActivity(intent);
            }
        });

        // The listeners are attached before these calls. If checking week changes a control's
        // state, its listener runs refreshData, and timeRangeMillis is already set by setTimescale
        // at that point.
        RadioButton weekRadioButton1 = sleepGroupingController.findViewById(R.id.group_week);
        weekRadioButton1.setChecked(true);

        RadioButton weekRadioButton2 = medicationGroupingController.findViewById(R.id.group_week);
        weekRadioButton2.setChecked(true);

        // Log visit
        SleepUtils.setAnalysisVisited(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.data_overview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity and returns true. The print case breaks out of the switch, so
        // the superclass result is returned after printing or after showing the dialog.
        switch(id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_print:
                // Premium status is checked when the item is tapped, so a purchase made earlier in
                // the session takes effect without reopening the screen.
                if(BillingManager.getInstance().isPremium()) {
                    // print the page
                    ViewTreeObserver vto = timescaleFab.getViewTreeObserver();
                    // The capture is made in a layout listener, not directly. The FAB is hidden
                    // first (below), and the layout pass that follows runs this listener. At that
                    // point contentView is drawn without the button, is captured to a bitmap,
                    // printed under a time-stamped job name and saved.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Bitmap bitmap = PrintHelper.getInstance().captureView(contentView);
                            PrintHelper.getInstance().printBitmap(AnalysisActivity.this, bitmap, "Sleep Tracker", "print_" + System.currentTimeMillis());
                            PrintHelper.getInstance().saveBitmap(AnalysisActivity.this, bitmap);
                            // The bitmap is recycled right after printing and saving, so
                            // printBitmap and saveBitmap must not need it once they return.
                            bitmap.recycle();
                            // remove the listener
                            timescaleFab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The listener is removed before the FAB is shown again. Otherwise the
                            // layout pass caused by showing it would capture and print a second
                            // time.
                            timescaleFab.setVisibility(View.VISIBLE);
                        }
                    });
                    // Hiding the FAB requests a new layout, and that layout is what fires the
                    // listener registered above.
                    timescaleFab.setVisibility(View.GONE);
                } else {
                    // offer to buy pro
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Go to store", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(AnalysisActivity.this, StoreActivity.class);
                                    intent.putExtra("source", "analysis_print");
                                    startActivity(intent);
                                }
                            })
                            .setTitle("Premium Feature - data report")
                            .setMessage("Creating a printable data report is a premium feature. Please go to the store page and purchase the premium version of the app to do this!")
                            .create();
                    dialog.show();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up entries added on other screens and any purchase made
        // in StoreActivity. The overlay visibility follows the same premium check.
        super.onResume();
        // get data and initialize stuff
        refreshData();
        if(!BillingManager.getInstance().isPremium()) {
            premiumOverlay.setVisibility(View.VISIBLE);
        } else {
            premiumOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the dialog index to a window length stored in timeRangeMillis and writes the matching
     * label to both numDaysText and the FAB. Any index outside 0 to 4 falls back to 7 days. update
     * is false only for the first call from onCreate, where onResume does the load.
     */
    private void setTimescale(int which, boolean update) {
        switch(which) {
            case 0:
                // 7 days
                timeRangeMillis = TimeUnit.DAYS.toMillis(7);
                numDaysText.setText(getString(R.string.seven_days));
                timescaleFab.setText(getString(R.string.seven_days));
                break;
            case 1:
                // 30 days
                timeRangeMillis = TimeUnit.DAYS.toMillis(30);
                numDaysText.setText(getString(R.string.thirty_days));
                timescaleFab.setText(getString(R.string.thirty_days));
                break;
            case 2:
                // 90 days
                timeRangeMillis = TimeUnit.DAYS.toMillis(90);
                numDaysText.setText(getString(R.string.ninety_days));
                timescaleFab.setText(getString(R.string.ninety_days));
                break;
            case 3:
                // 1 year
                timeRangeMillis = TimeUnit.DAYS.toMillis(365);
                numDaysText.setText(getString(R.string.one_year));
                timescaleFab.setText(getString(R.string.one_year));
                break;
            case 4:
                // all time
                timeRangeMillis = TimeUnit.DAYS.toMillis(Long.MAX_VALUE);
                numDaysText.setText(getString(R.string.all_time));
                timescaleFab.setText(getString(R.string.all_time));
                break;
            default:
                // 7 days
                timeRangeMillis = TimeUnit.DAYS.toMillis(7);
                numDaysText.setText(getString(R.string.seven_days));
                timescaleFab.setText(getString(R.string.seven_days));
        }

        if(update) {
            refreshData();
        }
    }

    /**
     * Loads all sleep logs and medication doses and keeps those within timeRangeMillis of now. It
     * stores the kept lists and timelines in fields, then updates summaries, weekday tables,
     * period deltas and charts in that order. Free users get placeholder timelines and chart data
     * from the same calls, because the premium flag goes into each builder.
     */
    private void refreshData() {
        // range of data to load
        ArrayList<SleepEntry> result = SleepDatabase.getInstance(this).getAllLogs();
        ArrayList<SleepEntry> filteredSleepLogs = new ArrayList<>();
        ArrayList<MedicationDose> filteredMedsLogs = new ArrayList<>();
        ArrayList<MedicationDose> medicineEntries = SleepDatabase.getInstance(this).getAllMedicineEntries();

        // filter entries to selected range
        for(SleepEntry log : result) {
            // The cutoff is recomputed for each entry and compared strictly, so an entry dated
            // exactly at now minus the window is left out. Example: a 7-day window is 604,800,000
            // ms, so only entries newer than now minus 604,800,000 ms are kept.
            if(log.getDate() > (System.currentTimeMillis() - timeRangeMillis)) {
                filteredSleepLogs.add(log);
            }
        }

        // Medication doses use the same window and the same strict rule, whatever the medication
        // grouping is.
        for(MedicationDose log : medicineEntries) {
            if(log.getDate() > (System.currentTimeMillis() - timeRangeMillis)) {
                filteredMedsLogs.add(log);
            }
        }

        sleepEntries = filteredSleepLogs;
        medicationEntries = filteredMedsLogs;

        // The averages come only from the filtered sleep logs. Medication counts are worked out
        // separately in updateMedicationList.
        HashMap data = computeAverages(filteredSleepLogs);

        // get dates
        sleepDates = SleepUtils.buildTimeline(sleepEntries, sleepGrouping, !BillingManager.getInstance().isPremium());
        // Both timelines come from the filtered lists and the current groupings, and the last
        // argument is true for non-premium users. They must be assigned before the charts below
        // are filled, because the data-set builders and the axis formatters index into them.
        medicationDates = SleepUtils.buildTimeline(medicationEntries, medicationGrouping, !BillingManager.getInstance().isPremium());

        // update stats
        updateSummaryStats(data);
        updateTimeOfDayLabels(data);
        // Each key set must match, name for name and in order, the keys written by
        // computeAverages. Position decides the day, so "monE" holds whatever day computeAverages
        // puts at index 0.
        updateDayOfWeekLabels(dayOfWeekEaseView, data, new String[]{"monE", "tueE", "wedE", "thuE", "friE", "satE", "sunE"});
        updateDayOfWeekLabels(dayOfWeekQualityView, data, new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"});
        updateDayOfWeekLabels(dayOfWeekDurationView, data, new String[]{"monD", "tueD", "wedD", "thuD", "friD", "satD", "sunD"});

        // highlight changes versus last time period
        long currentMillis = System.currentTimeMillis();
        long tMinusOneMillis = currentMillis - timeRangeMillis;
        // The previous period is a window of the same length just before the current one. With 30
        // days selected, it spans from 60 days ago to 30 days ago.
        long tMinusTwoMillis = tMinusOneMillis - timeRangeMillis;

        // filter to t-2 time range entries
        ArrayList<SleepEntry> tMinusTwoSleep = new ArrayList<>();
        for(int i = 0; i < result.size(); i++) {
            SleepEntry entry = result.get(i);
            // Both bounds are strict, so an entry dated exactly at tMinusOneMillis or
            // tMinusTwoMillis is left out of this previous-period list.
            if(entry.getDate() > tMinusTwoMillis && entry.getDate() < tMinusOneMillis) {
                tMinusTwoSleep.add(entry);
            }
        }

        // The current period passed here is sleepEntries, the same filtered list used for the
        // averages above.
        HashMap deltaData = computeDeltas(sleepEntries, tMinusTwoSleep);
        updateDeltaViews(deltaData);

        switch(barMode) {
            case modeType:
                setupLineChart(historyLineChart, filteredSleepLogs);
                break;
            case modeVolume:
                setupLineChart(historyLineChart, filteredSleepLogs);
                break;
        }

        // setup quality chart
        updateQualityChart(sleepEntries);

        // setup medication chart
        updateMedicationList(medicationEntries);
        // The list and the bar chart both receive the filtered doses. The bar chart also reads
        // medicationDates, set earlier in this method.
        updateMedicationBarChart(medicationEntries);
    }

    /**
     * Styles the chart, installs the x-axis formatter and builds three line data sets: quality,
     * duration and bed time from the entries for premium users, or coloured placeholder sets
     * otherwise.
     */
    private void setupLineChart(LineChart lineGraph, ArrayList<SleepEntry> sleepEntries) {
        SleepUtils.styleLineChart(lineGraph);
        // The formatter reads the sleepDates and sleepGrouping fields each time a label is drawn,
        // not copies taken now, so labels always follow the latest timeline and grouping.
        lineGraph.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The axis value is cast to an index into sleepDates, and the cast truncates, so
                // 2.7 labels as index 2. Negative or past-the-end values and an empty timeline get
                // an empty label. Day and week groupings use a day-and-month pattern; any other
                // grouping uses month and year.
                int index = (int) value;
                if(sleepDates.size() > 0 &&  index >= 0 && index < sleepDates.size()) {
                    Date date = (Date) sleepDates.get(index);
                    if(sleepGrouping.equalsIgnoreCase("day")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    } else if(sleepGrouping.equalsIgnoreCase("week")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    }
                } else {
                    return "";
                }
            }
        });

        LineData lineData = new LineData();
        if(!BillingManager.getInstance().isPremium()) {
            lineData.addDataSet(SleepUtils.createPlaceholderLineDataSet(this, "e.g. Sleep Quality", R.color.chart_purple));
            lineData.addDataSet(SleepUtils.createPlaceholderLineDataSet(this, "e.g. Sleep Duration", R.color.chart_blue));
            lineData.addDataSet(SleepUtils.createPlaceholderLineDataSet(this, "e.g. Bed Time", R.color.chart_orange));
        } else {
            lineData.addDataSet(SleepUtils.createSleepQualityDataSet(sleepEntries, sleepDates, this, sleepGrouping));
            lineData.addDataSet(SleepUtils.createSleepDurationDataSet(sleepEntries, sleepDates,  this, sleepGrouping));
            lineData.addDataSet(SleepUtils.createBedTimeDataSet(sleepEntries, sleepDates, this, sleepGrouping));
        }

        lineData.setDrawValues(false);
        // A premium user with no entries gets no new data, so the chart keeps whatever it showed
        // after an earlier refresh. Free users always get the placeholder sets, whatever the
        // entries are.
        if(sleepEntries.isEmpty() && BillingManager.getInstance().isPremium()) {
            // do nothing
        } else {
            lineGraph.setData(lineData);
        }
    }

    /**
     * Uses the same label scheme as the sleep charts, but indexed against medicationDates and
     * medicationGrouping. Free users always get placeholder bars built from
     * Constants.PLACEHOLDER_MEDICATIONS. A premium user with no doses in range leaves the chart's
     * existing data in place.
     */
    public void updateMedicationBarChart(ArrayList<MedicationDose> entries) {
        SleepUtils.styleBarChart(medicationBarChart);

        medicationBarChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = (int) value;
                if(medicationDates.size() > 0 && index >= 0 && index < medicationDates.size()) {
                    Date date = (Date) medicationDates.get(index);
                    if(medicationGrouping.equalsIgnoreCase("day")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    } else if(medicationGrouping.equalsIgnoreCase("week")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    }
                } else {
                    return "";
                }
            }
        });

        if(entries.isEmpty() && BillingManager.getInstance().isPremium()) {
            // do nothing
        } else {
            BarData barData;
            if (!BillingManager.getInstance().isPremium()) {
                barData = SleepUtils.createPlaceholderBarData(this, Constants.PLACEHOLDER_MEDICATIONS, "e.g.");
            } else {
                barData = SleepUtils.createMedicineBarData(entries, medicationDates, this, medicationGrouping);
            }

            barData.setDrawValues(false);
            // Bar width is derived from the number of timeline slots, so it changes with the
            // grouping and the range, not with the number of doses.
            barData.setBarWidth(SleepUtils.getBarWidth(medicationDates.size()));
            medicationBarChart.setData(barData);
        }
    }

    /**
     * Builds a map from medication name to dose count and replaces the container's content with a
     * single MedicationBarView drawn from that map and the chart colours.
     */
    public void updateMedicationList(ArrayList<MedicationDose> entries) {
        HashMap<String, Integer> counts = new HashMap<>();

        if(BillingManager.getInstance().isPremium()) {
            // find all medications a user has
            ArrayList<Medication> medicineTypes = SleepDatabase.getInstance(this).getAllMedicineTypes();

            // add an entry for each med
            for (Medication medication : medicineTypes) {
                // Seeding every known type with 0 does two things. Medications with no doses in
                // the range still appear, and counts.get below finds a number for each name listed
                // here.
                counts.put(medication.getName(), 0);
            }

            // now tally med usage from selected range
            for (int i = 0; i < entries.size(); i++) {
                MedicationDose entry = entries.get(i);
                // Each dose looks up its medication type by id in the database, so there is one
                // lookup per dose in the range.
                Medication medication = SleepDatabase.getInstance(this).findMedicineType(entry.getMedicationId());
                // Counts are keyed by name, so two medication types with the same name share one
                // total. A type with an empty name isn't listed, so its doses aren't counted.
                if (!medication.getName().isEmpty()) counts.put(medication.getName(), counts.get(medication.getName()) + 1);
            }
        } else {
            // it's a placeholder chart, so do some fake data
            for(String med : Constants.PLACEHOLDER_MEDICATIONS) {
                // Every placeholder name gets the same count of 10, so the free view shows equal
                // bars.
                counts.put(med, 10);
            }
        }

        // Removing the old views first stops repeated refreshes from stacking one bar view on top
        // of another.
        medicationListContainer.removeAllViews();
        MedicationBarView medView = new MedicationBarView(this, SleepUtils.getChartColors(this), counts);
        medicationListContainer.addView(medView);
    }

    /**
     * Labels use the sleep timeline and grouping. With no entries, setData is skipped and the
     * chart keeps its previous data. Otherwise free users get null data and premium users get the
     * combined lifestyle data from SleepUtils.
     */
    public void updateQualityChart(ArrayList<SleepEntry> entries) {
        SleepUtils.styleCombinedChart(qualityChart);

        qualityChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = (int) value;
                if(sleepDates.size() > 0 && index >= 0 && index < sleepDates.size()) {
                    Date date = (Date) sleepDates.get(index);
                    if(sleepGrouping.equalsIgnoreCase("day")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    } else if(sleepGrouping.equalsIgnoreCase("week")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
                        return simpleDateFormat.format(date);
                    }
                } else {
                    return "";
                }
            }
        });

        CombinedData combinedData;

        if(!entries.isEmpty()) {
            // do not show combined chart for free users
            if(!BillingManager.getInstance().isPremium()) {
                combinedData = null;
            } else {
                combinedData = SleepUtils.createLifestyleCombinedData(entries, sleepDates, this, sleepGrouping);
            }

            qualityChart.setData(combinedData);
        }
    }

    /**
     * Writes the overall averages from the map into the summary boxes. The entry count comes from
     * the sleepEntries field, not from the map.
     */
    public void updateSummaryStats(HashMap summaryData) {
        // update  summary stats boxes
        TextView totalEntriesTV = findViewById(R.id.total_entries_val_tv);
        TextView qualityTV = findViewById(R.id.avg_quality);
        TextView durationTV = findViewById(R.id.avg_duration);
        TextView easeTV = findViewById(R.id.avg_ease);
        TextView bedTimeTV = findViewById(R.id.avg_bedtime);

        totalEntriesTV.setText(String.valueOf(sleepEntries.size()));
        qualityTV.setText((String) summaryData.get("avgQual"));
        durationTV.setText((String) summaryData.get("avgDur"));
        easeTV.setText((String) summaryData.get("avgEase"));
        bedTimeTV.setText((String) summaryData.get("avgBedtime"));
    }

    /**
     * The percent strings from computeAverages get "%" appended. Free users see 25% in each of the
     * four boxes instead.
     */
    public void updateTimeOfDayLabels(HashMap summaryData) {
        // update morning, evening, time of day boxes
        TextView morningLabel = findViewById(R.id.morning_val_label);
        TextView afternoonLabel = findViewById(R.id.afternoon_val_label);
        TextView eveningLabel = findViewById(R.id.evening_val_label);
        TextView nightLabel = findViewById(R.id.night_val_label);

        // update morning, afternoon, evening, night boxes
        if (BillingManager.getInstance().isPremium()) {
            morningLabel.setText((String) summaryData.get("morning") + "%");
            afternoonLabel.setText((String) summaryData.get("afternoon") + "%");
            eveningLabel.setText((String) summaryData.get("evening") + "%");
            nightLabel.setText((String) summaryData.get("night") + "%");
        } else {
            // use placeholder data if not premium
            morningLabel.setText("25%");
            afternoonLabel.setText("25%");
            eveningLabel.setText("25%");
            nightLabel.setText("25%");
        }
    }

    /**
     * Makes one pass over the entries. It sums quality, duration, ease and bedtime, counts entries
     * in time-of-day bins, and keeps per-weekday sums and counts. It then turns these into display
     * strings under the keys the update methods read. Every value in the returned map is a String;
     * with an empty list, each one is the not_applicable text or "0".
     */
    public HashMap computeAverages(ArrayList<SleepEntry> result) {
        HashMap summaryData = new HashMap();

        int totalMorningLogs = 0;
        int totalAfternoonLogs = 0;
        int totalEveningLogs = 0;
        int totalNightLogs = 0;

        long totalDuration = 0;
        long totalQuality = 0;
        long totalEase = 0;
        long totalBedTimeMillis = 0;

        int mondayCount = 0;
        int tuesdayCount = 0;
        int wednesdayCount = 0;
        int thursdayCount = 0;
        int fridayCount = 0;
        int saturdayCount = 0;
        int sundayCount = 0;

        int mondayEaseCount = 0;
        int tuesdayEaseCount = 0;
        int wednesdayEaseCount = 0;
        int thursdayEaseCount = 0;
        int fridayEaseCount = 0;
        int saturdayEaseCount = 0;
        int sundayEaseCount = 0;

        int mondayQualityCount = 0;
        int tuesdayQualityCount = 0;
        int wednesdayQualityCount = 0;
        int thursdayQualityCount = 0;
        int fridayQualityCount = 0;
        int saturdayQualityCount = 0;
        int sundayQualityCount = 0;

        long mondayDurationCount = 0;
        long tuesdayDurationCount = 0;
        long wednesdayDurationCount = 0;
        long thursdayDurationCount = 0;
        long fridayDurationCount = 0;
        long saturdayDurationCount = 0;
        long sundayDurationCount = 0;

        for (int i = 0; i < result.size(); i++) {
            // add up entries for overall average stats
            SleepEntry log = result.get(i);
            totalQuality += log.getSleepQuality();
            totalDuration += log.getSleepDuration();
            totalEase += log.getSleepEase();

            // bedtime
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance uses the default time zone, so the hour and minute are local
            // clock time of the entry's date. Seconds are dropped.
            calendar.setTimeInMillis(log.getDate());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Example: 22:00 and 23:30 add 79,200,000 and 84,600,000 ms. Their average of
            // 81,900,000 ms is later shown as 22:45. A bedtime before noon counts as after
            // midnight, so 23:30 and 00:30 average to 24:00, shown as 00:00.
            totalBedTimeMillis += SleepUtils.nightTimeOfDay(TimeUnit.MINUTES.toMillis(minute) + TimeUnit.HOURS.toMillis(hour));

            // find time, separate into bins
            Date date = new Date(log.getDate());
            Calendar c = new GregorianCalendar();
            c.setTime(date);
            int currentTime = c.get(Calendar.HOUR_OF_DAY); // return number between 0 and 23

            // Bins use only the hour of the entry date. Example: entries at 07:00, 13:00 and 23:00
            // are each 1 of 3, which rounds to 33% for morning, afternoon and night and 0% for
            // evening, so the shown percentages can total 99 rather than 100.
            if (currentTime >= 5 && currentTime < 12) {
                // morning = 5am - 11:59
                totalMorningLogs += 1;
            } else if (currentTime >= 12 && currentTime < 17) {
                // afternoon = 12pm - 4:59pm
                totalAfternoonLogs += 1;
            } else if (currentTime >= 17 && currentTime < 21) {
                // evening = 5pm - 8:59
                totalEveningLogs += 1;
            } else {
                // night == rest of day
                // covers 9pm - 4:59am
                totalNightLogs += 1;
            }

            // day of week
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK always returns one of these seven constants, so each entry adds to
            // exactly one day's sums and count.
            switch (dayOfWeek) {
                case Calendar.MONDAY:
                    mondayCount += 1;
                    mondayEaseCount += log.getSleepEase();
                    mondayQualityCount += log.getSleepQuality();
                    mondayDurationCount += log.getSleepDuration();
                    break;
                case Calendar.TUESDAY:
                    tuesdayCount += 1;
                    tuesdayEaseCount += log.getSleepEase();
                    tuesdayQualityCount += log.getSleepQuality();
                    tuesdayDurationCount += log.getSleepDuration();
                    break;
                case Calendar.WEDNESDAY:
                    wednesdayCount += 1;
                    wednesdayEaseCount += log.getSleepEase();
                    wednesdayQualityCount += log.getSleepQuality();
                    wednesdayDurationCount += log.getSleepDuration();
                    break;
                case Calendar.THURSDAY:
                    thursdayCount += 1;
                    thursdayEaseCount += log.getSleepEase();
                    thursdayQualityCount += log.getSleepQuality();
                    thursdayDurationCount += log.getSleepDuration();
                    break;
                case Calendar.FRIDAY:
                    fridayCount += 1;
                    fridayEaseCount += log.getSleepEase();
                    fridayQualityCount += log.getSleepQuality();
                    fridayDurationCount += log.getSleepDuration();
                    break;
                case Calendar.SATURDAY:
                    saturdayCount += 1;
                    saturdayEaseCount += log.getSleepEase();
                    saturdayQualityCount += log.getSleepQuality();
                    saturdayDurationCount += log.getSleepDuration();
                    break;
                case Calendar.SUNDAY:
                    sundayCount += 1;
                    sundayEaseCount += log.getSleepEase();
                    sundayQualityCount += log.getSleepQuality();
                    sundayDurationCount += log.getSleepDuration();
                    break;
            }
        }


        // These key arrays pair by position with the value arrays below. Names and order must
        // match the arrays refreshData passes to updateDayOfWeekLabels.
        String[] timeOfDayKeys = new String[]{"morning", "afternoon", "evening", "night"};
        String[] easeWeekKeys = new String[]{"monE", "tueE", "wedE", "thuE", "friE", "satE", "sunE"};
        String[] qualityWeekKeys = new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        String[] durationWeekKeys = new String[]{"monD", "tueD", "wedD", "thuD", "friD", "satD", "sunD"};

        // generate morning, afternoon, evening, night data %s
        int timeOfDayCounts[] = new int[]{
                totalMorningLogs,
                totalAfternoonLogs,
                totalEveningLogs,
                totalNightLogs};

        for(int i = 0; i < timeOfDayCounts.length; i++) {
            if(result.size() > 0) {
                // Example: 3 of 8 entries is 37.5%, which Math.round turns into 38.
                int percentValue = Math.round((((float) timeOfDayCounts[i]) / ((float) result.size())) * 100f);
                summaryData.put(timeOfDayKeys[i], "" + percentValue);
            } else {
                summaryData.put(timeOfDayKeys[i], "0");
            }
        }

        // generate day of week average data from days that have entries
        // index 0 holds sunday to match the labels, which start at Calendar.SUNDAY
        int[] daysOfWeekEaseEntries = new int[]{
                sundayEaseCount,
                mondayEaseCount,
                tuesdayEaseCount,
                wednesdayEaseCount,
                thursdayEaseCount,
                fridayEaseCount,
                saturdayEaseCount
        };

        int[] daysOfWeekQualityEntries = new int[]{
                sundayQualityCount,
                mondayQualityCount,
                tuesdayQualityCount,
                wednesdayQualityCount,
                thursdayQualityCount,
                fridayQualityCount,
                saturdayQualityCount
        };

        long[] daysOfWeekDurationEntries = new long[] {
                sundayDurationCount,
                mondayDurationCount,
                tuesdayDurationCount,
                wednesdayDurationCount,
                thursdayDurationCount,
                fridayDurationCount,
                saturdayDurationCount
        };

        // Each day's sums are divided by that day's count. Index i here pairs with index i of the
        // key arrays, so the key "monE" at index 0 receives Sunday's ease average.
        int[] daysOfWeekCount = new int[]{
                sundayCount,
                mondayCount,
                tuesdayCount,
                wednesdayCount,
                thursdayCount,
                fridayCount,
                saturdayCount
        };

        // generate day of week averages
        for(int i = 0; i < daysOfWeekCount.length; i++) {
            if(result.size() > 0) {
                // A day with no entries shows the not_applicable text instead of being divided by
                // a zero count.
                if (daysOfWeekCount[i] <= 0) {
                    // use placeholder text
                    summaryData.put(easeWeekKeys[i], getString(R.string.not_applicable));
                    summaryData.put(qualityWeekKeys[i], getString(R.string.not_applicable));
                    summaryData.put(durationWeekKeys[i], getString(R.string.not_applicable));
                } else {
                    // calculate and use normal value
                    double avgEase = daysOfWeekEaseEntries[i] / ((double) daysOfWeekCount[i]);
                    double avgQuality = daysOfWeekQualityEntries[i] / ((double) daysOfWeekCount[i]);
                    double avgDuration = daysOfWeekDurationEntries[i] / ((double) daysOfWeekCount[i]);

                    summaryData.put(easeWeekKeys[i], SleepUtils.formatNumber(avgEase, 1, false));
                    summaryData.put(qualityWeekKeys[i], SleepUtils.formatNumber(avgQuality, 1, false));
                    // Duration sums are in ms, so dividing by 1000, 60 and 60 gives hours.
                    // Example: two Monday entries of 7 h and 8 h (25,200,000 and 28,800,000 ms)
                    // average 27,000,000 ms, which is 7.5 before formatting.
                    summaryData.put(durationWeekKeys[i], SleepUtils.formatNumber(avgDuration / 1000 / 60 / 60, 1, false));
                }
            } else {
                // use placeholder text
                summaryData.put(easeWeekKeys[i], getString(R.string.not_applicable));
                summaryData.put(qualityWeekKeys[i], getString(R.string.not_applicable));
                summaryData.put(durationWeekKeys[i], getString(R.string.not_applicable));
            }
        }

        long avgDur = 0;
        float avgQual = 0f;
        float avgEase = 0f;
        long avgBedTimeMillis = 0;

        if(result.size() > 0) {
            avgDur = (long) (((float) totalDuration) / ((float) result.size()));
            avgQual = ((float) totalQuality) / ((float) result.size());
            avgEase = ((float) totalEase) / ((float) result.size());
            avgBedTimeMillis = (long) (((float) totalBedTimeMillis) / ((float) result.size())) % TimeUnit.DAYS.toMillis(1);
        }

        // Hours and leftover minutes come from truncating division. Example: 27,000,000 ms is 7 h
        // and 450 min in total; 450 minus 420 leaves 30, so it is shown as 07:30. Averages of 24 h
        // or more show hours above 23.
        long avgDuration_hr = TimeUnit.MILLISECONDS.toHours(avgDur);
        long avgDuration_min = TimeUnit.MILLISECONDS.toMinutes(avgDur);
        long avgDurationRemainingMinutes = avgDuration_min - TimeUnit.HOURS.toMinutes(avgDuration_hr);

        long avgBedTime_hr = TimeUnit.MILLISECONDS.toHours(avgBedTimeMillis);
        long avgBedTime_min = TimeUnit.MILLISECONDS.toMinutes(avgBedTimeMillis);
        long avgBedTimeRemainingMinutes = avgBedTime_min - TimeUnit.HOURS.toMinutes(avgBedTime_hr);

        // use placeholder overall averages if necessary
        if(result.size() > 0) {
            summaryData.put("avgDur", String.format(Locale.getDefault(), "%02d:%02d", avgDuration_hr, avgDurationRemainingMinutes));
            summaryData.put("avgQual", SleepUtils.formatNumber(avgQual, 1, false));
            summaryData.put("avgEase", SleepUtils.formatNumber(avgEase, 1, false));
            summaryData.put("avgBedtime", (String.format(Locale.getDefault(), "%02d:%02d", avgBedTime_hr, avgBedTimeRemainingMinutes)));
        } else {
            // use placeholder text
            summaryData.put("avgDur", getString(R.string.not_applicable));
            summaryData.put("avgQual", getString(R.string.not_applicable));
            summaryData.put("avgEase", getString(R.string.not_applicable));
            summaryData.put("avgBedtime", getString(R.string.not_applicable));
        }

        return summaryData;
    }

    /**
     * Averages quality, duration, ease and bedtime over each period using SleepUtils.safeDivide,
     * then stores the current-minus-previous differences and the percent changes as strings. Only
     * an empty current period switches to the not_applicable text; an empty previous period still
     * goes through safeDivide and formatPercentChange.
     */
    public HashMap computeDeltas(ArrayList<SleepEntry> tLogs, ArrayList<SleepEntry> tMinusTwoLogs) {
        HashMap deltaData = new HashMap();

        // compute current period averages
        long tQual = 0;
        long tDur = 0;
        long tEase = 0;
        long tBedTimeMiliis = 0;

        for(int i = 0; i < tLogs.size(); i++) {
            // add up entries for overall average stats
            SleepEntry log = tLogs.get(i);
            tQual += log.getSleepQuality();
            tDur += log.getSleepDuration();
            tEase += log.getSleepEase();
            // Unlike computeAverages, the bedtime here comes from getBedTime() (its time of day)
            // and not from the entry timestamp. As there, a bedtime before noon counts as after
            // midnight.
            tBedTimeMiliis += SleepUtils.nightTimeOfDay(log.getBedTimeOfDay());
        }

        // compute previous period averages
        long tMinusTwoQual = 0;
        long tMinusTwoDur = 0;
        long tMinusTwoEase = 0;
        long tMinusTwoBedTimeMiliis = 0;

        for(int i = 0; i < tMinusTwoLogs.size(); i++) {
            // add up entries for overall average stats
            SleepEntry log = tMinusTwoLogs.get(i);
            tMinusTwoQual += log.getSleepQuality();
            tMinusTwoDur += log.getSleepDuration();
            tMinusTwoEase += log.getSleepEase();
            tMinusTwoBedTimeMiliis += SleepUtils.nightTimeOfDay(log.getBedTimeOfDay());
        }

        double tAvgQual = SleepUtils.safeDivide(tQual, tLogs.size());
        double tAvgDur = SleepUtils.safeDivide(tDur, tLogs.size());
        double tAvgEase = SleepUtils.safeDivide(tEase, tLogs.size());
        double tAvgBedTime = SleepUtils.safeDivide(tBedTimeMiliis, tLogs.size());

        double tMinusTwoAvgQual = SleepUtils.safeDivide(tMinusTwoQual, tMinusTwoLogs.size());
        double tMinusTwoAvgDur = SleepUtils.safeDivide(tMinusTwoDur, tMinusTwoLogs.size());
        double tMinusTwoAvgEase = SleepUtils.safeDivide(tMinusTwoEase, tMinusTwoLogs.size());
        double tMinusTwoAvgBedTime = SleepUtils.safeDivide(tMinusTwoBedTimeMiliis, tMinusTwoLogs.size());

        if(tLogs.size() <= 0) {
            // use placeholder text
            deltaData.put("avgQualityDelta", getString(R.string.not_applicable));
            deltaData.put("avgDurationDelta", getString(R.string.not_applicable));
            deltaData.put("avgEaseDelta", getString(R.string.not_applicable));
            deltaData.put("avgBedtimeDelta", getString(R.string.not_applicable));
            deltaData.put("avgQualityDiff", getString(R.string.not_applicable));
            deltaData.put("avgDurationDiff", getString(R.string.not_applicable));
            deltaData.put("avgEaseDiff", getString(R.string.not_applicable));
            deltaData.put("avgBedtimeDiff", getString(R.string.not_applicable));
        } else {
            // calculate and use normal value
            deltaData.put("avgQualityDelta", SleepUtils.formatNumber(tAvgQual - tMinusTwoAvgQual, 1, true));
            // Duration and bedtime differences are in ms and are truncated toward zero to whole
            // minutes before "m" is appended. Example: a current average of 7 h 30 min against a
            // previous 7 h is 1,800,000 ms, giving 30 minutes.
            deltaData.put("avgDurationDelta", SleepUtils.formatNumber(TimeUnit.MILLISECONDS.toMinutes((long) (tAvgDur - tMinusTwoAvgDur)), 1, true) + "m");
            deltaData.put("avgEaseDelta", SleepUtils.formatNumber(tAvgEase - tMinusTwoAvgEase, 1, true));
            deltaData.put("avgBedtimeDelta", SleepUtils.formatNumber(TimeUnit.MILLISECONDS.toMinutes((long) (tAvgBedTime - tMinusTwoAvgBedTime)), 1, true) + "m");

            // Percent changes use the double averages directly, not the truncated minute values
            // above, so the two displays can disagree slightly.
            deltaData.put("avgQualityDiff", SleepUtils.formatPercentChange(tAvgQual, tMinusTwoAvgQual, 1));
            deltaData.put("avgDurationDiff", SleepUtils.formatPercentChange(tAvgDur, tMinusTwoAvgDur, 1));
            deltaData.put("avgEaseDiff", SleepUtils.formatPercentChange(tAvgEase, tMinusTwoAvgEase, 1));
            deltaData.put("avgBedtimeDiff", SleepUtils.formatPercentChange(tAvgBedTime, tMinusTwoAvgBedTime, 1));
        }

        return deltaData;
    }

    /**
     * Picks a colour from the sign character in the formatted change string. "+" means an increase
     * and is checked first, "-" means a decrease, and isPositiveGreen decides which of the two is
     * green. null, or a string with neither sign, gives blue.
     */
    public int deltaColor(String diff, boolean isPositiveGreen) {
        if(diff == null) {
            return getResources().getColor(R.color.chart_blue);
        }

        if(diff.contains("+")) {
            // increase
            if(isPositiveGreen) {
                return getResources().getColor(R.color.chart_green);
            } else {
                return getResources().getColor(R.color.chart_red);
            }
        } else if(diff.contains("-")) {
            // decrease
            if(isPositiveGreen) {
                return getResources().getColor(R.color.chart_red);
            } else {
                return getResources().getColor(R.color.chart_green);
            }
        } else {
            // no change
            return getResources().getColor(R.color.chart_blue);
        }
    }

    /**
     * Copies the delta strings into their views and wraps each percent string as "(" plus the
     * value plus "%)". Only the quality and ease change views are recoloured with deltaColor; the
     * duration and bedtime change views keep their current colour.
     */
    public void updateDeltaViews(HashMap deltaData) {
        // calculate and update delta views
        TextView avgQualityDeltaValTV = findViewById(R.id.delta_blood_val_tv);
        TextView avgEaseValTV = findViewById(R.id.delta_pain_tv);
        TextView durationDeltaValTV = findViewById(R.id.delta_avg_urg_val_tv); // delta sleep duration
        TextView bedTimeDeltaValTV = findViewById(R.id.delta_nobm_tv); // delta bed time

        TextView avgQualityChangeTV = findViewById(R.id.delta_blood_change_tv);
        TextView avgEaseChangeTV = findViewById(R.id.delta_pain_change_tv);
        TextView avgDurationChangeTV = findViewById(R.id.delta_urg_change_tv);
        TextView avgBedTimeChangeTV = findViewById(R.id.delta_nobm_change_tv);

        avgQualityDeltaValTV.setText((String) deltaData.get("avgQualityDelta"));
        avgEaseValTV.setText((String) deltaData.get("avgEaseDelta"));
        durationDeltaValTV.setText((String) deltaData.get("avgDurationDelta"));
        bedTimeDeltaValTV.setText((String) deltaData.get("avgBedtimeDelta"));

        String quality = (String) deltaData.get("avgQualityDiff");
        String ease = (String) deltaData.get("avgEaseDiff");
        String duration = (String) deltaData.get("avgDurationDiff");
        String bedtime = (String) deltaData.get("avgBedtimeDiff");

        avgQualityChangeTV.setText("(" + quality + "%)");
        avgQualityChangeTV.setTextColor(deltaColor(quality, true));

        avgEaseChangeTV.setText("(" + ease + "%)");
        avgEaseChangeTV.setTextColor(deltaColor(ease, true));

        avgDurationChangeTV.setText("(" + duration + "%)");

        avgBedTimeChangeTV.setText("(" + bedtime + "%)");
    }

    /**
     * Fills one weekday table. The seven title views get localised short weekday names, and the
     * value views get data[keys[i]] for premium users or "7" otherwise. keys may not hold more
     * than seven items, because the title and value lists have exactly seven.
     */
    public void updateDayOfWeekLabels(View view, HashMap data, String[] keys) {
        // update day of week boxes
        ArrayList<TextView> titles = new ArrayList<>();
        ArrayList<TextView> vals = new ArrayList<>();

        titles.add(view.findViewById(R.id.mon_title));
        titles.add(view.findViewById(R.id.tue_title));
        titles.add(view.findViewById(R.id.wed_title));
        titles.add(view.findViewById(R.id.thu_title));
        titles.add(view.findViewById(R.id.fri_title));
        titles.add(view.findViewById(R.id.sat_title));
        titles.add(view.findViewById(R.id.sun_title));

        vals.add(view.findViewById(R.id.mon_val_label));
        vals.add(view.findViewById(R.id.tue_val_label));
        vals.add(view.findViewById(R.id.wed_val_label));
        vals.add(view.findViewById(R.id.thu_val_label));
        vals.add(view.findViewById(R.id.fri_val_label));
        vals.add(view.findViewById(R.id.sat_val_label));
        vals.add(view.findViewById(R.id.sun_val_label));

        SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.getDefault());
        Calendar cal = Calendar.getInstance();

        // The "EE" pattern reads only the weekday of cal, so these hour and month settings do not
        // change which weekday name is produced.
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MONTH, 1);

        for(int i = 0; i < keys.length; i++) {
            // set title to short weekday name
            cal.set(Calendar.DAY_OF_WEEK, i + 1);
            titles.get(i).setText(sdf.format(cal.getTime()));
            // set data
            if(BillingManager.getInstance().isPremium()) {
                vals.get(i).setText((String) data.get(keys[i]));
            } else {
                vals.get(i).setText("7");
            }
        }
    }
}
