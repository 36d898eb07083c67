/*
 * Static helpers for a sleep tracker: preference reads and writes, number and date formatting, CSV
 * import and export of the sleep log table, dialogs that route to the log and medicine screens,
 * and chart data for MPAndroidChart. The chart builders share one flow: buildTimeline yields a
 * list of Dates, formatDateKey turns each Date and each entry's time into a period key with the
 * same groupBy, entries are bucketed by key, and each bucket's average becomes a point whose x is
 * the timeline index. Dialogs chain: showLogTypeDialog and showEntryOptionsDialog both lead to
 * showMedicineOptionsDialog for premium users. Preferences live in the default SharedPreferences
 * under keys from string resources.
 */
package app.sleep.util;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarono.sleeptracker.R;
import com.brarono.sleeptracker.activities.CreateMedicineEntryActivity;
import com.brarono.sleeptracker.activities.EditLogActivity;
import com.brarono.sleeptracker.activities.HistoryCalendarActivity;
import com.brarono.sleeptracker.activities.HistoryListActivity;
import com.brarono.sleeptracker.activities.StoreActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.model.Medication;
import app.model.MedicationDose;
import app.model.SleepEntry;
import app.sleeptracker.db.SleepDatabase;
import app.hash.Hashing;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import app.widget.AlertCellView;
import billing.BillingManager;
import com.google.android.gms.ads.AdSize;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Abstract with only static members, so callers use it through the class name and never create an
 * instance.
 */
public abstract class SleepUtils {

    /**
     * Reads the platform ANDROID_ID string from secure settings through the context's content
     * resolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * If the model already starts with the manufacturer (case ignored), only the model is
     * returned, so the manufacturer isn't printed twice. For example, manufacturer "acme" with
     * model "acme X1" gives "Acme X1", while model "X1" gives "Acme X1" through the else branch.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is upper-cased and the rest is left
     * as it is, so "iPhone" becomes "IPhone" and "Pixel" is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getGender(Context context) {
        // Falls back to "" when no gender has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_gender), "");
    }

    public static void setGender(Context context, String s) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.key_gender), s);
        // commit writes synchronously and returns only after the value is saved, unlike the apply
        // calls used by some other setters here.
        editor.commit();
    }

    /**
     * The search starts from the current time, so the result is never later than now, and an empty
     * list returns now. Each element that is not a SleepEntry is cast to MedicationDose, so a list
     * holding any other type throws ClassCastException; SleepEntry uses its bed time and
     * MedicationDose its dose date.
     */
    public static Date findEarliestDate(ArrayList dateObjects) {
        Calendar calMinDate = Calendar.getInstance();
        calMinDate.setTime(new Date());
        for (int i = 0; i < dateObjects.size(); i++) {
            Object object = dateObjects.get(i);
            Date dataDate;
            if (object instanceof SleepEntry) {
                dataDate = new Date(((SleepEntry) object).getBedTime());
            } else {
                dataDate = new Date(((MedicationDose) object).getDate());
            }
            Calendar calDataDate = Calendar.getInstance();
            calDataDate.setTime(dataDate);
            // Keeps the earlier Calendar; a date equal to the current minimum leaves the minimum
            // unchanged.
            if (calDataDate.before(calMinDate)) {
                calMinDate = calDataDate;
            }
        }
        return calMinDate.getTime();
    }

    /**
     * Returns the first item whose row id equals id, ignoring case, or null if none does.
     */
    public static Medication findMedicationById(Collection medicineTypes, String id) {
        // The raw collection is cast unchecked, so every element must be a Medication or the loop
        // throws ClassCastException.
        for (Medication medication : (Collection<Medication>) medicineTypes) {
            if (medication.getRowId().equalsIgnoreCase(id)) {
                return medication;
            }
        }
        return null;
    }

    /**
     * numberSigDigs picks the most fraction digits to show: 1, 2 or 3, and any other value formats
     * a whole number. The '#' patterns drop trailing zeros, so 3.14159 with 2 gives "3.14" and
     * 2.50 with 2 gives "2.5".
     */
    public static String formatNumber(double d, int numberSigDigs, boolean includeSign) {
        // always use '.' as the decimal separator, whatever the locale
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        final DecimalFormat formatter;
        switch (numberSigDigs) {
            case 1:
                formatter = new DecimalFormat("#.#");
                break;
            case 2:
                formatter = new DecimalFormat("#.##");
                break;
            case 3:
                formatter = new DecimalFormat("#.###");
                break;
            default:
                formatter = new DecimalFormat("#");
                break;
        }
        formatter.setDecimalFormatSymbols(symbols);
        // Only values above zero get a "+"; zero is printed without a sign and negative values
        // keep the "-" the formatter adds.
        if (includeSign) {
            // format, then prepend positive sign
            return ((d > 0 ? "+" : "") + formatter.format(d));
        } else {
            // format without sign
            return formatter.format(d);
        }
    }

    public static long getLastUpgradeTime(Activity activity) {
        // -1 is the marker for "never stored".
        long lastTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong(activity.getString(R.string.key_upgrade_last), -1);
        // The first call stores the current time, so the three-day reminder window in
        // isUpgradeReminderDue starts counting from the first check rather than being due at once.
        if (lastTime == -1) {
            // nothing stored yet, start counting from now
            setLastUpgradeTime(activity, System.currentTimeMillis());
            lastTime = System.currentTimeMillis();
        }
        return lastTime;
    }

    /**
     * Prefers the SIM's country, then the network's country, and returns a lower-cased two-letter
     * code when either is available. A value counts only if it is exactly two characters long.
     */
    public static String getSimCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return (simCountry.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return (networkCountry.toLowerCase(Locale.US));
                }
                // The failure results are plain descriptive strings, not country codes, so callers
                // receive a string in every case and must tell codes apart from these messages
                // themselves.
                return "non-CDMA fail";
            }
            return "network & sim both fail";
        } catch (Exception e) {
            // Any exception, for example a missing telephony service leading to a null manager, is
            // turned into its class name instead of being thrown.
            return e.getClass().getCanonicalName();
        }
    }

    /**
     * Reads versionName for this app's own package; "0.0" is returned when the lookup throws.
     */
    public static String getAppVersion(Context context) {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            version = "0.0";
        }
        return version;
    }

    /**
     * Hashes the long value with the sha256 function from Hashing; the same time gives the same
     * string each time.
     */
    public static String hashTime(long timeInMillis) {
        return Hashing.sha256()
                .hashLong(timeInMillis)
                .toString();
    }

    /**
     * Shows a progress dialog, reads every CSV row into memory, treats the first row as the column
     * names and inserts each later row as a SleepEntry built from those names and values. A toast
     * reports the count on success or a format hint on failure, and the dialog is dismissed in
     * both cases.
     */
    public static void importCsv(final Activity activity, Uri selectedUri) {
        // progress dialog
        final ProgressDialog progDialog = new ProgressDialog(activity);
        progDialog.setMessage("importing data...");
        progDialog.show();

        CSVReader csvReader;
        try {
            // Content Uris, such as those from the system file picker, are opened through the
            // content resolver; any other scheme is treated as a plain file path taken from the
            // Uri.
            if ("content".equals(selectedUri.getScheme())) {
                // content provider uri, use inputStream
                InputStream inputStream = activity.getContentResolver().openInputStream(selectedUri);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                csvReader = new CSVReader(inputStreamReader);
            } else {
                // directly file reference
                File file = new File(selectedUri.getPath());
                FileReader fileReader = new FileReader(file);
                csvReader = new CSVReader(fileReader);
            }
            ArrayList rows = new ArrayList<>();
            String[] nextLine;
            while ((nextLine = csvReader.readNext()) != null) {
                rows.add(nextLine);
            }
            csvReader.close();

            // The header row is not counted, so a file with a header and 10 rows sets the maximum
            // to 10.
            progDialog.setMax(rows.size() - 1);

            // An empty file has no row 0, so this throws IndexOutOfBoundsException and the failure
            // toast is shown.
            String[] keys = (String[]) rows.get(0);
            for (int i = 1; i < rows.size(); i++) {
                String[] entries = (String[]) rows.get(i);
                // Each insert happens as its row is read, so an exception on a later row stops the
                // import with the earlier rows already stored.
                SleepEntry entry = new SleepEntry(keys, entries);
                SleepDatabase.getInstance(activity).insertLog(entry);
                progDialog.setProgress(i - 1);
            }

            // The count is every row after the header, taken from the list size rather than from
            // the inserts.
            Toast.makeText(activity, "Imported " + (rows.size() - 1) + " entries!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "failed to import file. Perhaps it is in the wrong format.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        progDialog.dismiss();
    }

    /**
     * Returns false in every case.
     */
    public static boolean isLegacyMode() {
        return false;
    }

    /**
     * Compares year, month and day in each DateTime's own zone and ignores the time of day, so
     * 00:05 and 23:55 on the same date are the same day.
     */
    public static boolean isSameDay(DateTime date1, DateTime date2) {
        return date1.getYear() == date2.getYear() && date1.getMonthOfYear() == date2.getMonthOfYear() && date1.getDayOfMonth() == date2.getDayOfMonth();
    }

    /**
     * The five part getters return fields of Constants; getFullKey joins them.
     */
    public static String getKeyPart1() {
        return Constants.keyPart1;
    }

    public static String getKeyPart2() {
        return Constants.keyPart2;
    }

    public static String getKeyPart3() {
        return Constants.keyPart3;
    }

    public static String getKeyPart4() {
        return Constants.keyPart4;
    }

    public static String getKeyPart5() {
        return Constants.keyPart5;
    }

    /**
     * Percent change relative to previous, signed by formatNumber. For example current 120 and
     * previous 100 give (120 - 100) / 100 * 100 = 20, printed as "+20"; current 90 gives -10,
     * printed as "-10". A previous value of 0 gives "N/A" instead of dividing by zero.
     */
    public static String formatPercentChange(double current, double previous, int numberSigDigs) {
        if (previous != 0) {
            double percentChange = (current - previous) / previous * 100;
            return formatNumber(percentChange, numberSigDigs, true);
        } else {
            return "N/A";
        }
    }

    /**
     * A bedtime's ms since midnight, where a time before noon counts as after midnight: 00:30
     * gives 24:30, so bedtimes either side of midnight average near it.
     */
    public static long nightTimeOfDay(long timeOfDay) {
        // Twelve hours is 43,200,000 ms; 00:30 is 1,800,000 ms, which becomes 88,200,000 ms after
        // adding a day of 86,400,000 ms. Noon itself and later are returned unchanged.
        return timeOfDay < TimeUnit.HOURS.toMillis(12) ? timeOfDay + TimeUnit.DAYS.toMillis(1) : timeOfDay;
    }

    /**
     * A zero divisor gives 0 rather than Infinity or NaN, so 5 / 0 returns 0 and 5 / 2 returns
     * 2.5.
     */
    public static double safeDivide(double n, double d) {
        if (d == 0) {
            return 0;
        } else {
            return n / d;
        }
    }

    // strips . $ [ ] # / { } and quotes, then trims
    public static String sanitizeKey(String input) {
        // The characters are removed wherever they occur, and the trim runs last, so " a.b "
        // becomes "ab". A null input throws NullPointerException on the first replace.
        return input.replace(".", "")
                .replace("$", "")
                .replace("[", "")
                .replace("]", "")
                .replace("#", "")
                .replace("/", "")
                .replace("{", "")
                .replace("}", "")
                .replace("\"", "")
                .replace("'", "")
                .trim();
    }

    /**
     * apply saves in the background and returns at once, unlike the commit calls in setGender and
     * setBirthday.
     */
    public static void setAnalysisVisited(Context context, boolean visited) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.key_analysis_visited), visited);
        editor.apply();
    }

    /**
     * Stored as given; getBirthday returns "" until this has been called.
     */
    public static void setBirthday(Context context, String s) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.key_birthday), s);
        editor.commit();
    }

    /**
     * Stores the whole set under one key, replacing the previous set; getConditionList reads it
     * back with any empty string removed.
     */
    public static void setConditionList(Context context, Set s) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(context.getString(R.string.key_condition_list), s);
        editor.apply();
    }

    /**
     * Written with apply, so a read right after this call in the same process sees the new value
     * from the in-memory copy.
     */
    public static void setLastUpgradeTime(Activity activity, long time) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(activity.getString(R.string.key_upgrade_last), time).apply();
    }

    /**
     * Package-private entry point used after a delete in showEntryOptionsDialog; it just
     * delegates.
     */
    static void restartActivity(final Activity activity) {
        launchSameActivity(activity);
    }

    /**
     * Starts an intent for the activity's own class with FLAG_ACTIVITY_REORDER_TO_FRONT, which
     * brings an existing instance of that class in the task to the front instead of adding a new
     * copy on top.
     */
    private static void launchSameActivity(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Returns the Dates that the chart builders turn into keys and x positions. With
     * isYearSelected, dataObjects and groupBy are not used. Otherwise dataObjects goes to
     * findEarliestDate, so it must hold SleepEntry or MedicationDose objects, and groupBy must not
     * be null because the switch on a null string throws NullPointerException.
     */
    public static ArrayList buildTimeline(ArrayList dataObjects, String groupBy, boolean isYearSelected) {
        ArrayList<Date> timeline = new ArrayList<>();

        if (isYearSelected) {
            // one date per month of the year
            Calendar currentDate = Calendar.getInstance();
            // The year is fixed and the time set to midnight; only the month changes in the loop,
            // from 0 to 11, so the list has 12 dates.
            currentDate.set(Calendar.YEAR, 2019);
            currentDate.set(Calendar.MONTH, Calendar.JANUARY);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            for (int i = 0; i < 12; i++) { // loop through months
                currentDate.set(Calendar.MONTH, i);
                timeline.add(currentDate.getTime());
            }
        } else {
            // from the earliest entry up to the end of today, stepping by the grouping period
            Calendar currentDate = Calendar.getInstance();
            Calendar maxDate = Calendar.getInstance();

            currentDate.setTime(findEarliestDate(dataObjects));
            // The walk starts at midnight of the earliest entry's day, so the first key matches
            // that entry's period for day grouping.
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            maxDate.setTime(new Date());
            // With a lenient Calendar, hour 24 rolls over to 00:00 of the next day, so the end
            // bound is the midnight that ends today.
            maxDate.set(Calendar.HOUR_OF_DAY, 24);
            maxDate.set(Calendar.MINUTE, 0);
            maxDate.set(Calendar.SECOND, 0);
            maxDate.set(Calendar.MILLISECOND, 0);

            // Run While Current Date is Before or Equal to the Max Date
            while (currentDate.getTimeInMillis() <= maxDate.getTimeInMillis()) {
                // Add Date to List
                timeline.add(currentDate.getTime());

                // step by the grouping period, a week by default
                switch (groupBy) {
                    case "day":
                        // Adding 1 to DAY_OF_WEEK moves forward one day, and adding 1 to
                        // WEEK_OF_MONTH moves forward seven days, crossing month boundaries as
                        // needed.
                        currentDate.add(Calendar.DAY_OF_WEEK, 1);
                        break;
                    case "week":
                        currentDate.add(Calendar.WEEK_OF_MONTH, 1);
                        break;
                    case "month":
                        currentDate.add(Calendar.MONTH, 1);
                        break;
                    default:
                        currentDate.add(Calendar.WEEK_OF_MONTH, 1);
                        break;
                }
            }
            // One more step is appended after the loop, so the list ends one period past the end
            // bound; in the "day" example above it has five dates.
            timeline.add(currentDate.getTime());
        }

        return timeline;
    }

    /**
     * Concatenates the parts in the order 5, 1, 2, 3, 4, not in numeric order.
     */
    public static String getFullKey() {
        return getKeyPart5() + getKeyPart1() + getKeyPart2() + getKeyPart3() + getKeyPart4();
    }

    /**
     * True once more than 3 days (259,200,000 ms) have passed since the stored time. The first
     * call ever stores the current time through getLastUpgradeTime and therefore returns false.
     */
    public static boolean isUpgradeReminderDue(Activity activity) {
        return (System.currentTimeMillis() - getLastUpgradeTime(activity) > TimeUnit.DAYS.toMillis(3));
    }

    /**
     * numSeries is not used; every caller gets 0.75, which leaves a 0.25 gap between bars at an x
     * granularity of 1.
     */
    public static float getBarWidth(int numSeries) {
        return 0.75f;
    }

    /**
     * Asks for confirmation first, then opens a chooser for any file type. The picked Uri comes
     * back to the activity's onActivityResult under importCsvCode; importCsv accepts both content
     * and file Uris. Choosing "no" only closes the dialog.
     */
    public static void showImportDialog(final Activity activity, final int importCsvCode) {
        new AlertDialog.Builder(activity).setTitle("Import database").setMessage("Warning: importing will overwrite any duplicate entries you have. Are you sure you want to continue?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getIntent.setType("*/*");

                Intent chooserIntent = Intent.createChooser(getIntent, "Select your .csv file to import...");
                activity.startActivityForResult(chooserIntent, importCsvCode);
            }
        }).setNegativeButton(R.string.no, null).create().show();
    }

    /**
     * clear removes any data already on the chart before it is styled. The left axis starts at 0
     * and the x axis steps by 1, one label per timeline index; the right axis is hidden. Touch
     * stays on while drag, scale and pinch are off, so taps can highlight bars but the view never
     * pans or zooms. styleCombinedChart and styleLineChart apply the same settings to their chart
     * types.
     */
    public static void styleBarChart(BarChart barChart) {
        barChart.invalidate();
        barChart.clear();

        barChart.getLegend().setWordWrapEnabled(true);
        // enable touch gestures
        barChart.setTouchEnabled(true);
        barChart.setDescription(null);

        barChart.getAxisLeft().setAxisMinimum(0f);
        barChart.getXAxis().setGranularity(1f);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getAxisLeft().setDrawGridLines(false);

        barChart.getAxisRight().setEnabled(false);

        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setPinchZoom(false);
    }

    /**
     * Uses the same pattern and locale as parseDateTime, so round trips keep the time to the
     * minute and drop seconds. Returns null on failure.
     */
    public static String formatDateTime(long time) {
        Date date = new Date(time);
        String result;
        try {
            // format the output as desired
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            result = sdf.format(date);
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    public static void styleCombinedChart(CombinedChart combinedChart) {
        combinedChart.invalidate();
        combinedChart.clear();

        combinedChart.getLegend().setWordWrapEnabled(true);
        // enable touch gestures
        combinedChart.setTouchEnabled(true);
        combinedChart.setDescription(null);

        combinedChart.getAxisLeft().setAxisMinimum(0f);
        combinedChart.getXAxis().setGranularity(1f);
        combinedChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        combinedChart.getXAxis().setDrawGridLines(false);
        combinedChart.getAxisLeft().setDrawGridLines(false);

        combinedChart.getAxisRight().setEnabled(false);

        combinedChart.setDragEnabled(false);
        combinedChart.setScaleEnabled(false);
        combinedChart.setPinchZoom(false);
    }

    /**
     * Builds the period key that groups entries: "yyyyMMdd" for day, null or any unknown value,
     * "yyyyMM" for month, and "xxxxww" for week, where xxxx is the ISO week-year and ww the week
     * within it. A late-December day can fall in week 01 of the next week-year and so gets that
     * year in its key. The keys are fixed-width digits, so comparing them as strings orders them
     * in time. The DateTime uses the default zone.
     */
    public static String formatDateKey(long millis, String groupBy) {
        DateTime time = new DateTime(millis);
        String result;
        try {
            if (groupBy == null) {
                result = time.toString(DateTimeFormat.forPattern("yyyyMMdd"));
            } else if (groupBy.equals("day")) {
                result = time.toString(DateTimeFormat.forPattern("yyyyMMdd"));
            } else if (groupBy.equals("week")) {
                result = time.toString(DateTimeFormat.forPattern("xxxxww"));
            } else if (groupBy.equals("month")) {
                result = time.toString(DateTimeFormat.forPattern("yyyyMM"));
            } else {
                result = time.toString(DateTimeFormat.forPattern("yyyyMMdd"));
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    public static void styleLineChart(LineChart lineChart) {
        lineChart.invalidate();
        lineChart.clear();

        lineChart.getLegend().setWordWrapEnabled(true);
        // enable touch gestures
        lineChart.setTouchEnabled(true);
        lineChart.setDescription(null);

        lineChart.getAxisLeft().setAxisMinimum(0f);
        lineChart.getXAxis().setGranularity(1f);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getAxisLeft().setDrawGridLines(false);

        lineChart.getAxisRight().setEnabled(false);

        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setPinchZoom(false);
    }

    /**
     * Uses the default locale, so the month abbreviation follows the device language, unlike
     * formatDateTime, which fixes Locale.US.
     */
    public static String formatDateLabel(long time) {
        Date date = new Date(time);
        String result;
        try {
            // format the output as desired
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            result = sdf.format(date);
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Lists the day's sleep logs and medicine doses, each sorted from earliest to latest, each
     * with an edit action and a delete action, then adds a cell to create a sleep log and a cell
     * for medicine that depends on premium status. The dialog is created before the cells so each
     * listener can dismiss it.
     */
    public static void showEntryOptionsDialog(final Activity activity, final long date) {
        ArrayList logsForDay = SleepDatabase.getInstance(activity).getLogsForDay(date);
        Collections.sort(logsForDay, new Comparator<SleepEntry>() {
            @Override
            public int compare(SleepEntry log, SleepEntry t1) {
                return Long.compare(log.getBedTime(), t1.getBedTime());
            }
        });
        ArrayList meds = SleepDatabase.getInstance(activity).getMedicineEntriesForDay(date);
        Collections.sort(meds, new Comparator<MedicationDose>() {
            @Override
            public int compare(MedicationDose me1, MedicationDose me2) {
                return Long.compare(me1.getDate(), me2.getDate());
            }
        });
        Class prevClass = activity.getClass();
        final String parent;
        // parent tells the create screens where they were opened from: "history" from either
        // history screen, "home" from anywhere else.
        if (prevClass.equals(HistoryListActivity.class) || prevClass.equals(HistoryCalendarActivity.class)) {
            parent = "history";
        } else {
            parent = "home";
        }
        View alertView = activity.getLayoutInflater().inflate(R.layout.view_alert_cell_options, null, false);
        ViewGroup alertViewGroup = alertView.findViewById(R.id.alert_content);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(alertView).create();
        for (final SleepEntry entry : (ArrayList<SleepEntry>) logsForDay) {
            AlertCellView cellView = new AlertCellView(activity);
            cellView.setText(SleepUtils.formatTime(entry.getBedTime()) + " - " + SleepUtils.formatTime(entry.getWakeTime())
                    + ", " + activity.getString(R.string.sleep_quality).toLowerCase() + " " + entry.getSleepQuality());
            // Action 1 opens the edit screen with the log's row id; only "id" is passed, not
            // "parent".
            cellView.setAction(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent editIntent = new Intent(activity, EditLogActivity.class);
                    editIntent.putExtra("id", entry.getRowId());
                    activity.startActivity(editIntent);
                    dialog.dismiss();
                }
            });
            cellView.setAction(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is deleted before restartActivity brings the screen forward, and the
                    // dialog is dismissed last.
                    SleepDatabase.getInstance(activity).deleteLog(entry);
                    SleepUtils.restartActivity(activity);
                    dialog.dismiss();
                }
            });
            alertViewGroup.addView(cellView);
        }
        for (final MedicationDose medicineEntry : (ArrayList<MedicationDose>) meds) {
            AlertCellView cellView = new AlertCellView(activity);
            String string = SleepUtils.formatTime(medicineEntry.getDate()) + ", " + medicineEntry.getMedicationName(activity);
            // A dose with no dosage shows only time and name; otherwise the dosage is appended
            // with "mg".
            if (medicineEntry.getDosage() != null) {
                string = string + " " + medicineEntry.getDosage() + "mg";
            }
            cellView.setText(string);
            cellView.setAction(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, CreateMedicineEntryActivity.class);
                    intent.putExtra("id", medicineEntry.getRowId());
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
            cellView.setAction(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SleepDatabase.getInstance(activity).deleteMedicineEntry(medicineEntry);
                    SleepUtils.restartActivity(activity);
                    dialog.dismiss();
                }
            });
            alertViewGroup.addView(cellView);
        }
        AlertCellView newSleepLogAlertView = new AlertCellView(activity);
        newSleepLogAlertView.setText(activity.getString(R.string.sleep_log));
        // Starts a new sleep log for the dialog's day, passing both parent and the date in
        // milliseconds.
        newSleepLogAlertView.setAction(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createLogIntent = new Intent(activity, EditLogActivity.class);
                createLogIntent.putExtra("parent", parent);
                createLogIntent.putExtra("date", date);
                activity.startActivity(createLogIntent);
                dialog.dismiss();
            }
        });
        alertViewGroup.addView(newSleepLogAlertView);
        // Premium is checked once, when the dialog is built. Premium users go to the medicine
        // options dialog; others go to the store with a "source" extra naming where they came
        // from.
        if (BillingManager.getInstance().isPremium()) {
            AlertCellView newMedicineAlertView = new AlertCellView(activity);
            newMedicineAlertView.setText(activity.getString(R.string.log_medicine));
            newMedicineAlertView.setDividerVisible(false);
            newMedicineAlertView.setAction(0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SleepUtils.showMedicineOptionsDialog(activity, parent, date);
                    dialog.dismiss();
                }
            });
            alertViewGroup.addView(newMedicineAlertView);
        } else {
            AlertCellView newMedicineAlertView = new AlertCellView(activity);
            newMedicineAlertView.setText(activity.getString(R.string.log_medicine));
            newMedicineAlertView.setDividerVisible(false);
            newMedicineAlertView.setAction(4, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent unlockIntent = new Intent(activity, StoreActivity.class);
                    unlockIntent.putExtra("source", "create_log_medicine");
                    activity.startActivity(unlockIntent);
                    dialog.dismiss();
                }
            });
            alertViewGroup.addView(newMedicineAlertView);
        }

        dialog.show();
    }

    /**
     * 12-hour time with an AM/PM marker in the default locale, for example "9:05 PM"; the date is
     * not shown.
     */
    public static String formatTime(long time) {
        Date date = new Date(time);
        String result;
        try {
            // format the output as desired
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
            result = sdf.format(date);
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Offers a sleep log or a medicine log for the given date. The lock icon shows only for
     * non-premium users, and premium status is checked again on click, so a purchase made while
     * the dialog is open takes effect at once.
     */
    public static void showLogTypeDialog(final Activity activity, final Date date) {
        Class prevClass = activity.getClass();
        final String parent;
        if (prevClass.equals(HistoryListActivity.class) || prevClass.equals(HistoryCalendarActivity.class)) {
            parent = "history";
        } else {
            parent = "home";
        }
        View alertView = activity.getLayoutInflater().inflate(R.layout.view_alert_log_type, null);
        View sleepOptionView = alertView.findViewById(R.id.create_log);
        final View medicineOptionView = alertView.findViewById(R.id.alert_medicine);
        ImageView medicineLockIv = alertView.findViewById(R.id.lock_iv);
        if (!BillingManager.getInstance().isPremium()) {
            medicineLockIv.setVisibility(View.VISIBLE);
        } else {
            medicineLockIv.setVisibility(View.GONE);
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(alertView).create();
        sleepOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View self) {
                Intent createLogIntent = new Intent(activity, EditLogActivity.class);
                createLogIntent.putExtra("parent", parent);
                createLogIntent.putExtra("date", date.getTime());
                activity.startActivity(createLogIntent);
                dialog.dismiss();
            }
        });
        medicineOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View self) {
                // The dialog is dismissed before the next one opens, so the two are never on
                // screen together.
                if (BillingManager.getInstance().isPremium()) {
                    dialog.dismiss();
                    showMedicineOptionsDialog(activity, parent, date.getTime());
                } else {
                    Intent unlockIntent = new Intent(activity, StoreActivity.class);
                    unlockIntent.putExtra("source", "create_log_medicine");
                    activity.startActivity(unlockIntent);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * With no stored doses, the blank medicine screen opens directly and no dialog is shown.
     * Otherwise the dialog offers copies of up to five distinct past doses, in the order
     * getAllMedicineEntries returns them, plus a "New entry" cell; both paths pass parent and
     * date.
     */
    public static void showMedicineOptionsDialog(final Activity activity, final String parent, final long date) {
        // check if user has existing medicine logs
        ArrayList entries = SleepDatabase.getInstance(activity).getAllMedicineEntries();
        Set options = new HashSet<>();
        if (entries.size() > 0) {
            View alertView = activity.getLayoutInflater().inflate(R.layout.view_alert_cell_options, null, false);
            ViewGroup alertViewGroup = alertView.findViewById(R.id.alert_content);
            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(alertView).create();
            // The loop stops at the end of the list or once five distinct labels exist. Doses with
            // the same name and dosage share one label, so doses A 10mg, A 10mg and B give two
            // copy cells.
            for (int i = 0; i < entries.size() && options.size() < 5; i++) {
                // offer up to 5 distinct existing entries to copy
                final MedicationDose entry = (MedicationDose) entries.get(i);
                String op = entry.getMedicationName(activity);
                if (entry.getDosage() != null) {
                    op += ", " + entry.getDosage() + "mg";
                }
                if (!options.contains(op)) {
                    options.add(op);
                    AlertCellView cellView = new AlertCellView(activity);
                    cellView.setText("Copy " + op);
                    cellView.setAction(2, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(activity, CreateMedicineEntryActivity.class);
                            intent.putExtra("parent", parent);
                            intent.putExtra("date", date);
                            // The whole dose object travels as the "entryCopy" extra, so the
                            // create screen can fill its fields from it.
                            intent.putExtra("entryCopy", entry);
                            activity.startActivity(intent);
                        }
                    });
                    alertViewGroup.addView(cellView);
                }
            }

            AlertCellView newCell = new AlertCellView(activity);
            newCell.setText("New entry");
            newCell.setDividerVisible(false);
            newCell.setAction(0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, CreateMedicineEntryActivity.class);
                    intent.putExtra("parent", parent);
                    intent.putExtra("date", date);
                    activity.startActivity(intent);
                }
            });
            alertViewGroup.addView(newCell);

            dialog.show();
        } else {
            // no existing entries, open a blank one
            Intent intent = new Intent(activity, CreateMedicineEntryActivity.class);
            intent.putExtra("parent", parent);
            intent.putExtra("date", date);
            activity.startActivity(intent);
        }
    }

    /**
     * Reverses formatDateTime with the same pattern and locale. parse(String) reads from the start
     * and ignores any text after the match, so a string with seconds appended still parses to the
     * minute; a string that doesn't match returns null.
     */
    public static Date parseDateTime(String dateTimeString) {
        Date result;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            result = format.parse(dateTimeString);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses formatDateKey using the same patterns. Joda throws IllegalArgumentException for a
     * string that doesn't match; nothing here catches it. A day starts at its first instant, which
     * is 01:00 where the clocks skip midnight.
     */
    public static DateTime parseDateKey(String dateString, String groupBy) {
        if (groupBy == null) {
            // Day keys and null parse to a LocalDate first and then take that day's first instant
            // in the default zone.
            return DateTimeFormat.forPattern("yyyyMMdd").parseLocalDate(dateString).toDateTimeAtStartOfDay();
        } else if (groupBy.equals("day")) {
            return DateTimeFormat.forPattern("yyyyMMdd").parseLocalDate(dateString).toDateTimeAtStartOfDay();
        } else if (groupBy.equals("week")) {
            // Week and month keys parse straight to a DateTime in the default zone, with fields
            // missing from the key taken from Joda's defaults.
            return DateTimeFormat.forPattern("xxxxww").parseDateTime(dateString);
        } else if (groupBy.equals("month")) {
            return DateTimeFormat.forPattern("yyyyMM").parseDateTime(dateString);
        } else {
            return DateTimeFormat.forPattern("yyyyMMdd").parseDateTime(dateString);
        }
    }

    /**
     * Exports the log table as CSV after asking for WRITE_EXTERNAL_STORAGE through Dexter. All
     * work happens in the grant callback: write the file, ask the media scanner to index it, then
     * offer it through a share chooser. A denial only shows a toast, and only when the denial is
     * permanent.
     */
    public static void exportCsv(final Activity activity) {
        Dexter.withActivity(activity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // A null groupBy gives the day key, so one export per day keeps the same name and
                // a second export that day replaces the first.
                String filename = "sleep_tracker_export_" + SleepUtils.formatDateKey(System.currentTimeMillis(), null) + ".csv";
                String baseDir = android.os.Environment.getExternalStorageDirectory().getPath();
                String filePath = baseDir + File.separator + filename;
                final File newFile = new File(filePath);

                try {
                    // An existing file with that name is deleted first so createNewFile starts
                    // from an empty file.
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    boolean created = newFile.createNewFile();
                    if (!created) Log.d("", "Failed to create file");

                    CSVWriter csvWriter = new CSVWriter(new FileWriter(newFile));
                    // Rows are written newest first.
                    String selectQuery = "SELECT * FROM log_table ORDER BY date DESC";
                    SQLiteDatabase db = SleepDatabase.getInstance(activity).getReadableDatabase();
                    Cursor cursor = db.rawQuery(selectQuery, null);

                    // The header row is the table's column names, which gives the CSV its column
                    // keys.
                    csvWriter.writeNext(cursor.getColumnNames());

                    while (cursor.moveToNext()) { //Returns false if cursor is at the last row
                        ArrayList rowData = new ArrayList();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            // Columns 1, 2 and 3 hold times in milliseconds and are written as
                            // "yyyy-MM-dd HH:mm", so seconds are dropped; a null in one of these
                            // columns makes parseLong throw, which ends the export with the
                            // failure toast.
                            if (i == 1 || i == 2 || i == 3) {
                                // human readable date in gregorian calendar
                                String dateLabel = SleepUtils.formatDateTime(Long.parseLong(cursor.getString(i)));
                                rowData.add(dateLabel);
                            } else {
                                String res = cursor.getString(i);
                                // Other null cells are written as empty strings.
                                if (res == null)
                                    res = "";
                                rowData.add(res);
                            }
                        }
                        // convert array list to String[] and write to csv file
                        csvWriter.writeNext((String[]) rowData.toArray(new String[rowData.size()]));
                    }
                    csvWriter.close();
                    cursor.close();

                    // notify file system of new file so it is visible over mtp
                    MediaScannerConnection.scanFile(activity, new String[]{filePath}, null, null);

                    String sendType = "csv";
                    // The file Uri goes in EXTRA_STREAM with a text/csv type.
                    Uri uri = Uri.fromFile(newFile);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/" + sendType);
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent ic = Intent.createChooser(i, "Send .csv backup to...");

                    // The chooser starts only if some activity can handle the send intent;
                    // otherwise the file is still written but nothing opens.
                    if (i.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(ic);
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "failed to export file.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if (response.isPermanentlyDenied()) {
                    // Permission is denied permanently
                    Toast.makeText(activity, "Storage permission is required to export your data to file", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // The request continues without showing a rationale first.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Averages bed time hours per period and plots them in orange at the index of each matching
     * timeline date. Periods with no entries get no point, so the line has gaps. Entries whose
     * period key isn't in the timeline are skipped.
     */
    public static LineDataSet createBedTimeDataSet(ArrayList sleepEntries, ArrayList timeline, Context context, String groupBy) {
        // Line 1 for Bed time Data
        ArrayList set1_entries = new ArrayList<Entry>();
        // Comparable Keys for each entry in timeline
        ArrayList timelineKeys = new ArrayList<String>();
        HashMap bedTimeAvg = new HashMap<String, Integer>();
        HashMap bedTimeCount = new HashMap<String, Integer>();
        for (Date date : (ArrayList<Date>) timeline) {
            // The keys keep timeline order, so a key's position in this list is the x value used
            // below.
            timelineKeys.add(formatDateKey(date.getTime(), groupBy));
        }

        for (int i = 0; i < sleepEntries.size(); i++) {
            SleepEntry entry = (SleepEntry) sleepEntries.get(i);
            String key = formatDateKey(entry.getBedTime(), groupBy);
            // contains is a linear search over the keys, once per entry.
            if (timelineKeys.contains(key)) {
                // Hours are truncated before they are summed. For example, bed times of 22:40 and
                // 23:10 add 22 + 23 = 45 over 2 entries, which plots 22.5. An hour before noon
                // counts as after midnight, so 23:10 and 00:40 add 23 + 24 and plot 23.5.
                bedTimeAvg.put(key, (IntUtils.orZero((Integer) bedTimeAvg.get(key)) + (int) TimeUnit.MILLISECONDS.toHours(nightTimeOfDay(entry.getBedTimeOfDay()))));
                bedTimeCount.put(key, (IntUtils.orZero((Integer) bedTimeCount.get(key)) + 1));
            }
        }

        for (int t = 0; t < timelineKeys.size(); t++) {
            String key = (String) timelineKeys.get(t);
            Integer bedTimeHour = (Integer) bedTimeAvg.get(key);
            Integer count = (Integer) bedTimeCount.get(key);
            if (bedTimeHour != null && count != null) {
                // The float cast makes the division fractional, so 45 over 2 entries plots 22.5
                // rather than 22.
                Entry dataPoint = new Entry(t, (float) bedTimeHour / count);
                set1_entries.add(dataPoint);
            }
        }
        LineDataSet set1 = new LineDataSet(set1_entries, "Bed time");
        set1.setColor(ContextCompat.getColor(context, R.color.chart_orange));
        set1.setCircleColor(ContextCompat.getColor(context, R.color.chart_orange));
        set1.setCircleColorHole(ContextCompat.getColor(context, R.color.chart_orange));
        // A hole radius of 0 draws the points as solid circles.
        set1.setCircleHoleRadius(0);
        return set1;
    }

    /**
     * Builds sample bar data: 10 bars at x 0 to 9, each stacked with one random value in [0, 10)
     * per series label, each label prefixed with prefix and a space. A single label names the
     * whole data set; several labels become stack labels, one color each.
     */
    public static BarData createPlaceholderBarData(Context context, String[] seriesLabels, String prefix) {
        // sub labels
        String[] labels = new String[seriesLabels.length];
        for (int i = 0; i < seriesLabels.length; i++) {
            labels[i] = prefix + " " + seriesLabels[i];
        }

        // entries
        ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            float[] vals = new float[labels.length];
            for (int j = 0; j < labels.length; j++) {
                Random rand = new Random();
                float value = rand.nextFloat() * 10.0f;
                vals[j] = value;
            }
            entries.add(new BarEntry(i, vals));
        }

        BarDataSet set = new BarDataSet(entries, "");
        if (labels.length == 1) {
            set.setLabel(labels[0]);
        } else {
            set.setStackLabels(labels);
        }
        set.setColors(getChartColorSubset(context, labels.length));

        List<IBarDataSet> chartDataSets = new ArrayList<>();
        chartDataSets.add(set);

        BarData data = new BarData(chartDataSets);
        data.setBarWidth(SleepUtils.getBarWidth(chartDataSets.size()));

        return data;
    }

    /**
     * Builds sample line data: 10 points at x 0 to 9, each with a random whole number from 0 to 9.
     * color is a color resource id and is resolved through the context.
     */
    public static LineDataSet createPlaceholderLineDataSet(Context context, String label, int color) {
        ArrayList set1_entries = new ArrayList<Entry>();
        for (int i = 0; i < 10; i++) {
            Random rand = new Random();
            Entry dataPoint = new Entry(i, rand.nextInt(10));
            set1_entries.add(dataPoint);
        }
        LineDataSet set1 = new LineDataSet(set1_entries, label);
        set1.setColor(ContextCompat.getColor(context, color));
        set1.setCircleColor(ContextCompat.getColor(context, color));
        set1.setCircleColorHole(ContextCompat.getColor(context, color));
        return set1;
    }

    /**
     * Counts doses per period and per medication name and builds one stacked bar per timeline
     * period that has doses, at that period's timeline index. Stack slots follow the order of
     * getAllMedicineTypes, so with types [A, B, C] and, in one week, two doses of A and one of B,
     * the bar is [2, 1, 0].
     */
    public static BarData createMedicineBarData(ArrayList medicineEntries, ArrayList timeline, Context context, String groupBy) {
        // Medicine Taken Data
        HashMap medicineTakenCount = new HashMap<String, HashMap<String, Integer>>();
        ArrayList med_entries = new ArrayList<BarEntry>();
        ArrayList med_labels = new ArrayList<String>();
        ArrayList medicineTypes = SleepDatabase.getInstance(context).getAllMedicineTypes();
        ArrayList timelineKeys = new ArrayList<String>();
        for (Date date : (ArrayList<Date>) timeline) {
            timelineKeys.add(formatDateKey(date.getTime(), groupBy));
        }
        for (Medication medication : (ArrayList<Medication>) medicineTypes) {
            med_labels.add(medication.getName());
        }

        for (int i = 0; i < medicineEntries.size(); i++) {
            MedicationDose medicineEntry = (MedicationDose) medicineEntries.get(i);
            String key = formatDateKey(medicineEntry.getDate(), groupBy);
            if (timelineKeys.contains(key)) {
                // A dose is linked to its type through its medication id.
                Medication medication = SleepUtils.findMedicationById(medicineTypes, medicineEntry.getMedicationId());
                if (medication != null && !medication.getName().isEmpty()) {
                    // match found
                    HashMap med_breakdown = (HashMap) medicineTakenCount.get(key);
                    if (med_breakdown == null) {
                        med_breakdown = new HashMap<String, Integer>();
                    }
                    med_breakdown.put(medication.getName(), (IntUtils.orZero((Integer) med_breakdown.get(medication.getName())) + 1));
                    medicineTakenCount.put(key, med_breakdown);
                }
            }
        }

        for (int i = 0; i < timelineKeys.size(); i++) {
            // An index whose key has no counts is skipped, so no zero-height bar is added there.
            HashMap med_breakdown = (HashMap) medicineTakenCount.get((String) timelineKeys.get(i));
            if (med_breakdown != null && !med_breakdown.isEmpty()) {
                // this timeline entry has at least one medicine logged
                float[] vals = new float[med_labels.size()];
                for (int j = 0; j < med_labels.size(); j++) {
                    vals[j] = (IntUtils.orZero((Integer) med_breakdown.get((String) med_labels.get(j))));
                }
                med_entries.add(new BarEntry(i, vals));
            }
        }

        BarDataSet set2 = new BarDataSet(med_entries, "");
        set2.setStackLabels((String[]) med_labels.toArray(new String[med_labels.size()]));
        // One color per medicine type; past the 13 colors in getChartColors the extra slots get 0
        // from getChartColorSubset.
        set2.setColors(getChartColorSubset(context, med_labels.size()));

        List<IBarDataSet> chartDataSets = new ArrayList<>();
        chartDataSets.add(set2);

        BarData combinedData = new BarData(chartDataSets);
        combinedData.setBarWidth(SleepUtils.getBarWidth(timeline.size()));

        return combinedData;
    }

    /**
     * Averages sleep duration per period in whole hours and plots it in blue at each timeline
     * index with data. Hours are truncated before summing, so 7h50 and 8h20 add 7 + 8 = 15 over 2
     * entries, which plots 7.5.
     */
    public static LineDataSet createSleepDurationDataSet(ArrayList sleepEntries, ArrayList timeline, Context context, String groupBy) {
        ArrayList set1_entries = new ArrayList<Entry>();
        // Comparable Keys for each entry in timeline
        ArrayList timelineKeys = new ArrayList<String>();
        HashMap sleepHoursAvg = new HashMap<String, Integer>();
        HashMap sleepHoursCount = new HashMap<String, Integer>();
        for (Date date : (ArrayList<Date>) timeline) {
            timelineKeys.add(formatDateKey(date.getTime(), groupBy));
        }

        for (int i = 0; i < sleepEntries.size(); i++) {
            SleepEntry entry = (SleepEntry) sleepEntries.get(i);
            String key = formatDateKey(entry.getBedTime(), groupBy);
            if (timelineKeys.contains(key)) {
                sleepHoursAvg.put(key, (IntUtils.orZero((Integer) sleepHoursAvg.get(key)) + (int) TimeUnit.MILLISECONDS.toHours(entry.getSleepDuration())));
                sleepHoursCount.put(key, (IntUtils.orZero((Integer) sleepHoursCount.get(key)) + 1));
            }
        }

        for (int t = 0; t < timelineKeys.size(); t++) {
            String key = (String) timelineKeys.get(t);
            Integer hours = (Integer) sleepHoursAvg.get(key);
            Integer count = (Integer) sleepHoursCount.get(key);
            if (hours != null && count != null) {
                Entry dataPoint = new Entry(t, (float) hours / count);
                set1_entries.add(dataPoint);
            }
        }
        LineDataSet set1 = new LineDataSet(set1_entries, "Sleep duration (h)");
        set1.setColor(ContextCompat.getColor(context, R.color.chart_blue));
        set1.setCircleColor(ContextCompat.getColor(context, R.color.chart_blue));
        set1.setCircleColorHole(ContextCompat.getColor(context, R.color.chart_blue));
        set1.setCircleHoleRadius(0);

        return set1;
    }

    /**
     * Averages five lifestyle factors per period into stacked bars and overlays the sleep quality
     * line on the same timeline. A negative factor value is skipped, but its entry still counts
     * toward the divisor.
     */
    public static CombinedData createLifestyleCombinedData(ArrayList sleepEntries, ArrayList timeline, Context context, String groupBy) {
        // Lifestyle Data
        ArrayList<BarEntry> lifestyle_entries = new ArrayList<BarEntry>();
        HashMap lifestyleCount = new HashMap<String, Integer>();
        // Comparable Keys for each entry in timeline
        ArrayList timelineKeys = new ArrayList<String>();
        HashMap lifestyleEntryGroups = new HashMap<String, HashMap<String, Integer>>();
        for (Date date : (ArrayList<Date>) timeline) {
            timelineKeys.add(formatDateKey(date.getTime(), groupBy));
        }

        for (int i = 0; i < sleepEntries.size(); i++) {
            SleepEntry entry = (SleepEntry) sleepEntries.get(i);
            String key = formatDateKey(entry.getBedTime(), groupBy);
            if (timelineKeys.contains(key)) {
                HashMap lifestyleMap = (HashMap) lifestyleEntryGroups.get(key);
                if (lifestyleMap == null) {
                    // new HashMap
                    lifestyleMap = new HashMap<String, Integer>();
                }
                if (entry.getLastCaffeineQty() >= 0) {
                    lifestyleMap.put("caffeine", (IntUtils.orZero((Integer) lifestyleMap.get("caffeine")) + entry.getLastCaffeineQty()));
                }
                if (entry.getLastAlcoholQty() >= 0) {
                    lifestyleMap.put("alcohol", (IntUtils.orZero((Integer) lifestyleMap.get("alcohol")) + entry.getLastAlcoholQty()));
                }
                if (entry.getLastExerciseIntensity() >= 0) {
                    lifestyleMap.put("exercise", (IntUtils.orZero((Integer) lifestyleMap.get("exercise")) + entry.getLastExerciseIntensity()));
                }
                if (entry.getLastMealSize() >= 0) {
                    lifestyleMap.put("food", (IntUtils.orZero((Integer) lifestyleMap.get("food")) + entry.getLastMealSize()));
                }
                if (entry.getLastScreenDuration() >= 0) {
                    lifestyleMap.put("screen", (IntUtils.orZero((Integer) lifestyleMap.get("screen")) + entry.getLastScreenDuration()));
                }
                // update count
                lifestyleCount.put(key, (IntUtils.orZero((Integer) lifestyleCount.get(key)) + 1));
                lifestyleEntryGroups.put(key, lifestyleMap);
            }
        }

        Set keys = lifestyleEntryGroups.keySet();
        // periods with data, in timeline order
        ArrayList<String> keyCollection = new ArrayList<>(timelineKeys);
        // retainAll keeps the timeline order and drops periods without entries.
        keyCollection.retainAll(keys);
        for (int j = 0; j < keyCollection.size(); j++) {
            // check if this hashmap has data
            HashMap lifestyleMap = (HashMap) lifestyleEntryGroups.get((String) keyCollection.get(j));

            // stack values follow the label order below; an unrecorded factor stacks 0
            ArrayList<String> lifestyleKeysCollection = new ArrayList<>(Arrays.asList("caffeine", "alcohol", "exercise", "food", "screen"));
            // A period where every entry had all five factors negative has an empty map and gets
            // no bar.
            if (!lifestyleMap.isEmpty()) {
                float[] vals = new float[lifestyleKeysCollection.size()];
                for (int i = 0; i < lifestyleKeysCollection.size(); i++) {
                    String k = (String) lifestyleKeysCollection.get(i);
                    int count = IntUtils.orZero((Integer) lifestyleCount.get(keyCollection.get(j)));
                    if (count == 0) {
                        count = 1; // protect against division by 0
                    }
                    int sum = IntUtils.orZero((Integer) lifestyleMap.get(k));
                    // Both operands are ints, so the average is truncated: caffeine 3 and 2 over 2
                    // entries gives 5 / 2 = 2, and caffeine 3 with another entry's -1 gives 3 / 2
                    // = 1.
                    vals[i] = sum / count;
                }
                // x is the timeline index, as for the sleep-quality line
                BarEntry dataPoint = new BarEntry(timelineKeys.indexOf(keyCollection.get(j)), vals);
                lifestyle_entries.add(dataPoint);
            }
        }

        ArrayList lifestyle_labels = new ArrayList<String>();
        lifestyle_labels.add("caffeine");
        lifestyle_labels.add("alcohol");
        lifestyle_labels.add("exercise");
        lifestyle_labels.add("food");
        lifestyle_labels.add("screen");
        BarDataSet set2 = new BarDataSet(lifestyle_entries, "");
        set2.setStackLabels((String[]) lifestyle_labels.toArray(new String[lifestyle_labels.size()]));
        set2.setColors(getChartColorSubset(context, lifestyle_labels.size()));

        List<IBarDataSet> chartDataSets = new ArrayList<>();
        chartDataSets.add(set2);

        BarData combinedBarData = new BarData(chartDataSets);
        combinedBarData.setBarWidth(SleepUtils.getBarWidth(timeline.size()));
        // Values are not drawn on the bars.
        combinedBarData.setDrawValues(false);

        CombinedData combinedData = new CombinedData();
        combinedData.setData(combinedBarData);
        // The line is built from the same entries, timeline and groupBy, so its x values line up
        // with the bars.
        combinedData.setData(new LineData(SleepUtils.createSleepQualityDataSet(sleepEntries, timeline, context, groupBy)));

        return combinedData;
    }

    /**
     * Averages sleep quality per period and plots it in purple at each timeline index with data;
     * unlike the hour averages, quality sums are not truncated first, so qualities 3 and 4 plot
     * 3.5. A key maps to one timeline Date for lookup, which replaces the contains search used by
     * the other builders.
     */
    public static LineDataSet createSleepQualityDataSet(ArrayList sleepEntries, ArrayList timeline, Context context, String groupBy) {
        ArrayList set1_entries = new ArrayList<Entry>();
        Map sleepQualAvg = new HashMap<Date, Integer>();
        Map sleepEntryCount = new HashMap<Date, Integer>();
        Map comparableKeyToDate = new HashMap<String, Date>();
        // prepare for fast look up
        // insert only comparable keys into map for fast retrieval
        for (Date date : (ArrayList<Date>) timeline) {
            // If two timeline dates give the same key, the later one replaces the earlier, so
            // entries for that period count toward the later date's index only.
            comparableKeyToDate.put(formatDateKey(date.getTime(), groupBy), date);
        }

        // single pass through all entries to group/add
        for (int i = 0; i < sleepEntries.size(); i++) {
            SleepEntry entry = (SleepEntry) sleepEntries.get(i);
            String key = formatDateKey(entry.getBedTime(), groupBy);
            Date timelineDate = (Date) comparableKeyToDate.get(key);
            if (timelineDate != null) {
                // sleep entry falls within timeline
                // update sleep qual and count sums for that day
                Integer sleepQualitySum = (IntUtils.orZero((Integer) sleepQualAvg.get(timelineDate)) + entry.getSleepQuality());
                Integer currentCount = (IntUtils.orZero((Integer) sleepEntryCount.get(timelineDate)) + 1);
                sleepQualAvg.put(timelineDate, sleepQualitySum);
                sleepEntryCount.put(timelineDate, currentCount);
            }
        }

        // add up all the day sums to create final sleep qual data
        for (int t = 0; t < timeline.size(); t++) {
            Date timelineDate = (Date) timeline.get(t);
            Integer sleepQualitySum = (Integer) sleepQualAvg.get(timelineDate);
            Integer sleepQualCount = (Integer) sleepEntryCount.get(timelineDate);
            if (sleepQualitySum != null && sleepQualCount != null) {
                Entry dataPoint = new Entry(t, (float) sleepQualitySum / sleepQualCount);
                set1_entries.add(dataPoint);
            }
        }

        LineDataSet set1 = new LineDataSet(set1_entries, "Sleep quality");
        set1.setColor(ContextCompat.getColor(context, R.color.chart_purple));
        set1.setCircleColor(ContextCompat.getColor(context, R.color.chart_purple));
        set1.setCircleColorHole(ContextCompat.getColor(context, R.color.chart_purple));
        set1.setCircleHoleRadius(0);

        return set1;
    }

    /**
     * Converts the screen width from pixels to dp and asks for an anchored adaptive banner size
     * for the current orientation. For example, 1080 px at density 2.625 is 411.4 dp, truncated to
     * 411.
     */
    public static AdSize getWidthDpConfig(Activity activity) {
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float dpWidth = outMetrics.widthPixels / density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) dpWidth);
    }

    public static String getBirthday(Context context) {
        // Falls back to "" when no birthday has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_birthday), "");
    }

    /**
     * Holds 13 colors: the 12 chart colors in order, then one more.
     */
    public static int[] getChartColors(Context context) {
        return new int[]{
                ContextCompat.getColor(context, R.color.chart_1),
                ContextCompat.getColor(context, R.color.chart_2),
                ContextCompat.getColor(context, R.color.chart_3),
                ContextCompat.getColor(context, R.color.chart_4),
                ContextCompat.getColor(context, R.color.chart_5),
                ContextCompat.getColor(context, R.color.chart_6),
                ContextCompat.getColor(context, R.color.chart_7),
                ContextCompat.getColor(context, R.color.chart_8),
                ContextCompat.getColor(context, R.color.chart_9),
                ContextCompat.getColor(context, R.color.chart_10),
                ContextCompat.getColor(context, R.color.chart_11),
                ContextCompat.getColor(context, R.color.chart_12),
                ContextCompat.getColor(context, R.color.very_light_brown),
        };
    }

    /**
     * The first length colors. A length above 13 pads the extra slots with 0, and a negative
     * length throws IllegalArgumentException from copyOfRange.
     */
    public static int[] getChartColorSubset(Context context, int length) {
        return Arrays.copyOfRange(getChartColors(context), 0, length);
    }

    public static Set getConditionList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set is copied into a new HashSet before it is changed, and a key that was
        // never written yields an empty set.
        Set conditions = new HashSet<>(prefs.getStringSet(context.getString(R.string.key_condition_list), new HashSet()));
        // An empty-string entry is removed so callers never see a blank condition.
        conditions.remove("");
        return conditions;
    }

    /**
     * Whole days since the app was first installed, truncated toward zero, so 47 hours gives 1. If
     * the package lookup fails, the install time stays at the current time and the result is 0.
     */
    public static long getDaysSinceInstall(Context context) {
        long firstInstallTime = System.currentTimeMillis();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstInstallTime);
    }

}
