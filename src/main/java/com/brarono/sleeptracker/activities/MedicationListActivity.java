/*
 * Lists the stored medication types sorted by name. Tapping a row opens the editor for that type;
 * the menu opens it to create a new one. The list is rebuilt from the database in onResume through
 * updateMedicationList, so edits made in the editor show up on return. The adapter is created on
 * the first pass and only has its items swapped after that. onCreate must run first, because it
 * looks up the ListView that the adapter is attached to.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.model.Medication;
import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import com.brarono.sleeptracker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MedicationListActivity extends AppCompatActivity {

    /**
     * Null until the first updateMedicationList call, and reused for every later refresh.
     */
    private MedicationAdapter medicationAdapter;

    private ListView medicationList;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Backs the ListView with a raw ArrayList whose elements are cast to Medication when read, so
     * only Medication objects may be placed in it.
     */
    private class MedicationAdapter extends BaseAdapter {

        private ArrayList items;

        MedicationAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public Medication getItem(int position) {
            return (Medication) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0. Nothing in this class reads item ids, because each row's click handler
            // uses the Medication at its position instead.
            return 0;
        }

        void setItems(ArrayList items) {
            // Swaps in the new list and notifies the ListView so it redraws with the re-sorted
            // data.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, so every field below is reset on each bind.
            // Visibility is set in both branches, so a recycled row that hid its description shows
            // it again.
            View view = convertView;

            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_medication_type, parent, false);
            }

            TextView medicationName = view.findViewById(R.id.medication_name);
            TextView medicationDescription = view.findViewById(R.id.medication_description);
            final Medication medication = getItem(position);

            medicationName.setText(medication.getName());

            if(medication.getDescription() == null || medication.getDescription().isEmpty()) {
                medicationDescription.setVisibility(View.GONE);
            } else {
                medicationDescription.setVisibility(View.VISIBLE);
                medicationDescription.setText(medication.getDescription());
            }

            // A new listener is attached on each bind and captures this row's Medication, so a
            // recycled view opens the right item. The row id is passed to the editor as id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MedicationListActivity.this, CreateMedicineTypeActivity.class);
                    intent.putExtra("id", medication.getRowId());
                    startActivity(intent);
                }
            });

            return view;
        }
    }

    /**
     * Reads every medication type, toggles the empty placeholder, sorts the list and hands it to
     * the adapter.
     */
    public void updateMedicationList() {
        // grab all the medication types
        ArrayList medicationTypes = SleepDatabase.getInstance(MedicationListActivity.this).getAllMedicineTypes();

        // configure placeholder text
        TextView placeholderLabel = findViewById(R.id.placeholder_label);
        // The placeholder label is shown only when the database returns no types.
        if(medicationTypes.size() > 0) {
            placeholderLabel.setVisibility(View.GONE);
        } else {
            placeholderLabel.setVisibility(View.VISIBLE);
        }

        // sort medications
        Collections.sort(medicationTypes, new Comparator<Medication>() {
            // Compares names without regard to case. For example, apple, Banana, cherry stay in
            // that order, where a case-sensitive sort would put Banana first.
            private int compareByName(Medication m1, Medication m2) {
                return m1.getName().compareToIgnoreCase(m2.getName());
            }

            @Override
            public int compare(Medication o1, Medication o2) {
                return compareByName(o1, o2);
            }
        });

        // On the first call the adapter is created and attached; afterwards only its items are
        // replaced.
        if(medicationAdapter == null) {
            medicationAdapter = new MedicationAdapter(medicationTypes);
            medicationList.setAdapter(medicationAdapter);
        } else {
            medicationAdapter.setItems(medicationTypes);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up content view
        setContentView(R.layout.activity_mediciation_listing);
        // The up arrow is enabled only when an action bar exists, and its press is handled as home
        // in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // get components
        medicationList = findViewById(R.id.medication_list);

        // set title
        setTitle("My medication types");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.medication_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow simply finishes this activity and returns to whatever screen opened it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add_log:
                // Opens the editor with no id extra, unlike a row tap, which passes the row id.
                Intent intent = new Intent(this, CreateMedicineTypeActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means types added or edited in the editor appear
        // as soon as the user returns.
        updateMedicationList();
    }
}
