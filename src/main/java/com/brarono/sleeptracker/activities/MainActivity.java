/*
 * Runs the home screen. On creation it refreshes ad-consent state, may show a rating prompt, logs
 * analytics when launched from an alarm notification, schedules reminder alarm 1 if it is absent,
 * and wires the buttons and navigation drawer to other screens. The start/end sleep button depends
 * on whether the database holds an open sleep log: onCreate routes the click by that check, and
 * onResume redraws the button's icon and label by the same check each time the screen comes back.
 * onResume also refreshes billing and, for non-subscribers with a due reminder, shows an upgrade
 * dialog. The consent form is only loaded after the consent info update succeeds.
 */
package com.brarono.sleeptracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import alarms.AlarmScheduler;
import billing.BillingManager;
import callback.ResultCallback;
import com.brarono.sleeptracker.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.sleeptracker.db.SleepDatabase;
import locale.LocaleContextWrapper;
import app.model.SleepEntry;
import rater.AppRater;
import raterlistener.RaterListener;
import sync.SyncManager;
import app.sleep.util.SleepUtils;
import util.ViewUtils;

import java.util.concurrent.TimeUnit;

/**
 * The activity is its own drawer listener, so taps on the menu items registered in onCreate arrive
 * in onNavigationItemSelected below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate from the User Messaging Platform, and the consent info update is
     * requested on it there.
     */
    private ConsentInformation consentInformation;
    /**
     * Kept as a field because the hamburger click handler and onNavigationItemSelected both open
     * or close the drawer after onCreate has returned.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every resource this activity loads comes
        // through the context returned by LocaleContextWrapper.wrap.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_main_2);

        // consent request parameters
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

        // consent
        // Consent info is refreshed on every create. On success the consent form is loaded; on
        // failure the error is only logged and the screen carries on.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // Runs only when the update succeeds. loadAndShowConsentFormIfRequired decides
                    // whether a form is actually shown.
                    loadConsentForm();
                },
                formError -> {
                    // A failed update is only logged, and the rest of onCreate has already gone on
                    // without waiting for it.
                    logConsentStatus(formError);
                });

        // app rater
        AppRater.getInstance().showRateDialogIfNeeded(this, 3, 4, "feedback@mail.example", false, new RaterListener() {
            // The three rating callbacks all log the same RAB event and differ only in the action
            // string. Each also sends the launch count and the days since install, both converted
            // to strings.
            @Override
            public void onCancel() {
                // cancel - firebase analytics
                Bundle bundle = new Bundle();
                // Because the event name is shared, the action value is the only thing that tells
                // cancel, no and yes apart in the logged data.
                bundle.putString("action", "cancel");
                bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
                bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", bundle);
            }

            @Override
            public void onNo() {
                // no - firebase analytics
                Bundle bundle = new Bundle();
                bundle.putString("action", "no");
                bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
                bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", bundle);
            }

            @Override
            public void onYes() {
                // yes - firebase analytics
                Bundle bundle = new Bundle();
                bundle.putString("action", "yes");
                bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
                bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
                FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", bundle);
            }
        });

        // Determine if the app was opened from an alarm notification
        int notificationClicked = getIntent().getIntExtra("notificationClicked", -1);
        // An extra of 0 or more counts as a notification launch, and the -1 default marks an
        // ordinary launch, so a missing extra logs nothing. For example, notificationClicked=1
        // logs RAM with alarm_id 1.
        if(notificationClicked >= 0) {
            // firebase analytics
            Bundle bundle = new Bundle();
            bundle.putInt("alarm_id", notificationClicked);
            bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
            bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
            FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAM", bundle);
        }

        // register the default alarm
        if(AlarmScheduler.getInstance().getAlarm(this, 1) == null) {
            // Alarm 1 is only scheduled when getAlarm returns null, so creating the screen again
            // does not register it twice. The call passes 12, 0 and a 24-hour interval
            // (TimeUnit.HOURS.toMillis(24) = 86,400,000 ms), and MainActivity.class as the target
            // activity.
            AlarmScheduler.getInstance().setRepeatingAlarm(this, 1,
                    12, 0, TimeUnit.HOURS.toMillis(24),
                    "Have you made a sleep log today?",
                    "Tracking your sleep quality can be a powerful tool for self-care",
                    MainActivity.class, new ResultCallback() {
                        @Override
                        public void onSuccess(Object resultObj) {
                            // The scheduling result is only logged under the ALRM tag, and a
                            // failure does not change anything else this screen does.
                            Log.d("ALRM", "success");
                        }

                        @Override
                        public void onFailure(Object resultObj) {
                            Log.d("ALRM", "failure" + resultObj);
                        }
                    });
        }

        // Only the share button is null-checked before use. The other buttons are dereferenced
        // directly below, so the layout must contain them or onCreate throws a
        // NullPointerException.
        View shareButton = findViewById(R.id.share_btn_main);
        final View createLogButton = findViewById(R.id.create_log_button);
        final View createMedicationButton = findViewById(R.id.create_medication);
        View historyButton = findViewById(R.id.history_button);
        View analysisButton = findViewById(R.id.analysis_button);
        View feedbackButton = findViewById(R.id.feedback_button);
        View hamburgerButton = findViewById(R.id.hamburger_menu);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Declared final because the hamburger click listener captures it to open and close the
        // drawer.
        final NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);

        // share app button
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a plain-text ACTION_SEND holding the app name and a store link made
                    // from this package name, then wraps it in a chooser so the user picks the
                    // target app.
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, "Check out " + getString(R.string.app_name) + " for Android: https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(share, "Send to"));
                }
            });
        }

        // create log button
        createLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // determine if a log is already in progress
                SleepEntry ongoing = SleepDatabase.getInstance(MainActivity.this).findOpenLog();

                if(ongoing == null) {
                    // there is no ongoing log, so start a new one

                    Intent intent = new Intent(MainActivity.this, StartSleepLogActivity.class);
                    startActivity(intent);
                } else {
                    // there is an ongoing log so end it

                    Intent intent = new Intent(MainActivity.this, EndSleepLogActivity.class);
                    // The end screen gets the open entry's row id, plus a parent value of main
                    // that identifies where it was opened from.
                    intent.putExtra("parent", "main");
                    intent.putExtra("entryID", ongoing.getRowId());
                    startActivity(intent);
                }
            }
        });

        // create medication button
        createMedicationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Medication logging is gated on the subscription. Subscribers get the options
                // dialog stamped with the current time; everyone else is sent to the store with
                // source create_log_medicine.
                if(BillingManager.getInstance().isSubscribed()) {
                    SleepUtils.showMedicineOptionsDialog(MainActivity.this, "home", System.currentTimeMillis());
                } else {
                    Intent intent = new Intent(MainActivity.this, StoreActivity.class);
                    intent.putExtra("source", "create_log_medicine");
                    startActivity(intent);
                }
            }
        });

        // history button
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HistoryCalendarActivity.class);
                startActivity(intent);
            }
        });

        // analysis button
        analysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AnalysisActivity.class);
                startActivity(intent);
            }
        });

        // feedback button
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the launch-time prompt, this calls showRateDialog without the ...IfNeeded
                // check and its launch thresholds. Its listener logs the same RAB events as the
                // one in onCreate.
                AppRater.getInstance().showRateDialog(MainActivity.this, 4, "feedback@mail.example", new RaterListener() {
                    @Override
                    public void onCancel() {
                        // cancel - firebase analytics
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "cancel");
                        bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
                        bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", bundle);
                    }

                    @Override
                    public void onNo() {
                        // no - firebase analytics
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "no");
                        bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
                        bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", bundle);
                    }

                    @Override
                    public void onYes() {
                        // yes - firebase analytics
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "yes");
                        bundle.putString("launch_times", String.valueOf(AppRater.getInstance().getLaunchCount(MainActivity.this)));
                        bundle.putString("install_days", String.valueOf(SleepUtils.getDaysSinceInstall(MainActivity.this)));
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("RAB", bundle);
                    }
                });
            }
        });

        // hamburger menu button
        hamburgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the drawer: a tap closes it when it is open and opens it otherwise.
                if(drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });

        // The share and medication buttons are left out of enableFeedback; only these five receive
        // it.
        ViewUtils.enableFeedback(createLogButton);
        ViewUtils.enableFeedback(historyButton);
        ViewUtils.enableFeedback(analysisButton);
        ViewUtils.enableFeedback(feedbackButton);
        ViewUtils.enableFeedback(hamburgerButton);

        // Registered last, after every view and listener has been set up, both as a SyncManager
        // listener and on its event bus.
        SyncManager.getInstance().registerListener(this);
        SyncManager.getInstance().registerEventBus(this);
    }

    /**
     * Starts the screen for the tapped drawer item. Ids not listed start nothing, but the drawer
     * is still closed and true is returned, which marks the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch(item.getItemId()) {
            case R.id.nav_alarms:
                startActivity(new Intent(this, AlarmActivity.class));
                break;
            case R.id.nav_store:
                Intent intent = new Intent(this, StoreActivity.class);
                // The source extra tells the store screen that it was opened from the drawer.
                intent.putExtra("source", "home");
                startActivity(intent);
                break;
            case R.id.nav_information:
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.nav_medications:
                startActivity(new Intent(this, MedicationListActivity.class));
                break;
        }
        // Closes the drawer by its START edge, while the hamburger handler addresses the
        // navigationView directly. Both refer to the same drawer only while the navigation view
        // sits at the start edge.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LIFECYCLE", "ACTIVITY_ON_RESUME");

        // get the current create log/end log button
        ImageView createLogImage = findViewById(R.id.create_log_image);
        TextView createLogText = findViewById(R.id.create_log_text);

        // set log/end log button
        SleepEntry log = SleepDatabase.getInstance(this).findOpenLog();
        // No open log shows the sleep icon and "Start sleep"; an open log shows the sunrise icon
        // and "End sleep", which matches where the click handler in onCreate routes.
        if(log == null) {
            createLogImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.noun_sleep_510076));
            createLogText.setText("Start sleep");
        } else {
            createLogImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.noun_sunrise_325794));
            createLogText.setText("End sleep");
        }

        // check for subscription
        BillingManager.getInstance().refresh();

        // popup a reminder if there is no subscription and it has been a while
        if(!BillingManager.getInstance().isSubscribed() && SleepUtils.isUpgradeReminderDue(this)) {
            // The dialog is not cancelable, so it closes only through its two buttons. Both record
            // the current time with setLastUpgradeTime; only the positive button goes on to open
            // the store.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog = builder.setTitle(getString(R.string.store_get_premium))
                    .setView(R.layout.view_alert_subscription_reminder)
                    .setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SleepUtils.setLastUpgradeTime(MainActivity.this, System.currentTimeMillis());
                            Intent intent = new Intent(MainActivity.this, StoreActivity.class);
                            // The main_repeating_alert source separates this entry into the store
                            // from the drawer and medication entries.
                            intent.putExtra("source", "main_repeating_alert");
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SleepUtils.setLastUpgradeTime(MainActivity.this, System.currentTimeMillis());
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * Receives the result of loadAndShowConsentFormIfRequired. A null error means the flow
     * completed, so only non-null errors are logged, as code and message under the dismissed tag.
     */
    private static void logDismissal(@Nullable FormError formError) {
        if (formError != null) {
            Log.w("dismissed", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
    }

    private void loadConsentForm() {
        // Passes this activity so the User Messaging Platform can show its form on it. Dismissal
        // or an error comes back through logDismissal.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            this,
            formError -> {
                logDismissal(formError);
            }
        );
    }

    private static void logConsentStatus(FormError formError) {
        // Assumes a non-null error, which is what the failure callback of requestConsentInfoUpdate
        // passes.
        Log.w("consent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }
}
