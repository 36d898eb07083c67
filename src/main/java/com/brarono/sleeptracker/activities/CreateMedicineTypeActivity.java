package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;

import app.model.Medication;
import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;

/**
 * Screen for adding a medication type or editing the one named by the "id" extra. The fields are
 * read when saving; Up and Back leave without saving.
 */
public class CreateMedicineTypeActivity extends AppCompatActivity {
    private Medication medication;
    private EditText nameEt;
    private EditText descriptionEt;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_medicine_type);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Medication type");

        // A type opened by id keeps its row id, so saving replaces it in the database.
        String id = getIntent().getStringExtra("id");
        if (id != null) {
            medication = SleepDatabase.getInstance(this).findMedicineType(id);
        } else {
            medication = new Medication();
        }

        nameEt = findViewById(R.id.medication_name_et);
        descriptionEt = findViewById(R.id.medication_description_et);
        nameEt.setText(medication.getName());
        descriptionEt.setText(medication.getDescription());
    }

    /**
     * Stores the type with the text currently on screen and closes.
     */
    private void saveType() {
        medication.setName(nameEt.getText().toString());
        medication.setDescription(descriptionEt.getText().toString());
        SleepDatabase.getInstance(this).insertMedicineType(medication);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.start_sleep_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save_log:
                saveType();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
