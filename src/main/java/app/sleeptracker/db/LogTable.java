/*
 * Names the log table and its columns and builds the SQL that creates it; every column is TEXT,
 * and only _id and date are NOT NULL. Upgrade and downgrade both drop and recreate the table
 * whatever the two version numbers are, so any version change that reaches this class deletes
 * every stored log. The column constants are also the keys that SleepDatabase uses when writing
 * rows.
 */
package app.sleeptracker.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public abstract class LogTable
{
    public static final String TABLE_NAME = "log_table";
    public static final String COLUMN_ROW_ID = BaseColumns._ID;
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_BED_TIME = "bed_time";
    public static final String COLUMN_WAKE_TIME = "wake_time";
    public static final String COLUMN_SLEEP_QUALITY = "sleep_quality";
    public static final String COLUMN_SLEEP_EASE = "sleep_ease";
    public static final String COLUMN_LAST_CAFFEINE = "last_caffeine";
    public static final String COLUMN_LAST_ALCOHOL = "last_alcohol";
    public static final String COLUMN_LAST_MEAL = "last_meal";
    public static final String COLUMN_LAST_SCREEN = "last_screen";
    public static final String COLUMN_LAST_CAFFEINE_QTY = "last_caffeine_qty";
    public static final String COLUMN_LAST_ALCOHOL_QTY = "last_alcohol_qty";
    public static final String COLUMN_LAST_MEAL_SIZE = "last_meal_size";
    public static final String COLUMN_LAST_SCREEN_DURATION = "last_screen_duration";
    public static final String COLUMN_LAST_EXERCISE_TIME = "last_exercise_time";
    public static final String COLUMN_LAST_EXERCISE_INTENSITY = "last_exercise_intensity";
    public static final String COLUMN_NOTES = "notes";

    public static void create(SQLiteDatabase db)
    {
        // _id is declared TEXT rather than INTEGER, so SQLite does not treat it as a rowid alias
        // or generate values for it; callers must supply a unique id for each row. Under TEXT
        // affinity, numbers written to these columns are stored as text.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ROW_ID + " TEXT PRIMARY KEY NOT NULL, "
            + COLUMN_DATE + " TEXT NOT NULL, "
            + COLUMN_BED_TIME + " TEXT, "
            + COLUMN_WAKE_TIME + " TEXT, "
            + COLUMN_SLEEP_QUALITY + " TEXT, "
            + COLUMN_SLEEP_EASE + " TEXT, "
            + COLUMN_LAST_CAFFEINE + " TEXT, "
            + COLUMN_LAST_ALCOHOL + " TEXT, "
            + COLUMN_LAST_MEAL + " TEXT, "
            + COLUMN_LAST_SCREEN + " TEXT, "
            + COLUMN_LAST_CAFFEINE_QTY + " TEXT, "
            + COLUMN_LAST_ALCOHOL_QTY + " TEXT, "
            + COLUMN_LAST_MEAL_SIZE + " TEXT, "
            + COLUMN_LAST_SCREEN_DURATION + " TEXT, "
            + COLUMN_LAST_EXERCISE_TIME + " TEXT, "
            + COLUMN_LAST_EXERCISE_INTENSITY + " TEXT, "
            + COLUMN_NOTES + " TEXT )");
    }
    /**
     * Both version numbers are ignored; every downgrade ends with an empty table.
     */
    public static void downgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        recreate(db);
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        recreate(db);
    }

    public static void recreate(SQLiteDatabase db)
    {
        // IF EXISTS lets recreate run whether or not the table is present.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        create(db);
    }
}
