/*
 * Holds one medication record (row id, name, description and an integer tag), built either fresh
 * with a row id derived from the current clock time or from the current row of a database cursor;
 * the tag has no setter, so it only comes from the cursor.
 */
package app.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import app.sleep.util.SleepUtils;

public class Medication implements Serializable {

    private String rowId;
    private String name;
    private String description;
    private int tag;

    public Medication() {
        this.rowId = SleepUtils.hashTime(new Date().getTime());
    }

    public String getDescription() {
        return description;
    }

    public String getRowId() {
        return rowId;
    }

    public String getName() {
        return name;
    }

    public int getTag() {
        return tag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The cursor must already sit on a row holding all four columns, since a missing column makes
     * getColumnIndex return -1.
     */
    public Medication(Cursor dbCursor){
        rowId = dbCursor.getString(dbCursor.getColumnIndex("_id"));
        name = dbCursor.getString(dbCursor.getColumnIndex("name"));
        description = dbCursor.getString(dbCursor.getColumnIndex("description"));
        tag = dbCursor.getInt(dbCursor.getColumnIndex("tag"));
    }
}
