/*
 * Defines the medicine_type table: a text _id key, name and description text, and an integer tag,
 * the only non-TEXT column among these three tables. Downgrades always drop and recreate it;
 * upgrades do too except the step from 2 to 3.
 */
package app.sleeptracker.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public abstract class MedicineTypeTable
{
    public static final String TABLE_NAME = "medicine_type";
    public static final String COLUMN_ROW_ID = BaseColumns._ID;
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TAG = "tag";

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ROW_ID + " TEXT PRIMARY KEY NOT NULL, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_DESCRIPTION + " TEXT, "
            + COLUMN_TAG + " INTEGER )");
    }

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
