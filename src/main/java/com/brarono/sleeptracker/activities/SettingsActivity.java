/*
 * Shows and edits the user's profile settings (gender, birthday, chosen conditions) and offers CSV
 * import and export. onCreate wires the import and export buttons, then calls populateSettings,
 * which reads the stored values through SleepUtils, fills the views and attaches the edit
 * handlers. Every edit is saved through SleepUtils first and then pushed through the SyncManager
 * singleton. Import leaves through SleepUtils.showImportDialog with importRequestCode and comes
 * back in onActivityResult, which acts on that request code only.
 */
package com.brarono.sleeptracker.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;
import com.google.android.flexbox.FlexboxLayout;

import locale.LocaleContextWrapper;
import app.sleep.util.ConditionSelector;
import app.sleep.util.Constants;
import app.sleep.util.SleepUtils;
import util.ViewUtils;
import sync.SyncManager;

import java.util.Calendar;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Scrolling settings content; it and progressBar are the two views that showOnly switches
     * between.
     */
    private View            contentScroll;
    private ProgressBar     progressBar;
    /**
     * Must be the same value that is passed to showImportDialog and checked in onActivityResult,
     * or the picked file is never imported.
     */
    private final int       importRequestCode   = 101;

    /**
     * Hides both known views before revealing the given one, so passing either of them leaves
     * exactly that one visible.
     */
    private void showOnly(View view){
        contentScroll.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // The locale wrapper is applied here, before any resources are resolved, so strings and
        // layouts for this screen follow the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Uses findViewById, so it must run after setContentView. It pushes the stored gender and
     * birthday on every call, even when they have not changed.
     */
    public void populateSettings(){
        // push the current profile values through the sync manager
        String gender       = SleepUtils.getGender(this);
        String birthday     = SleepUtils.getBirthday(this);
        SyncManager.getInstance().pushGender(this, gender ,null);
        SyncManager.getInstance().pushBirthday(this, birthday, null);
        final FlexboxLayout conditionContainer = findViewById(R.id.condition_container);
        final TextView genderText           = findViewById(R.id.my_gender);
        final TextView birthdayText         = findViewById(R.id.my_birthday);
        ImageButton editGender              = findViewById(R.id.edit_gender_btn);
        ImageButton editBirthday            = findViewById(R.id.edit_bday_btn);
        genderText.setText(SleepUtils.getGender(this));
        birthdayText.setText(SleepUtils.getBirthday(this));

        // Starts from every entry in Constants.CONDITIONS with the stored list preselected. Each
        // change saves the whole selected set, not just the difference.
        new ConditionSelector(this, conditionContainer, Constants.CONDITIONS, SleepUtils.getConditionList(this),
                new ConditionSelector.Listener(){
            @Override
            public void onConditionsChanged(Set selectedConditions){
                // pushConditions is given no set, so the selection is saved locally before the
                // push.
                SleepUtils.setConditionList(SettingsActivity.this, selectedConditions);

                SyncManager.getInstance().pushConditions(SettingsActivity.this, null);
            }});

        editGender.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // The same strings serve as dialog labels and as the stored value, so the clicked
                // index maps straight to what is saved.
                final String[] items        = new String[]{"male", "female"};
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        String selection    = items[id];
                        SleepUtils.setGender(SettingsActivity.this, selection);
                        genderText.setText(selection);
                        SyncManager.getInstance().pushGender(SettingsActivity.this, selection, null);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        editBirthday.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // A stored birthday has the form "year/month/day" with a 1-based month, as written
                // by onDateSet below. For example, "1990/3/7" gives year 1990, month 2 and day 7,
                // because DatePickerDialog expects a 0-based month.
                String bDay             = SleepUtils.getBirthday(SettingsActivity.this);
                int year, month, day;
                // A non-empty value needs three numeric parts separated by slashes. An empty value
                // opens the picker on today's date.
                if(!bDay.isEmpty()){
                    String[] split      = bDay.split("/");
                    year                = Integer.parseInt(split[0]);
                    month               = Integer.parseInt(split[1]) - 1;
                    day                 = Integer.parseInt(split[2]);
                }else{
                    Calendar calendar   = Calendar.getInstance();
                    year    = calendar.get(Calendar.YEAR);
                    month   = calendar.get(Calendar.MONTH);
                    day     = calendar.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog dialog = new DatePickerDialog(SettingsActivity.this,
                        android.R.style.Theme_Holo_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Turns the month back to 1-based with no zero padding, so month 2 and day
                        // 7 of 1990 are stored as "1990/3/7".
                        String bDay     = year + "/" + (month+1) + "/" + dayOfMonth;
                        SleepUtils.setBirthday(SettingsActivity.this, bDay);
                        birthdayText.setText(bDay);
                        SyncManager.getInstance().pushBirthday(SettingsActivity.this, bDay, null);
                    }
                }, year, month, day);
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the import request is handled here. Any other result, and a
        // successful one with no Uri, falls through to super.
        if (requestCode == importRequestCode && resultCode == RESULT_OK) {
            // Uri to the selected .csv file
            Uri importUri = data.getData();
            if (importUri != null) {
                // Returns early, so super is skipped once the file has been handed to importCsv.
                SleepUtils.importCsv(this, importUri);
                return;
            } else {
                Toast.makeText(this, "Failed to import data. Make sure you select a " +
                        getString(R.string.app_name) + " .csv file.",
                        Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combined_settings);

        ActionBar actionBar             = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");

        contentScroll                   = findViewById(R.id.content_scroll);
        progressBar                     = findViewById(R.id.progress);
        View import_db_btn              = findViewById(R.id.import_db_btn);
        View export_db_btn              = findViewById(R.id.export_db_btn);

        import_db_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SleepUtils.showImportDialog(SettingsActivity.this, importRequestCode);
            }
        });

        export_db_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SleepUtils.exportCsv(SettingsActivity.this);
            }
        });

        ViewUtils.enableFeedback(import_db_btn);
        ViewUtils.enableFeedback(export_db_btn);

        // Runs last, after setContentView, so populateSettings can find its views.
        populateSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id                  = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reveals the settings content and hides the progress bar.
        showOnly(contentScroll);
    }
}
