package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;

import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import app.model.Medication;
import app.model.MedicationDose;
import app.sleep.util.SleepUtils;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Screen for logging a medicine dose, copying an earlier one or editing an existing one. Every
 * control writes into the in-memory dose as it changes, and nothing reaches the database until
 * save or delete.
 */
public class CreateMedicineEntryActivity extends AppCompatActivity {
    private MedicationDose entry;
    /**
     * Calendar fields of the dose time. A picker changes only the date or only the time, so the
     * other half is rebuilt from these fields. Months are 0-based, as in Calendar.MONTH and the
     * date picker's monthOfYear.
     */
    private int year, month, day, hour, minute;
    private String parent;
    /**
     * The medication types offered by the spinner, in the same order as its names.
     */
    private ArrayList medications;

    /**
     * Asks before discarding edits. "Yes" closes without saving. "No" has no listener and only
     * dismisses the dialog.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cancel_entry)
                .setMessage(R.string.cancel_entry_detail)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })

                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * Deletes the dose and then leaves the screen the same way a save does.
     */
    private void deleteEntry() {
        SleepDatabase.getInstance(this).deleteMedicineEntry(entry);
        exitToParent();
    }

    /**
     * When launched with parent "home" (case-insensitive), opens the history calendar after
     * closing. Any other value, or no extra, just returns to the caller. finish() only marks this
     * activity to close, so the following startActivity still runs.
     */
    private void exitToParent() {
        if (parent != null && parent.equalsIgnoreCase("home")) {
            finish();
            Intent intent = new Intent(this, HistoryCalendarActivity.class);
            this.startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Stores the dose with the details currently on screen.
     */
    public void saveEntry() {
        // The medication is only missing when no type exists yet, since the spinner always
        // selects one otherwise.
        if (entry.getMedicationId() == null) {
            new AlertDialog.Builder(this)
                    .setTitle("No medication")
                    .setMessage("A dose needs a medication. Please add one in \"My medications\" before logging a dose.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        } else {
            // insertMedicineEntry is used both for new doses and for doses loaded by id.
            SleepDatabase.getInstance(this).insertMedicineEntry(entry);
            exitToParent();
        }
    }

    public void setDate(long time) {
        entry.setDate(time);
    }

    public void setMedicationId(String medicationId) {
        entry.setMedicationId(medicationId);
    }

    /**
     * An empty field is stored as no dosage, so lists show no "mg" for it.
     */
    public void setDosage(String s) {
        entry.setDosage(s.isEmpty() ? null : s);
    }

    public void setNotes(String s) {
        entry.setNotes(s);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any resources are resolved, so strings and layouts use the
        // locale chosen by LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_medicine_entry);
        // Null when the extra is absent, which exitToParent treats as "return to caller".
        parent = getIntent().getStringExtra("parent");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to now. Only used when no "id" extra is given.
        long date = getIntent().getLongExtra("date", new Date().getTime());
        String entryId = getIntent().getStringExtra("id");
        MedicationDose copy = (MedicationDose) getIntent().getSerializableExtra("entryCopy");
        if (entryId != null) {
            entry = SleepDatabase.getInstance(this).findMedicineEntry(entryId);
            this.setTitle("Edit medicine");
        } else {
            // A new dose gets its own row id. A copy only lends it medication, dosage and notes,
            // so saving never overwrites the dose it was copied from.
            entry = new MedicationDose();
            entry.setDate(date);
            if (copy != null) {
                entry.setMedicationId(copy.getMedicationId());
                entry.setDosage(copy.getDosage());
                entry.setNotes(copy.getNotes());
            }
            this.setTitle(getString(R.string.log_medicine));
        }

        Spinner medicationSpinner = this.findViewById(R.id.medication_spinner);
        TextView noMedicationText = this.findViewById(R.id.no_medication_tv);
        TextView date_et = this.findViewById(R.id.date_et);
        TextView time_et = this.findViewById(R.id.time_et);

        medications = SleepDatabase.getInstance(this).getAllMedicineTypes();
        if (medications.isEmpty()) {
            // Nothing to choose from, so the hint replaces the spinner and saving is refused.
            medicationSpinner.setVisibility(View.GONE);
            noMedicationText.setVisibility(View.VISIBLE);
        } else {
            noMedicationText.setVisibility(View.GONE);
            ArrayList<String> names = new ArrayList<>();
            int selected = 0;
            for (int i = 0; i < medications.size(); i++) {
                Medication medication = (Medication) medications.get(i);
                names.add(medication.getName());
                if (medication.getRowId().equals(entry.getMedicationId())) {
                    selected = i;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            medicationSpinner.setAdapter(adapter);

            // A dose without a listed medication (a new one, or a copy of a type that has no name)
            // takes the first type, so the dose always holds what the spinner shows.
            medicationSpinner.setSelection(selected);
            setMedicationId(((Medication) medications.get(selected)).getRowId());
            medicationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                    setMedicationId(((Medication) medications.get(position)).getRowId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        // Splits the stored time into local-time fields using the device's default time zone.
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(entry.getDate()));
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        date_et.setText(SleepUtils.formatDateLabel(entry.getDate()));
        date_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int y, int monthOfYear, int dayOfMonth) {
                        year = y;
                        month = monthOfYear;
                        day = dayOfMonth;

                        // Keeps the earlier hour and minute and zeroes seconds. Example: 08:30 on
                        // 3 Mar, pick 4 Mar → 4 Mar 08:30:00.
                        GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute);

                        setDate(cal.getTimeInMillis());
                        date_et.setText(SleepUtils.formatDateLabel(cal.getTimeInMillis()));
                    }
                }, year, month, day).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        time_et.setText(SleepUtils.formatTime(entry.getDate()));
        time_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int min, int second) {
                        // The picker's second argument is ignored, so the rebuilt time always has
                        // zero seconds.
                        hour = hourOfDay;
                        minute = min;

                        GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute);
                        time_et.setText(SleepUtils.formatTime(cal.getTimeInMillis()));
                        setDate(cal.getTimeInMillis());
                    }
                }, hour, minute, false).show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        EditText dosage = this.findViewById(R.id.dosage_et);
        // Text is loaded before the watcher is attached, so the initial value does not trigger
        // setDosage.
        dosage.setText(entry.getDosage());
        dosage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setDosage(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        EditText notes = this.findViewById(R.id.notes);
        // Same order as for the dosage: set the initial text first, then attach the watcher.
        notes.setText(entry.getNotes());
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the full text on every change, so the dose always holds the latest
                // notes.
                setNotes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save_log) {
            saveEntry();
            return true;
        }

        if (id == R.id.action_delete_log) {
            deleteEntry();
            return true;
        }

        // The toolbar Up button uses the same confirmation as Back.
        if (id == android.R.id.home) {
            showCancelDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
