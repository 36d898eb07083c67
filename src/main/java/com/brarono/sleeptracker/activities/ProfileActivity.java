/*
 * Shows and edits the user's profile: health conditions, gender and birthday. After each change
 * the new value is saved through SleepUtils and then pushed through SyncManager. On creation the
 * screen also pushes the stored gender and birthday and calls pushAll before any views are looked
 * up. The birthday is stored as a year/month/day string with a 1-based month, which the edit
 * handler parses back into the date picker's 0-based month. onResume leaves the content view as
 * the only visible one of the content view and the progress bar.
 */
package com.brarono.sleeptracker.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.sleep.util.ConditionSelector;
import app.sleep.util.Constants;
import app.sleep.util.SleepUtils;
import com.brarono.sleeptracker.R;
import com.google.android.flexbox.FlexboxLayout;

import java.util.Calendar;
import java.util.Set;

import sync.SyncManager;

public class ProfileActivity extends AppCompatActivity {

    // components
    private View contentView;
    /**
     * Hidden by showOnlyView whenever the content is shown.
     */
    private ProgressBar progressBar;

    private void showOnlyView(View view) {
        // Hides both the content and the progress bar, then shows the given view, so passing
        // either one leaves exactly that one visible.
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set view
        setContentView(R.layout.activity_profile);
        // The up arrow is enabled only when an action bar exists; its press finishes the activity
        // in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.profile);

        // push the stored profile values
        String gender = SleepUtils.getGender(ProfileActivity.this);
        String birthday = SleepUtils.getBirthday(ProfileActivity.this);

        // These pushes are sent with null callbacks, so their results are not seen here, and they
        // run on every creation even when nothing has changed.
        SyncManager.getInstance().pushGender(ProfileActivity.this, gender, null);
        SyncManager.getInstance().pushBirthday(ProfileActivity.this, birthday, null);
        SyncManager.getInstance().pushAll(ProfileActivity.this, null);

        // init components
        contentView = findViewById(R.id.content_view);
        progressBar = findViewById(R.id.progress);

        // get components
        FlexboxLayout conditionContainer = findViewById(R.id.condition_container);
        final TextView genderText = findViewById(R.id.my_gender);
        final TextView birthdayText = findViewById(R.id.my_birthday);
        final ImageButton editGenderButton = findViewById(R.id.edit_gender_btn);
        final ImageButton editBirthdayButton = findViewById(R.id.edit_bday_btn);

        // configure conditions
        new ConditionSelector(this, conditionContainer, Constants.CONDITIONS,
                SleepUtils.getConditionList(this), new ConditionSelector.Listener() {
            // Saves the new set first, then calls pushConditions, which is given no conditions
            // argument.
            @Override
            public void onConditionsChanged(Set conditions) {
                // save conditions and sync them
                SleepUtils.setConditionList(ProfileActivity.this, conditions);
                SyncManager.getInstance().pushConditions(ProfileActivity.this, null);
            }
        });

        // configure gender
        genderText.setText(SleepUtils.getGender(this));
        // Opens a list dialog each time it is tapped. The choice replaces the stored gender, the
        // label and the synced value.
        editGenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] genders = {"male", "female"};
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                builder.setItems(genders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The tapped index i selects from the two options, and the value is
                        // stored, shown and pushed in that order before the dialog closes.
                        String newGender = genders[i];
                        SleepUtils.setGender(ProfileActivity.this, newGender);
                        genderText.setText(newGender);
                        SyncManager.getInstance().pushGender(ProfileActivity.this, newGender, null);
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });

        // configure birthday
        String birthdayParsed = SleepUtils.getBirthday(this);
        birthdayText.setText(birthdayParsed);
        editBirthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initial values for the date picker
                int yearDefaultValue, monthDefaultValue, dayDefaultValue;

                // use the current birthday if set, otherwise today's date
                final String birthdayString = SleepUtils.getBirthday(ProfileActivity.this);
                // An empty stored birthday falls back to today's date. Otherwise the value is
                // split on "/" into year, month and day. For example, 1990/7/15 gives year 1990,
                // month index 6 (DatePickerDialog months start at 0) and day 15.
                if(!birthdayString.isEmpty()) {
                    String[] split = birthdayString.split("/");
                    yearDefaultValue = Integer.parseInt(split[0]);
                    monthDefaultValue = Integer.parseInt(split[1]) - 1;
                    dayDefaultValue = Integer.parseInt(split[2]);
                } else {
                    // With no birthday stored, the picker opens on the current date from the
                    // default Calendar.
                    Calendar cal = Calendar.getInstance();
                    yearDefaultValue = cal.get(Calendar.YEAR);
                    monthDefaultValue = cal.get(Calendar.MONTH);
                    dayDefaultValue = cal.get(Calendar.DAY_OF_MONTH);
                }

                // show the date picker
                DatePickerDialog dialog = new DatePickerDialog(ProfileActivity.this, android.R.style.Theme_Holo_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // store selected values
                        String storeString = year + "/" + (month + 1) + "/" + dayOfMonth;
                        // storeString adds 1 back to the picker's 0-based month, so picking 15
                        // July 1990 stores 1990/7/15, the same format parsed above. Months and
                        // days are not zero-padded.
                        SleepUtils.setBirthday(ProfileActivity.this, storeString);
                        birthdayText.setText(storeString);
                        SyncManager.getInstance().pushBirthday(ProfileActivity.this, storeString, null);
                    }
                }, yearDefaultValue, monthDefaultValue, dayDefaultValue);
                dialog.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes the activity. Any other item falls through to the
                // superclass.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // By this point onCreate has found contentView, and this also hides the progress bar.
        showOnlyView(contentView);
    }
}
