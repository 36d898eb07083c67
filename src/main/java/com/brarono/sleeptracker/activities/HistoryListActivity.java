/*
 * Lists sleep logs and medication doses from the database in one list, newest first, and lets the
 * user open or delete each one. Every resume calls refreshList, which merges the two database
 * lists, shows or hides the placeholder label, sorts by bed time or dose time in descending order,
 * and either creates the adapter once or hands the existing one the new list. LogAdapter picks
 * each row's layout by the item's runtime class and attaches listeners: a click opens the matching
 * edit screen with the row id, and a long click deletes the entry and calls refreshList again. Ads
 * load only for non-premium users.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brarono.sleeptracker.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.model.MedicationDose;
import app.model.SleepEntry;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import billing.BillingManager;

public class HistoryListActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Null until the first refreshList; after that the same instance is kept and only its data is
     * swapped, so the ListView never needs a new adapter.
     */
    private LogAdapter adapter;


    /**
     * Set up list view and ads
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and ads are set up here; the list is filled in onResume, which always runs
        // after onCreate, so no data is loaded twice.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // set title
        setTitle(getString(R.string.history));

        // get list
        listView = findViewById(R.id.main_list_view);

        // setup admob
        AdView mAdView = findViewById(R.id.adView);
        // Premium users get the banner hidden with GONE so it takes no layout space; everyone else
        // gets a plain request loaded into the AdView from the layout.
        if (!BillingManager.getInstance().isPremium()) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible in the action bar.
        getMenuInflater().inflate(R.menu.history_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // action for action bar back button
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add_log:
                // The current moment is passed as the default date for the new entry.
                SleepUtils.showLogTypeDialog(HistoryListActivity.this, new Date());
                return true;
            default:
                // Unhandled items go to the framework's default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here runs before onCreate, so every string resource read afterwards resolves in
        // the locale chosen by LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * On each resume, update data
     */

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means changes made on the edit screens, or anywhere else in
        // the database, show up when this screen returns to the foreground.
        refreshList();
    }

    /**
     * Refresh contents of the list, newest entries first
     */
    public void refreshList() {
        // get list of logs
        ArrayList logList = SleepDatabase.getInstance(HistoryListActivity.this).getAllLogs();
        // Both reads happen synchronously on the main thread, before anything is sorted or shown.
        ArrayList medicineList = SleepDatabase.getInstance(HistoryListActivity.this).getAllMedicineEntries();

        // concat lists
        ArrayList entries = new ArrayList();
        entries.addAll(logList);
        entries.addAll(medicineList);

        // display message
        TextView placeholderLabel = findViewById(R.id.placeholder_label);
        // The placeholder depends on the combined count, so a single medicine dose with no sleep
        // logs is enough to hide it.
        if (logList.size() + medicineList.size() > 0) {
            placeholderLabel.setVisibility(View.GONE);
        } else {
            placeholderLabel.setVisibility(View.VISIBLE);
        }

        // sort
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                long dateA;
                long dateB;
                // The check uses exact class equality, so anything that is not exactly a
                // SleepEntry is cast to MedicationDose and read by its dose date.
                if (lhs.getClass() == SleepEntry.class) {
                    dateA = ((SleepEntry)lhs).getBedTime();
                } else {
                    dateA = ((MedicationDose)lhs).getDate();
                }

                if (rhs.getClass() == SleepEntry.class) {
                    dateB = ((SleepEntry)rhs).getBedTime();
                } else {
                    dateB = ((MedicationDose)rhs).getDate();
                }

                // The arguments are swapped so later times sort first: a dose at 1000 ms and a log
                // at 2000 ms give compare(dose, log) = Long.compare(2000, 1000) = 1, which puts
                // the log ahead.
                return Long.compare(dateB, dateA);
            }
        });

        // The first call creates the adapter and attaches it; later calls reuse it and only
        // replace its list.
        if (adapter == null) {
            // create adapter
            adapter = new LogAdapter(entries);

            // apply adapter to list
            listView.setAdapter(adapter);
        } else {
            // just notify change
            adapter.setItems(entries);
        }
    }

    // basic list adapter where it's just what's in the list
    private class LogAdapter extends BaseAdapter {
        /**
         * The list currently shown; it is replaced wholesale by setItems rather than edited in
         * place.
         */
        private ArrayList items;

        void setItems(ArrayList items) {
            this.items = items;
            // Notifying makes the ListView call getCount and getView again for the new list.
            notifyDataSetChanged();
        }

        private LogAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) { return items.get(position); }
        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // get view for row
            View v;
            // Recycled rows come back with the previous row's state, so both branches below reset
            // visibility, text and listeners on every view they use.
            if (convertView == null) {
                v = getLayoutInflater().inflate(R.layout.list_item_log_entry, parent, false);
            } else {
                v = convertView;
            }

            TextView time = v.findViewById(R.id.time);
            TextView day = v.findViewById(R.id.day_and_date);
            TextView sleepQuality = v.findViewById(R.id.sleep_quality);
            ImageView note = v.findViewById(R.id.note);
            ImageView type = v.findViewById(R.id.type);
            View color = v.findViewById(R.id.color);
            TextView noteText = v.findViewById(R.id.note_text);

            // Rows are split by the same exact-class test as the sort, so the two stay consistent
            // about which items are sleep logs.
            if (getItem(position).getClass() == SleepEntry.class) {
                final SleepEntry entry = (SleepEntry)getItem(position);

                // format times (simply start and end time)
                time.setText(SleepUtils.formatTime(entry.getBedTime()) + " - " + SleepUtils.formatTime(entry.getWakeTime()));

                // format date (day and date)
                day.setText(SleepUtils.formatDateLabel(entry.getBedTime()));

                // sleep quality
                sleepQuality.setVisibility(View.VISIBLE);
                // The quality label is made visible again here because medicine rows hide it, and
                // a recycled row may come from one.
                sleepQuality.setText("Q:" + entry.getSleepQuality());

                // icon and color
                type.setImageDrawable(ContextCompat.getDrawable(HistoryListActivity.this, R.drawable.ic_description_black_24dp));
                color.setBackground(null);

                // note
                if (entry.getNotes() != null && !entry.getNotes().isEmpty()) {
                    // Notes show only when non-null and non-empty; otherwise the text is cleared
                    // as well as hidden, so a recycled row keeps no old note.
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(entry.getNotes());
                } else {
                    noteText.setVisibility(View.GONE);
                    noteText.setText("");
                }

                // listeners
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // view record
                        Intent viewIntent = new Intent(HistoryListActivity.this, EditLogActivity.class);
                        // Only the database row id travels in the intent, under the key "id".
                        viewIntent.putExtra("id", entry.getRowId());
                        startActivity(viewIntent);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // show remove dialog
                        final CharSequence[] items = {"Remove"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryListActivity.this);
                        // The click handler ignores which index was chosen, since "Remove" is the
                        // only option; it deletes the entry and then reloads and re-sorts the
                        // whole list.
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // remove entry
                                SleepDatabase.getInstance(HistoryListActivity.this).deleteLog(entry);

                                // refresh list
                                refreshList();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Returning true consumes the long press, so the ordinary click listener
                        // does not also open the edit screen.
                        return true;
                    }
                });
            } else {
                // medicine entry
                final MedicationDose entry = (MedicationDose)getItem(position);

                // format times (simply the time)
                time.setText(SleepUtils.formatTime(entry.getDate()));

                // format date (day and date)
                day.setText(SleepUtils.formatDateLabel(entry.getDate()));

                // sleep quality; hide this one
                sleepQuality.setVisibility(View.GONE);

                // icon and color
                type.setImageDrawable(ContextCompat.getDrawable(HistoryListActivity.this, R.drawable.ic_pill));
                // Medicine rows use the pill icon and clear the colour view, just as sleep rows
                // do.
                color.setBackground(null);

                // note
                if (entry.getNotes() != null && !entry.getNotes().isEmpty()) {
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(entry.getNotes());
                } else {
                    noteText.setVisibility(View.GONE);
                    noteText.setText("");
                }

                // listeners
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // view med record
                        Intent viewIntent = new Intent(HistoryListActivity.this, CreateMedicineEntryActivity.class);
                        // Medicine entries open CreateMedicineEntryActivity rather than
                        // EditLogActivity, again with only the row id as "id".
                        viewIntent.putExtra("id", entry.getRowId());
                        startActivity(viewIntent);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // show remove dialog
                        final CharSequence[] items = {"Remove"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryListActivity.this);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // remove entry
                                SleepDatabase.getInstance(HistoryListActivity.this).deleteMedicineEntry(entry);

                                // refresh list
                                refreshList();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    }
                });
            }
            // The same row view is returned whether it was newly inflated or recycled.
            return v;
        }
    }
}
