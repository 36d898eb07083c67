package rater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brarono.sleeptracker.R;

import feedback.FeedbackManager;
import raterlistener.RaterListener;

/**
 * Asks the user to rate the app. A rating at or above the given number of stars opens the store
 * page, a lower one opens the feedback mail. The launch count and whether the user has answered
 * are kept in a private preferences file.
 */
public class AppRater {
    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_ANSWERED = "answered";

    private static AppRater instance;

    public static AppRater getInstance() {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Number of launches counted so far by showRateDialogIfNeeded.
     */
    public int getLaunchCount(Context context) {
        return getPrefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    /**
     * Counts this launch first. The dialog then shows when forced, or once the count has reached
     * the given number of launches and the user has not answered yet. Closing it without a rating
     * is no answer, so it comes back on the next launch.
     */
    public void showRateDialogIfNeeded(Activity activity, int launches, int stars, String email, boolean force, RaterListener listener) {
        SharedPreferences prefs = getPrefs(activity);
        int count = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCH_COUNT, count).apply();

        if (force || (count >= launches && !prefs.getBoolean(KEY_ANSWERED, false))) {
            showRateDialog(activity, stars, email, listener);
        }
    }

    /**
     * Shows the rating dialog. "Rate" with at least the given stars opens the store page and
     * reports onYes; with fewer (but at least one) it opens a mail to the given address and
     * reports onNo. Both count as answered. "Rate" with no star, "Not now" and Back report
     * onCancel.
     */
    public void showRateDialog(final Activity activity, final int stars, final String email, final RaterListener listener) {
        String appName = activity.getString(R.string.app_name);

        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);

        // The bar shows exactly numStars only when its width wraps its content.
        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        content.addView(ratingBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(activity)
                .setTitle("Rate " + appName)
                .setMessage("How do you like " + appName + "?")
                .setView(content)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        float rating = ratingBar.getRating();
                        if (rating >= stars) {
                            markAnswered(activity);
                            openStorePage(activity);
                            listener.onYes();
                        } else if (rating > 0) {
                            markAnswered(activity);
                            FeedbackManager.getInstance().sendMail(activity, email);
                            listener.onNo();
                        } else {
                            listener.onCancel();
                        }
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                // Back or a touch outside the dialog.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create()
                .show();
    }

    private void markAnswered(Context context) {
        getPrefs(context).edit().putBoolean(KEY_ANSWERED, true).apply();
    }

    /**
     * Opens this app's page in the store app. Without a store app a toast says so instead.
     */
    private void openStorePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app store found", Toast.LENGTH_LONG).show();
        }
    }
}
