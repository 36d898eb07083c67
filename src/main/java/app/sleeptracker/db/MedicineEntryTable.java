/*
 * Defines the medicine_entry table: a text _id key, a required date, medication_id, dosage and
 * notes. Downgrades always drop and recreate it; upgrades do too, except the single step from 2 to
 * 3, which keeps the table and its rows.
 */
package app.sleeptracker.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public abstract class MedicineEntryTable
{
    public static final String TABLE_NAME = "medicine_entry";
    public static final String COLUMN_ROW_ID = BaseColumns._ID;
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MEDICATION_ID = "medication_id";
    public static final String COLUMN_DOSAGE = "dosage";
    public static final String COLUMN_NOTES = "notes";

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ROW_ID + " TEXT PRIMARY KEY NOT NULL, "
            + COLUMN_DATE + " TEXT NOT NULL, "
            + COLUMN_MEDICATION_ID + " TEXT, "
            + COLUMN_DOSAGE + " TEXT, "
            + COLUMN_NOTES + " TEXT )");
    }

    /**
     * Package-private, so only code in this package, such as SleepDatabase, can run these
     * migrations.
     */
    static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        recreate(db);
    }

    static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        //Going from version 2 to 3 keeps the table as it is.
        if(oldVersion != 2 || newVersion != 3)
        {
            recreate(db);
        }
    }

    private static void recreate(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
    }
}
