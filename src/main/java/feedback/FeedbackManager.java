package feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.brarono.sleeptracker.R;

import app.sleep.util.SleepUtils;

/**
 * Opens the user's mail app with a feedback mail. The mail names the app in its subject and
 * lists device, app version and OS version in its body.
 */
public class FeedbackManager {
    /**
     * The same address MainActivity hands to the rate dialog.
     */
    private static final String FEEDBACK_EMAIL = "feedback@mail.example";

    private static FeedbackManager instance;

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void sendFeedback(Activity activity) {
        sendMail(activity, FEEDBACK_EMAIL);
    }

    /**
     * Starts the feedback mail to the given address. AppRater uses this for a low rating, so both
     * paths send the same mail. Without a mail app on the device a toast says so instead.
     */
    public void sendMail(Activity activity, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback");
        // The details go below two empty lines, leaving the top of the mail for the user's text.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n"
                + "Device: " + SleepUtils.getDeviceName() + "\n"
                + "App version: " + SleepUtils.getAppVersion(activity) + "\n"
                + "OS version: " + Build.VERSION.RELEASE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No mail app found", Toast.LENGTH_LONG).show();
        }
    }
}
