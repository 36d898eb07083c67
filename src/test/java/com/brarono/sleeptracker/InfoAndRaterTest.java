/*
 * Robolectric tests of the information screen and the rate dialog. Each launch() builds and starts
 * a new MainActivity, so the number of launch() calls in a test is the start count the dialog
 * depends on. answer() sets a rating on the dialog's RatingBar, presses a button and drains the
 * main looper. lastEvent() then reads what analytics logged under its tag. Feedback mail is
 * checked with assertMail, both from the info screen and after a low rating.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarono.sleeptracker.activities.InfoActivity;
import com.brarono.sleeptracker.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.sleep.util.SleepUtils;

@RunWith(RobolectricTestRunner.class)
public class InfoAndRaterTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The rate dialog if one is showing, else null. */
    private static AlertDialog rateDialog() {
        // The latest dialog can be one an earlier answer already dismissed, so only a dialog that
        // is still showing counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Depth-first search of the view tree that returns the first RatingBar. It returns null when
     * there is none, and answer() would then fail with a NullPointerException.
     */
    private static RatingBar findBar(View view) {
        if (view instanceof RatingBar) {
            return (RatingBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RatingBar bar = findBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /** Gives the rating (0 for none) and presses the given button. */
    private static void answer(AlertDialog dialog, int stars, int button) {
        // The decor view holds the dialog's whole content, so the search finds the bar wherever
        // the layout places it.
        findBar(dialog.getWindow().getDecorView()).setRating(stars);
        dialog.getButton(button).performClick();
        // Idling runs any work the click posted before the test reads intents or logs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The analytics stand-in's log line of the last event. */
    private static String lastEvent() {
        // Throws when nothing was logged under the tag, because the list is empty and get(-1) is
        // out of range.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return logs.get(logs.size() - 1).msg;
    }

    private static void assertMail(Intent mail) {
        // A SENDTO Intent with a mailto address targets mail apps. Its body must carry the device
        // name, the app version and the OS release.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // getDeviceName() is called here as well, so the check holds for whatever device
        // Robolectric reports.
        assertTrue(body, body.contains("Device: " + SleepUtils.getDeviceName()));
        assertTrue(body, body.contains("App version: 1.0"));
        assertTrue(body, body.contains("OS version: " + Build.VERSION.RELEASE));
    }

    /** Information shows device, app and OS version; tapping it opens the feedback mail. */
    @Test
    public void infoShowsVersionsAndSendsFeedback() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView text = info.findViewById(R.id.app_version_tv);
        String shown = text.getText().toString();
        assertTrue(shown, shown.contains("Device: " + SleepUtils.getDeviceName()));
        assertTrue(shown, shown.contains("App version: 1.0"));
        assertTrue(shown, shown.contains("OS version: " + Build.VERSION.RELEASE));
        // Tapping the version text itself opens the feedback mail.
        text.performClick();
        assertMail(shadowOf(info).getNextStartedActivity());
    }

    /**
     * No dialog before the third start; "Not now" is no answer, so it comes back on the next
     * start; a 5-star answer opens the store page and ends the asking.
     */
    @Test
    public void rateDialogFromThirdStartUntilAnswered() {
        launch();
        launch();
        // After the first and second starts, nothing shows.
        assertNull(rateDialog());
        launch();
        // The third start shows the dialog. Negative with no stars is logged as cancel and is not
        // taken as an answer.
        answer(rateDialog(), 0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lastEvent(), lastEvent().startsWith("RAB") && lastEvent().contains("action=cancel"));

        // The fourth start asks again because the cancel recorded no answer.
        MainActivity fourth = launch();
        // Five stars with the positive button open the app's market page and log yes.
        answer(rateDialog(), 5, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(fourth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brarono.sleeptracker", store.getDataString());
        assertTrue(lastEvent(), lastEvent().startsWith("RAB") && lastEvent().contains("action=yes"));

        launch();
        // After a yes answer, the fifth start shows nothing.
        assertNull(rateDialog());
    }

    /** The feedback button shows the dialog at once (first start); a 2-star answer opens the mail. */
    @Test
    public void feedbackButtonAndLowRatingOpensMail() {
        MainActivity home = launch();
        // A first start alone shows no dialog; the button brings it up regardless of the start
        // count.
        assertNull(rateDialog());
        home.findViewById(R.id.feedback_button).performClick();
        // Two stars with the positive button are logged as no and lead to the feedback mail rather
        // than the store.
        answer(rateDialog(), 2, DialogInterface.BUTTON_POSITIVE);
        assertMail(shadowOf(home).getNextStartedActivity());
        assertTrue(lastEvent(), lastEvent().startsWith("RAB") && lastEvent().contains("action=no"));
    }
}
