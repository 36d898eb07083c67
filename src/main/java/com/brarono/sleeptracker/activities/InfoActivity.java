/*
 * Shows an information screen whose text view lists the device name, app version and OS release
 * under bold labels. Tapping that text hands control to FeedbackManager to send feedback. The base
 * context is wrapped for locale before creation, and the up button finishes the activity.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.sleeptracker.R;

import app.sleep.util.SleepUtils;
import locale.LocaleContextWrapper;
import feedback.FeedbackManager;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale wrapping in attachBaseContext has already happened, so the title and labels set
        // below resolve in that locale.
        setContentView(R.layout.activity_info);

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // set title
        setTitle(getString(R.string.information));

        // get text view
        TextView infoTv = findViewById(R.id.app_version_tv);
        // Labels are bold HTML separated by br tags, so fromHtml turns this single string into
        // three styled lines.
        infoTv.setText(Html.fromHtml("<b>Device:</b> " + SleepUtils.getDeviceName() + "<br>" + "<b>App version:</b> " + SleepUtils.getAppVersion(this) + "<br>" + "<b>OS version:</b> " + Build.VERSION.RELEASE));
        infoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity itself is passed as the context used to send feedback.
                FeedbackManager.getInstance().sendFeedback(InfoActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // action for action bar back button
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
