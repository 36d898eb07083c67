package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brarono.sleeptracker.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import app.model.MedicationDose;
import app.model.SleepEntry;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;
import print.PrintHelper;
import locale.LocaleContextWrapper;
import billing.BillingManager;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;

/**
 * Shows past logs on a MaterialCalendarView.
 */
public class HistoryCalendarActivity extends AppCompatActivity {

    // shown while the calendar data is being calculated
    private ProgressBar progressBar;
    /**
     * Hidden while the background task runs; showOnlyView switches it back once decorators are
     * added.
     */
    private MaterialCalendarView calendarView;

    // we calculate the data required to render each calendar day, combine all that data
    // in raw form from the database
    private ArrayList entries;

    // we use cell view to render the day cell data which is used as calendar cell backgrounds
    private RelativeLayout calendarCellView;
    /**
     * Child views of calendarCellView, kept so each render only changes text and visibility, not
     * the layout.
     */
    private TextView qualityTextView;
    /**
     * Shown or hidden per day depending on whether any medicine dose falls on that day.
     */
    private ImageView medicineIcon;

    /**
     * Basic method to load entries from the DB and then add decorators to the calendar
     */
    public void loadEntries() {
        // Show the spinner first so the calendar is never seen half-decorated.
        showOnlyView(progressBar);

        // Mixed list of SleepEntry and MedicationDose read on the calling thread; only grouping
        // and bitmap rendering go to the background.
        entries = new ArrayList();
        entries.addAll(SleepDatabase.getInstance(this).getAllLogs());
        entries.addAll(SleepDatabase.getInstance(this).getAllMedicineEntries());

        // Clear any leftover selection so no day stays highlighted after returning to this screen.
        calendarView.clearSelection();

        /**
         * Load in the background
         */
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                // create list of all the decorators for each day
                final ArrayList decorators = new ArrayList();

                // get map of (key, log items)
                final HashMap<String, ArrayList> dateMap = new HashMap();
                // Days with equal summary strings share one bitmap; e.g. every day with a single
                // 7.5 hour log and no medicine renders once.
                final HashMap<String, BitmapDrawable> drawableMap = new HashMap(); // cache stuff
                // Anything that is not a SleepEntry is cast to MedicationDose, so any other type
                // in the list throws ClassCastException.
                for (Object item : entries) {
                    String dateKey;
                    if (item instanceof SleepEntry) {
                        // sleep log
                        SleepEntry sleepEntry = (SleepEntry)item;
                        // Sleep is keyed by bed time, so a night crossing midnight counts on the
                        // day it started.
                        dateKey = SleepUtils.formatDateKey(sleepEntry.getBedTime(), null);
                        ArrayList sleepEntries = dateMap.get(dateKey);
                        if (sleepEntries == null) {
                            sleepEntries = new ArrayList();
                            sleepEntries.add(sleepEntry);
                        } else {
                            sleepEntries.add(sleepEntry);
                        }
                        // A repeated put is harmless; it matters only when the list was newly
                        // created.
                        dateMap.put(dateKey, sleepEntries);
                    } else {
                        // medicine
                        MedicationDose medicine = (MedicationDose)item;
                        dateKey = SleepUtils.formatDateKey(medicine.getDate(), null);
                        ArrayList medicationEntries = dateMap.get(dateKey);
                        if (medicationEntries == null) {
                            medicationEntries = new ArrayList();
                            medicationEntries.add(medicine);
                        } else {
                            medicationEntries.add(medicine);
                        }
                        dateMap.put(dateKey, medicationEntries);
                    }
                }

                // iterate through map and add the day decorator
                for (Map.Entry<String, ArrayList> dateEntry : dateMap.entrySet()) {
                    // get date
                    AbstractInstant date;
                    try {
                        date = SleepUtils.parseDateKey(dateEntry.getKey(), null);
                    } catch (Exception e) {
                        // A key that fails to parse falls back to epoch 0, which decorates the
                        // local date of that instant instead of aborting the whole load.
                        date = new DateTime(0L);
                    }

                    // render the cell per day
                    ArrayList currentEntryItems = dateEntry.getValue();
                    ArrayList currentSleepEntries = new ArrayList();
                    boolean hasMedicine = false;
                    // Medicine only sets a flag; the count and total hours come from sleep entries
                    // alone.
                    for (Object logItem: currentEntryItems) {
                        if (logItem instanceof MedicationDose) {
                            hasMedicine = true;
                        } else {
                            currentSleepEntries.add((SleepEntry)logItem);
                        }
                    }
                    String summary = buildDaySummary(currentSleepEntries, hasMedicine);

                    // check the drawable map to see if we already rendered this out
                    BitmapDrawable cellDrawable;
                    // Rendering reuses the one shared calendarCellView, so render calls must not
                    // overlap.
                    if (!drawableMap.containsKey(summary)) {
                        cellDrawable = renderCellDrawable(summary);
                        drawableMap.put(summary, cellDrawable);
                    } else {
                        cellDrawable = drawableMap.get(summary);
                    }

                    // The decorator turns this instant into a local date using the system default
                    // zone.
                    decorators.add(new CalendarDayDecorator(date.toDate(), cellDrawable));
                }

                // add each decorator to the data set
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    // Decorators touch views, so they must be added on the main thread.
                    @Override
                    public void run() {
                        // check that the activity is still alive
                        if (!HistoryCalendarActivity.this.isFinishing()) {

                            // done with heavy lifting of decorator calculations; the last
                            // load's decorators go first, so emptied days lose their cell
                            calendarView.removeDecorators();
                            calendarView.addDecorators(decorators);

                            // show calendar view
                            showOnlyView(calendarView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // set title
        setTitle(getString(R.string.history));

        // get progress bar
        progressBar = findViewById(R.id.progressBar);

        // get calendar and setup listeners for calendar
        calendarView = findViewById(R.id.calendarView);

        // setup calendar cell view
        calendarCellView = (RelativeLayout) getLayoutInflater().inflate(R.layout.view_calendar_cell, calendarView, false);
        // Looked up once here; renderCellDrawable only updates these views.
        qualityTextView = calendarCellView.findViewById(R.id.sleep_quality_tv);
        medicineIcon = calendarCellView.findViewById(R.id.medicine_iv);

        // listen for calendar day selection
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Deselect at once so a tap acts like a button and can be repeated on the same
                // day.
                calendarView.setDateSelected(date, false);
                // Midnight of the tapped day in the device time zone.
                Date dayClicked = date.getDate();

                // show add dialog
                Calendar now = Calendar.getInstance();
                Calendar dayClickedCal = new GregorianCalendar();
                dayClickedCal.setTime(dayClicked);
                // Keep the tapped date but use the current hour and minute; seconds and
                // milliseconds stay zero from midnight.
                dayClickedCal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                dayClickedCal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

                SleepUtils.showEntryOptionsDialog(HistoryCalendarActivity.this, dayClickedCal.getTimeInMillis());
            }
        });

        // setup ads
        LinearLayout adLayout = findViewById(R.id.adView);
        // Non-premium users get an AdView built in code; premium users get the container
        // collapsed.
        if (!BillingManager.getInstance().isPremium()) {
            adLayout.setVisibility(View.VISIBLE);
            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_unit_id));
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Size and unit id must both be set before loadAd.
            adView.setAdSize(SleepUtils.getWidthDpConfig(this));
            adView.loadAd(adRequest);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // action for action bar back button
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_add_log:
                SleepUtils.showLogTypeDialog(HistoryCalendarActivity.this, new Date());
                return true;

            // After opening the list, control falls through so the super result is returned.
            case R.id.action_list:
                Intent toListHistory = new Intent(this, HistoryListActivity.class);
                startActivity(toListHistory);
                // falls through to the default handling

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper has to be applied here, before any resources are resolved.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * On each resume, update data
     */

    @Override
    public void onResume() {
        super.onResume();
        // Reload on every resume so logs added or deleted elsewhere show up.
        loadEntries();
    }

    /**
     * Show a certain view, used as broad place for transition between progress bar and the calendar
     */
    private void showOnlyView(View toShow) {
        // Hide both candidates first so exactly one of them ends up visible.
        progressBar.setVisibility(View.GONE);
        calendarView.setVisibility(View.GONE);
        toShow.setVisibility(View.VISIBLE);
    }

    /**
     * Custom decorator class to draw over each calendar cell without fuss.
     */
    public class CalendarDayDecorator implements DayViewDecorator {
        /**
         * Local date in the system zone; compared by value in shouldDecorate.
         */
        private final CalendarDay day;
        private final BitmapDrawable drawable;

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Each decorator matches exactly one calendar day.
            if (day.equals(this.day)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void decorate(DayViewFacade facade) {
            facade.setBackgroundDrawable(drawable);
        }

        private CalendarDayDecorator(Date date, BitmapDrawable drawable) {
            // Convert through the system default zone so the day matches the key the entry was
            // grouped under.
            this.day = CalendarDay.from(date);
            this.drawable = drawable;
        }
    }

    /**
     * Format one day's log entries into a single string. Used as hash for lookup of bitmap
     */
    public String buildDaySummary(ArrayList entries, boolean hasMedicine) {
        String summary;

        // Summary format is count-hours-med or count-hours-nomed; e.g. logs of 14400000 ms and
        // 12600000 ms sum to 27000000 ms, which is 7.5 hours, giving "2-<hours>-nomed". The hours
        // text must not contain "-", because renderCellDrawable splits on it. A medicine-only day
        // gives "0-0-med".
        if (entries.size() == 1) {
            // return value
            summary = "1-" + SleepUtils.formatNumber(((SleepEntry)entries.get(0)).getSleepDuration() / 3600000.0, 1, false);
        } else if (entries.size() > 1) {
            // sum the sleep durations of all entries
            long sumDuration = 0;
            for (int i = 0; i < entries.size(); i++) {
                sumDuration = sumDuration + ((SleepEntry)entries.get(i)).getSleepDuration();
            }

            // return value
            summary = entries.size() + "-" + SleepUtils.formatNumber(sumDuration / 3600000.0, 1, false);
        } else {
            // no logs
            summary = "0-0";
        }

        // add if medicine was taken
        if (hasMedicine) {
            // The suffix keeps cache keys apart for days that differ only in medicine.
            return summary + "-med";
        } else {
            return summary + "-nomed";
        }
    }

    /**
     * Render data provided from summary string of days activity to drawable that gets used as
     * background in each day cell
     */
    public BitmapDrawable renderCellDrawable(String summaryString) {
        // split string into components
        String[] splitValues = summaryString.split("-");

        // check if at least one entry
        if (Integer.parseInt(splitValues[0]) > 0) {
            // Any logs: show total hours with an "h" suffix.
            qualityTextView.setVisibility(View.VISIBLE);
            qualityTextView.setText(splitValues[1] + "h");
        } else {
            // INVISIBLE rather than GONE still takes layout space, so the cell measures the same
            // with or without text.
            qualityTextView.setVisibility(View.INVISIBLE);
            qualityTextView.setText(splitValues[1]);
        }

        // medicine
        if (splitValues[2].equalsIgnoreCase("med")) {
            // The visibility is set in both branches because the shared view keeps the state from
            // the previous render.
            medicineIcon.setVisibility(View.VISIBLE);
        } else {
            medicineIcon.setVisibility(View.INVISIBLE);
        }

        // background
        calendarCellView.setBackground(ContextCompat.getDrawable(this, R.drawable.colour_tag_gray));

        // render bitmap
        calendarCellView.setDrawingCacheEnabled(true);
        // The cell is inflated unattached, so it must be measured and laid out by hand; otherwise
        // its size stays 0 and nothing draws.
        calendarCellView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendarCellView.layout(0, 0,
                calendarCellView
                        .getMeasuredWidth(),
                calendarCellView.getMeasuredHeight());
        // Build the cache without high quality before drawing the view to a bitmap.
        calendarCellView.buildDrawingCache(false);
        // Draws the laid-out cell at its measured size.
        Bitmap icon = PrintHelper.getInstance().drawViewToBitmap(calendarCellView);
        // Switch the cache off again so the next render starts fresh.
        calendarCellView.setDrawingCacheEnabled(false);

        // reduce bitmap to half width and height for performance gain
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, icon.getWidth() / 2, icon.getHeight() / 2, false);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scaledIcon.compress(Bitmap.CompressFormat.PNG, 0, bytes);
        // free the full size bitmap
        icon.recycle();

        // Wrap with resources so the drawable scales for the screen density; halving uses integer
        // division, e.g. 121x80 becomes 60x40.
        return new BitmapDrawable(getResources(), scaledIcon);
    }
}
