/*
 * Opens the sleeptracker SQLite database through SQLiteOpenHelper and maps model objects to and
 * from its three tables. getInstance lazily builds one shared helper on the application context,
 * and the create, upgrade and downgrade callbacks hand each table class the same database in a
 * fixed order. Writers fill ContentValues from a model's getters and then insert with
 * replace-on-conflict, update by _id or delete by _id. Readers query, build one model per cursor
 * row and close the cursor. The per-day readers load every matching row and filter by day in
 * memory.
 */
package app.sleeptracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

import app.model.MedicationDose;
import app.model.Medication;
import app.model.SleepEntry;
import app.sleep.util.SleepUtils;

public class SleepDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "sleeptracker";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a higher value triggers
     * onUpgrade and a lower one onDowngrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared helper, created on the first getInstance call and then returned for every later call
     * while the class stays loaded.
     */
    private static SleepDatabase instance = null;

    private SleepDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SleepDatabase getInstance(Context context)
    {
        if(instance == null)
        {
            // Using the application context means this static instance does not hold on to the
            // activity or service that first asked for it.
            instance = new SleepDatabase(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // No foreign keys link the tables, so the order of these calls sets no constraint.
        LogTable.create(db);
        MedicineEntryTable.create(db);
        MedicineTypeTable.create(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each of the three tables drops and recreates itself on any downgrade, so a downgrade
        // empties the whole database.
        LogTable.downgrade(db, oldVersion, newVersion);
        MedicineEntryTable.downgrade(db, oldVersion, newVersion);
        MedicineTypeTable.downgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The log table is always rebuilt on upgrade; the two medicine tables keep their rows only
        // for an upgrade from 2 to 3.
        LogTable.upgrade(db, oldVersion, newVersion);
        MedicineEntryTable.upgrade(db, oldVersion, newVersion);
        MedicineTypeTable.upgrade(db, oldVersion, newVersion);
    }

/*****************************************************************************
 * ----- Sleep Entry mutation methods
 *****************************************************************************/

    public void insertLog(SleepEntry sleepEntry)
    {
        // Every log column, _id included, is taken from the entry, so the stored row mirrors the
        // object field for field.
        ContentValues values = new ContentValues();

        values.put(LogTable.COLUMN_ROW_ID, sleepEntry.getRowId());
        values.put(LogTable.COLUMN_DATE, sleepEntry.getDate());
        values.put(LogTable.COLUMN_NOTES, sleepEntry.getNotes());
        values.put(LogTable.COLUMN_BED_TIME, sleepEntry.getBedTime());
        values.put(LogTable.COLUMN_WAKE_TIME, sleepEntry.getWakeTime());
        values.put(LogTable.COLUMN_SLEEP_EASE, sleepEntry.getSleepEase());
        values.put(LogTable.COLUMN_SLEEP_QUALITY, sleepEntry.getSleepQuality());
        values.put(LogTable.COLUMN_LAST_ALCOHOL, sleepEntry.getLastAlcohol());
        values.put(LogTable.COLUMN_LAST_CAFFEINE, sleepEntry.getLastCaffeine());
        values.put(LogTable.COLUMN_LAST_MEAL, sleepEntry.getLastMeal());
        values.put(LogTable.COLUMN_LAST_SCREEN, sleepEntry.getLastScreen());
        values.put(LogTable.COLUMN_LAST_ALCOHOL_QTY, sleepEntry.getLastAlcoholQty());
        values.put(LogTable.COLUMN_LAST_CAFFEINE_QTY, sleepEntry.getLastCaffeineQty());
        values.put(LogTable.COLUMN_LAST_MEAL_SIZE, sleepEntry.getLastMealSize());
        values.put(LogTable.COLUMN_LAST_SCREEN_DURATION, sleepEntry.getLastScreenDuration());
        values.put(LogTable.COLUMN_LAST_EXERCISE_TIME, sleepEntry.getLastExerciseTime());
        values.put(LogTable.COLUMN_LAST_EXERCISE_INTENSITY, sleepEntry.getLastExerciseIntensity());

        // With CONFLICT_REPLACE, an existing row with the same _id is deleted and the new row
        // inserted, so this call also saves over an earlier version of the same entry.
        getWritableDatabase().insertWithOnConflict(LogTable.TABLE_NAME, null,
                                                   values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateLog(SleepEntry sleepEntry)
    {
        ContentValues values = new ContentValues();

        values.put(LogTable.COLUMN_ROW_ID, sleepEntry.getRowId());
        values.put(LogTable.COLUMN_DATE, sleepEntry.getDate());
        values.put(LogTable.COLUMN_NOTES, sleepEntry.getNotes());
        values.put(LogTable.COLUMN_BED_TIME, sleepEntry.getBedTime());
        values.put(LogTable.COLUMN_WAKE_TIME, sleepEntry.getWakeTime());
        values.put(LogTable.COLUMN_SLEEP_EASE, sleepEntry.getSleepEase());
        values.put(LogTable.COLUMN_SLEEP_QUALITY, sleepEntry.getSleepQuality());
        values.put(LogTable.COLUMN_LAST_ALCOHOL, sleepEntry.getLastAlcohol());
        values.put(LogTable.COLUMN_LAST_CAFFEINE, sleepEntry.getLastCaffeine());
        values.put(LogTable.COLUMN_LAST_MEAL, sleepEntry.getLastMeal());
        values.put(LogTable.COLUMN_LAST_SCREEN, sleepEntry.getLastScreen());
        values.put(LogTable.COLUMN_LAST_ALCOHOL_QTY, sleepEntry.getLastAlcoholQty());
        values.put(LogTable.COLUMN_LAST_CAFFEINE_QTY, sleepEntry.getLastCaffeineQty());
        values.put(LogTable.COLUMN_LAST_MEAL_SIZE, sleepEntry.getLastMealSize());
        values.put(LogTable.COLUMN_LAST_SCREEN_DURATION, sleepEntry.getLastScreenDuration());
        values.put(LogTable.COLUMN_LAST_EXERCISE_TIME, sleepEntry.getLastExerciseTime());
        values.put(LogTable.COLUMN_LAST_EXERCISE_INTENSITY, sleepEntry.getLastExerciseIntensity());

        // Only the row whose _id equals the entry's id changes; if none matches, update returns 0
        // and nothing is written or thrown.
        getWritableDatabase().update(LogTable.TABLE_NAME, values,
                                     LogTable.COLUMN_ROW_ID + " = ?",
                                     new String[]{String.valueOf(sleepEntry.getRowId())});
    }

    public void deleteLog(SleepEntry sleepEntry)
    {
        // Deletes at most one row, because _id is the primary key; an unknown id deletes nothing.
        getWritableDatabase().delete(LogTable.TABLE_NAME,
                                     LogTable.COLUMN_ROW_ID + " = ?",
                                     new String[]{String.valueOf(sleepEntry.getRowId())});
    }

/*****************************************************************************
 * ----- Medication Entry mutation methods
 *****************************************************************************/

    public void insertMedicineEntry(MedicationDose medicationDose)
    {
        ContentValues values = new ContentValues();

        values.put(MedicineEntryTable.COLUMN_ROW_ID, medicationDose.getRowId());
        values.put(MedicineEntryTable.COLUMN_DATE, medicationDose.getDate());
        values.put(MedicineEntryTable.COLUMN_MEDICATION_ID, medicationDose.getMedicationId());
        values.put(MedicineEntryTable.COLUMN_DOSAGE, medicationDose.getDosage());
        values.put(MedicineEntryTable.COLUMN_NOTES, medicationDose.getNotes());

        // Re-inserting a dose with an existing _id replaces the whole row, including its date and
        // notes.
        getWritableDatabase().insertWithOnConflict(MedicineEntryTable.TABLE_NAME, null,
                                                   values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteMedicineEntry(MedicationDose medicationDose)
    {
        // Removes only the dose row; the medicine_type row that medication_id points to stays in
        // place.
        getWritableDatabase().delete(MedicineEntryTable.TABLE_NAME,
                                     MedicineEntryTable.COLUMN_ROW_ID + " = ?",
                                     new String[]{String.valueOf(medicationDose.getRowId())});
    }

/*****************************************************************************
 * ----- Medication Type mutation methods
 *****************************************************************************/

    public void insertMedicineType(Medication medication)
    {
        ContentValues values = new ContentValues();

        values.put(MedicineTypeTable.COLUMN_ROW_ID, medication.getRowId());
        values.put(MedicineTypeTable.COLUMN_NAME, medication.getName());
        values.put(MedicineTypeTable.COLUMN_DESCRIPTION, medication.getDescription());
        values.put(MedicineTypeTable.COLUMN_TAG, medication.getTag());

        // Saving a medication again under the same _id overwrites its name, description and tag.
        getWritableDatabase().insertWithOnConflict(MedicineTypeTable.TABLE_NAME, null,
                                                   values, SQLiteDatabase.CONFLICT_REPLACE);
    }

/*****************************************************************************
 * ----- Readers
 *****************************************************************************/

    public SleepEntry findOpenLog()
    {
        SleepEntry entry = null;
        // An entry counts as open while its wake time is NULL or 0, the exact inverse of the
        // filter in getAllLogs.
        String query = LogTable.COLUMN_WAKE_TIME + " IS NULL OR "
                       + LogTable.COLUMN_WAKE_TIME + " = 0";

        // With no ORDER BY, which row comes first is left to SQLite when several open logs exist.
        Cursor cursor = getReadableDatabase().query(LogTable.TABLE_NAME, null, query, null, null, null, null);

        //Only the first open log is read; null if there is none.
        if(cursor.moveToNext())
        {
            entry = new SleepEntry(cursor);
        }
        // The cursor is closed before returning, since only the built entry leaves this method.
        cursor.close();
        return entry;
    }

    public SleepEntry findLog(String rowId)
    {
        SleepEntry entry = null;
        String query = LogTable.COLUMN_ROW_ID + " = ?";

        // The id is bound as a query argument rather than joined into the SQL text.
        Cursor cursor = getReadableDatabase()
                .query(LogTable.TABLE_NAME, null, query, new String[]{String.valueOf(rowId)}, null, null, null);

        // _id is the primary key, so at most one row matches; with no match the method returns
        // null.
        if(cursor.moveToNext())
        {
            entry = new SleepEntry(cursor);
        }
        cursor.close();
        return entry;
    }

    public ArrayList getAllLogs()
    {
        ArrayList sleepEntries = new ArrayList();

        // Keeps only finished logs: a NULL or 0 wake time fails this test, so an entry that
        // findOpenLog returns never appears here.
        String query = LogTable.COLUMN_WAKE_TIME + " IS NOT NULL AND "
                       + LogTable.COLUMN_WAKE_TIME + " != 0" ;

        // No sort order is given, so entries come back in whatever order SQLite reads them.
        Cursor cursor = getReadableDatabase().query(LogTable.TABLE_NAME, null, query, null, null, null, null);

        while(cursor.moveToNext())
        {
            SleepEntry entry = new SleepEntry(cursor);
            sleepEntries.add(entry);
        }

        cursor.close();

        return sleepEntries;
    }

    public ArrayList getLogsForDay(long day)
    {
        ArrayList logs = new ArrayList();
        ArrayList allLogs = getAllLogs();
        // The millisecond value becomes a Joda DateTime in the default time zone, so the day
        // boundaries follow the device's zone.
        DateTime keyDay = new DateTime(new Date(day));

        // Every finished log is loaded and filtered here in memory, so the cost grows with the
        // whole table, and open logs are never returned for any day.
        for(Object object : allLogs)
        {
            SleepEntry log = (SleepEntry)object;
            // Logs are matched to the key day by their bed time, not by the date column.
            DateTime logDay = new DateTime(log.getBedTime());

            if(SleepUtils.isSameDay(keyDay, logDay))
            {
                logs.add(log);
            }
        }

        return logs;
    }

    public ArrayList getAllMedicineEntries()
    {
        ArrayList medicationList = new ArrayList();
        // Dates are sorted descending as the column stores them, and getMedicineEntriesForDay
        // keeps that order in its result.
        String sortOrder = MedicineEntryTable.COLUMN_DATE + " DESC";
        Cursor cursor = getReadableDatabase()
                            .query(MedicineEntryTable.TABLE_NAME, null, null, null, null, null, sortOrder);

        while(cursor.moveToNext())
        {
            MedicationDose dose = new MedicationDose(cursor);
            medicationList.add(dose);
        }
        cursor.close();

        return medicationList;
    }

    public ArrayList getMedicineEntriesForDay(long day)
    {
        ArrayList doseList = new ArrayList();
        // Loads every dose, then filters by day in memory, so the result keeps the date-descending
        // order of the full list.
        ArrayList allDoses = getAllMedicineEntries();
        DateTime keyDay = new DateTime(new Date(day));

        for(Object object : allDoses)
        {
            MedicationDose medicineDose = (MedicationDose)object;
            // Doses are matched by their date column, in the same default time zone as the key
            // day.
            DateTime doseDay = new DateTime(medicineDose.getDate());

            if(SleepUtils.isSameDay(keyDay, doseDay))
            {
                doseList.add(medicineDose);
            }
        }

        return doseList;
    }

    public MedicationDose findMedicineEntry(String rowId)
    {
        MedicationDose medicationDose = null;
        String query = MedicineEntryTable.COLUMN_ROW_ID + " = ?";

        Cursor cursor = getReadableDatabase()
                .query(MedicineEntryTable.TABLE_NAME, null, query, new String[]{String.valueOf(rowId)}, null, null, null);

        if(cursor.moveToNext())
        {
            // Returns null when no dose row has this id.
            medicationDose = new MedicationDose(cursor);
        }
        cursor.close();
        return medicationDose;
    }

    public Medication findMedicineType(String rowId)
    {
        Medication medication = null;
        String query = MedicineTypeTable.COLUMN_ROW_ID + " = ?";

        Cursor cursor = getReadableDatabase()
                .query(MedicineTypeTable.TABLE_NAME, null, query, new String[]{String.valueOf(rowId)}, null, null, null);

        if(cursor.moveToNext())
        {
            medication = new Medication(cursor);
        }
        cursor.close();

        return medication;
    }

    public ArrayList getAllMedicineTypes()
    {
        ArrayList medicationList = new ArrayList();
        // Types are returned in ascending order of name.
        String sortOrder = MedicineTypeTable.COLUMN_NAME;
        Cursor cursor = getReadableDatabase()
                            .query(MedicineTypeTable.TABLE_NAME, null, null, null, null, null, sortOrder);

        while(cursor.moveToNext())
        {
            Medication medication = new Medication(cursor);

            // Rows with a null or empty name are skipped here, though findMedicineType still
            // returns them by id.
            if(medication.getName() != null && !medication.getName().isEmpty())
            {
                medicationList.add(medication);
            }
        }
        cursor.close();

        return medicationList;
    }

}
