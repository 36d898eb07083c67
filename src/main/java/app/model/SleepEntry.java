/*
 * Models one night's sleep log: bed and wake times, ratings of quality and ease, ten integer
 * fields recording when and how much alcohol, caffeine, exercise, meals and screen use came before
 * sleep, and notes. An entry is built in one of three ways: blank with -1 markers in the ten habit
 * fields, from the current row of a database cursor, or from parallel arrays of column names and
 * string values. Sleep duration and bed time of day are not stored but computed from the stored
 * times on each call.
 */
package app.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.sleep.util.SleepUtils;

public class SleepEntry implements Serializable {

    private long date;
    private String rowId;
    private long bedTime;
    private long wakeTime;
    private int sleepQuality;
    private int sleepEase;

    private int lastAlcohol;
    private int lastCaffeine;
    private int lastExerciseTime;
    private int lastMeal;
    private int lastScreen;

    private int lastAlcoholQty;
    private int lastCaffeineQty;
    private int lastExerciseIntensity;
    private int lastMealSize;
    private int lastScreenDuration;

    private String notes;

    /**
     * The row id is derived from construction time via SleepUtils.hashTime and has no setter, so
     * it stays fixed for the object's life.
     */
    public SleepEntry() {
        this.rowId = SleepUtils.hashTime(new Date().getTime());

        // defaults
        this.lastAlcohol = -1;
        // Each of the ten habit fields starts at -1, unlike date, bed time, wake time and both
        // ratings, which keep Java's default 0 until a setter runs.
        this.lastCaffeine = -1;
        this.lastMeal = -1;
        this.lastScreen = -1;

        this.lastAlcoholQty = -1;
        this.lastCaffeineQty = -1;
        this.lastMealSize = -1;
        this.lastScreenDuration = -1;

        this.lastExerciseTime = -1;
        this.lastExerciseIntensity = -1;
    }

    /**
     * Reads every column from the cursor's current row with no -1 defaults applied, so stored
     * values, including any -1 markers, pass through unchanged; the cursor must already be on a
     * row containing all seventeen columns.
     */
    public SleepEntry(Cursor dbCursor){
        rowId = dbCursor.getString(dbCursor.getColumnIndex("_id"));
        date = dbCursor.getLong(dbCursor.getColumnIndex("date"));
        bedTime = dbCursor.getLong(dbCursor.getColumnIndex("bed_time"));
        wakeTime = dbCursor.getLong(dbCursor.getColumnIndex("wake_time"));
        sleepQuality = dbCursor.getInt(dbCursor.getColumnIndex("sleep_quality"));
        sleepEase = dbCursor.getInt(dbCursor.getColumnIndex("sleep_ease"));

        lastCaffeine = dbCursor.getInt(dbCursor.getColumnIndex("last_caffeine"));
        lastAlcohol = dbCursor.getInt(dbCursor.getColumnIndex("last_alcohol"));
        lastMeal = dbCursor.getInt(dbCursor.getColumnIndex("last_meal"));
        lastScreen = dbCursor.getInt(dbCursor.getColumnIndex("last_screen"));

        lastCaffeineQty = dbCursor.getInt(dbCursor.getColumnIndex("last_caffeine_qty"));
        lastAlcoholQty = dbCursor.getInt(dbCursor.getColumnIndex("last_alcohol_qty"));
        lastMealSize = dbCursor.getInt(dbCursor.getColumnIndex("last_meal_size"));
        lastScreenDuration = dbCursor.getInt(dbCursor.getColumnIndex("last_screen_duration"));

        lastExerciseTime = dbCursor.getInt(dbCursor.getColumnIndex("last_exercise_time"));
        lastExerciseIntensity = dbCursor.getInt(dbCursor.getColumnIndex("last_exercise_intensity"));

        notes = dbCursor.getString(dbCursor.getColumnIndex("notes"));
    }

    /**
     * Creates a sleep entry from column names and a matching, equal-length array of values
     */
    public SleepEntry(String[] columnNames, String[] values) {

        // Column positions are looked up by name, so the arrays may list columns in any order and
        // may carry extra columns that are ignored; columnNames and values must line up index by
        // index.
        List<String> columnNamesAsList = new ArrayList<>(Arrays.asList(columnNames));

        // indexOf returns -1 for an absent column, and values[-1] then throws
        // ArrayIndexOutOfBoundsException, so all seventeen names must be present.
        int idIdx = columnNamesAsList.indexOf("_id");
        int dateIdx = columnNamesAsList.indexOf("date");
        int bedTimeIdx = columnNamesAsList.indexOf("bed_time");
        int wakeTimeIdx = columnNamesAsList.indexOf("wake_time");
        int sleepQualityIdx = columnNamesAsList.indexOf("sleep_quality");
        int sleepEaseIdx = columnNamesAsList.indexOf("sleep_ease");

        int lastCaffeineIdx = columnNamesAsList.indexOf("last_caffeine");
        int lastAlcoholIdx = columnNamesAsList.indexOf("last_alcohol");
        int lastMealIdx = columnNamesAsList.indexOf("last_meal");
        int lastScreenIdx = columnNamesAsList.indexOf("last_screen");

        int lastCaffeineQtyIdx = columnNamesAsList.indexOf("last_caffeine_qty");
        int lastAlcoholQtyIdx = columnNamesAsList.indexOf("last_alcohol_qty");
        int lastMealSizeIdx = columnNamesAsList.indexOf("last_meal_size");
        int lastScreenDurationIdx = columnNamesAsList.indexOf("last_screen_duration");

        int lastExerciseTimeIdx = columnNamesAsList.indexOf("last_exercise_time");
        int lastExerciseIntensityIdx = columnNamesAsList.indexOf("last_exercise_intensity");

        int notesIdx = columnNamesAsList.indexOf("notes");

        rowId = values[idIdx];
        // Each time string goes through SleepUtils.parseDateTime and is stored as the long its
        // getTime() returns.
        date = SleepUtils.parseDateTime(values[dateIdx]).getTime();
        bedTime = SleepUtils.parseDateTime(values[bedTimeIdx]).getTime();
        wakeTime = SleepUtils.parseDateTime(values[wakeTimeIdx]).getTime();
        // Integer.valueOf throws NumberFormatException for blank or non-numeric text, so every
        // rating and habit value must be a plain integer string such as "-1" or "3".
        sleepQuality = Integer.valueOf(values[sleepQualityIdx]);
        sleepEase = Integer.valueOf(values[sleepEaseIdx]);

        lastCaffeine = Integer.valueOf(values[lastCaffeineIdx]);
        lastAlcohol = Integer.valueOf(values[lastAlcoholIdx]);
        lastMeal = Integer.valueOf(values[lastMealIdx]);
        lastScreen = Integer.valueOf(values[lastScreenIdx]);

        lastCaffeineQty = Integer.valueOf(values[lastCaffeineQtyIdx]);
        lastAlcoholQty = Integer.valueOf(values[lastAlcoholQtyIdx]);
        lastMealSize = Integer.valueOf(values[lastMealSizeIdx]);
        lastScreenDuration = Integer.valueOf(values[lastScreenDurationIdx]);

        lastExerciseTime = Integer.valueOf(values[lastExerciseTimeIdx]);
        lastExerciseIntensity = Integer.valueOf(values[lastExerciseIntensityIdx]);

        // Notes are taken as the raw string with no parsing, so empty text stays empty rather than
        // becoming null.
        notes = values[notesIdx];
    }

    public void setLastExerciseTime(int lastExerciseTime) {
        this.lastExerciseTime = lastExerciseTime;
    }

    public void setLastMealSize(int lastMealSize) {
        this.lastMealSize = lastMealSize;
    }

    public void setLastMeal(int lastMeal) {
        this.lastMeal = lastMeal;
    }

    public void setLastScreenDuration(int lastScreenDuration) {
        this.lastScreenDuration = lastScreenDuration;
    }

    public void setLastScreen(int lastScreen) {
        this.lastScreen = lastScreen;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSleepEase(int sleepEase) {
        this.sleepEase = sleepEase;
    }

    public void setSleepQuality(int sleepQuality) {
        this.sleepQuality = sleepQuality;
    }

    public void setWakeTime(long wakeTime) {
        this.wakeTime = wakeTime;
    }

    public long getBedTime() {
        return bedTime;
    }

    /**
     * Returns the bed time's hour and minute in the device's default time zone as milliseconds
     * after local midnight, dropping seconds and the calendar day; for example a bed time of
     * 23:45:30 gives 23 * 3,600,000 + 45 * 60,000 = 85,500,000. This lets bed times from different
     * nights be compared on one clock-face scale.
     */
    public long getBedTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getBedTime());
        long hours = calendar.get(Calendar.HOUR_OF_DAY);
        long min = calendar.get(Calendar.MINUTE);
        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(min);
    }

    public long getDate() {
        return date;
    }

    public String getRowId() {
        return rowId;
    }

    public int getLastAlcoholQty() {
        return lastAlcoholQty;
    }

    public int getLastAlcohol() {
        return lastAlcohol;
    }

    public int getLastCaffeineQty() {
        return lastCaffeineQty;
    }

    public int getLastCaffeine() {
        return lastCaffeine;
    }

    public int getLastExerciseIntensity() {
        return lastExerciseIntensity;
    }

    public int getLastExerciseTime() {
        return lastExerciseTime;
    }

    public int getLastMealSize() {
        return lastMealSize;
    }

    public int getLastMeal() {
        return lastMeal;
    }

    public int getLastScreenDuration() {
        return lastScreenDuration;
    }

    public int getLastScreen() {
        return lastScreen;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Plain difference of the two stored times with no wrap-around: bed at 22:00 and wake at 06:30
     * the next day give 30,600,000 ms (8.5 hours), while a wake time earlier than the bed time
     * yields a negative value.
     */
    public long getSleepDuration() {
        return getWakeTime() - getBedTime();
    }

    public int getSleepEase() {
        return sleepEase;
    }

    public int getSleepQuality() {
        return sleepQuality;
    }

    public long getWakeTime() {
        return wakeTime;
    }

    public void setBedTime(long bedTime) {
        this.bedTime = bedTime;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setLastAlcoholQty(int lastAlcoholQty) {
        this.lastAlcoholQty = lastAlcoholQty;
    }

    public void setLastAlcohol(int lastAlcohol) {
        this.lastAlcohol = lastAlcohol;
    }

    public void setLastCaffeineQty(int lastCaffeineQty) {
        this.lastCaffeineQty = lastCaffeineQty;
    }

    public void setLastCaffeine(int lastCaffeine) {
        this.lastCaffeine = lastCaffeine;
    }

    public void setLastExerciseIntensity(int lastExerciseIntensity) {
        this.lastExerciseIntensity = lastExerciseIntensity;
    }
}
