/*
 * Records one dose of a medication: when it was taken, which medication, the dosage text and
 * notes. A dose starts either empty, with a row id derived from the clock, or filled from a cursor
 * row. The medication's display name is not stored; it is looked up from the database on demand
 * using the stored medication id.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import com.brarono.sleeptracker.R;

import java.io.Serializable;
import java.util.Date;

import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;

public class MedicationDose implements Serializable {

    private String rowId;
    private long date;
    private String medicationId;
    private String dosage;
    private String notes;

    public MedicationDose() {
        this.rowId = SleepUtils.hashTime(new Date().getTime());
    }

    public long getDate() {
        return date;
    }

    public String getDosage() {
        return dosage;
    }

    public String getRowId() {
        return rowId;
    }

    public String getMedicationId() {
        return medicationId;
    }

    /**
     * Queries the database singleton on every call, so the result reflects the current medication
     * table; when no medication matches the id, it returns the localized error string rather than
     * null.
     */
    public String getMedicationName(Context context) {
        Medication med = SleepDatabase.getInstance(context).findMedicineType(medicationId);
        if (med != null) {
            return med.getName();
        } else {
            return context.getString(R.string.error);
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public void setMedicationId(String medicationId) {
        this.medicationId = medicationId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The cursor must be positioned on a row containing all five columns; date is read as a long
     * and the other values as strings.
     */
    public MedicationDose(Cursor dbCursor){
        rowId = dbCursor.getString(dbCursor.getColumnIndex("_id"));
        date = dbCursor.getLong(dbCursor.getColumnIndex("date"));
        medicationId = dbCursor.getString(dbCursor.getColumnIndex("medication_id"));
        dosage = dbCursor.getString(dbCursor.getColumnIndex("dosage"));
        notes = dbCursor.getString(dbCursor.getColumnIndex("notes"));
    }
}
