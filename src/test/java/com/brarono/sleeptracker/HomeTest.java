/*
 * Robolectric tests of the home screen. Each test builds a fresh MainActivity after
 * TestSupport.reset(). Buttons are pressed on the real views, and the test reads back the Intent
 * the activity queued, so each check consumes exactly one started activity. Stored data is written
 * in one of two ways: before setup, so the first create sees it, or after setup followed by pause
 * and resume, so the screen reloads it. The upgrade-reminder tests move the stored reminder time
 * across the three-day limit and try both dialog buttons and a paid user.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarono.sleeptracker.activities.AlarmActivity;
import com.brarono.sleeptracker.activities.AnalysisActivity;
import com.brarono.sleeptracker.activities.EndSleepLogActivity;
import com.brarono.sleeptracker.activities.HistoryCalendarActivity;
import com.brarono.sleeptracker.activities.InfoActivity;
import com.brarono.sleeptracker.activities.MainActivity;
import com.brarono.sleeptracker.activities.MedicationListActivity;
import com.brarono.sleeptracker.activities.ProfileActivity;
import com.brarono.sleeptracker.activities.SettingsActivity;
import com.brarono.sleeptracker.activities.StartSleepLogActivity;
import com.brarono.sleeptracker.activities.StoreActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.model.SleepEntry;
import app.sleep.util.SleepUtils;
import app.sleeptracker.db.SleepDatabase;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Every test here starts from this reset. The later assertNull checks on the latest dialog
        // depend on nothing being left from an earlier test.
        TestSupport.reset();
    }

    /**
     * Clicks the view, then pops the next started activity from the shadow's queue. It returns
     * null when the click started nothing, so a caller reading getComponent() would then fail with
     * a NullPointerException.
     */
    private static Intent click(MainActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The label of the main button switches between "Start sleep" and "End sleep" depending on
     * whether an open log exists.
     */
    private static String label(MainActivity home) {
        return ((TextView) home.findViewById(R.id.create_log_text)).getText().toString();
    }

    /** Home job: with no open log the big button starts a sleep log; a fresh install gets no upgrade dialog. */
    @Test
    public void noOpenLogStartsSleep() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Start sleep", label(home));
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = click(home, R.id.create_log_button);
        assertEquals(StartSleepLogActivity.class.getName(), next.getComponent().getClassName());
    }

    /** An open log (wake time 0) turns the button into "End sleep", which opens that log's end screen. */
    @Test
    public void openLogEndsSleep() {
        // Setup runs first so the activity exists and can serve as the Context for the database;
        // the log is inserted only afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SleepEntry open = new SleepEntry();
        open.setBedTime(System.currentTimeMillis());
        open.setWakeTime(0);
        SleepDatabase.getInstance(controller.get()).insertLog(open);
        // Pause and resume make the screen re-read the database; without them the label would
        // still reflect the state found at create.
        controller.pause().resume();
        MainActivity home = controller.get();
        assertEquals("End sleep", label(home));
        Intent next = click(home, R.id.create_log_button);
        assertEquals(EndSleepLogActivity.class.getName(), next.getComponent().getClassName());
        // The entryID extra carries the log's row id as a string, so the end screen works on this
        // same log.
        assertEquals(open.getRowId(), next.getStringExtra("entryID"));
    }

    @Test
    public void historyAnalysisAndMedicineButtons() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HistoryCalendarActivity.class.getName(),
                click(home, R.id.history_button).getComponent().getClassName());
        assertEquals(AnalysisActivity.class.getName(),
                click(home, R.id.analysis_button).getComponent().getClassName());
        // For this free user the medicine button leads to the store, and the Intent carries a
        // source extra naming the button.
        Intent store = click(home, R.id.create_medication);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("create_log_medicine", store.getStringExtra("source"));
    }

    /** Lets a started drawer slide run to its end: the clock moves on and the scroll step of a frame runs. */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Views are never drawn, so the drawer only finishes its slide when its scroll step is
        // called by hand; the idle after it runs anything that step posted.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hamburgerOpensAndClosesDrawer() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView nav = home.findViewById(R.id.navigation);
        View hamburger = home.findViewById(R.id.hamburger_menu);
        // The same button toggles the drawer: the first click opens it and the second closes it,
        // each checked once the slide has settled.
        hamburger.performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(nav));
        hamburger.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(nav));
    }

    /** Every drawer item opens its own screen. */
    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation)).getMenu();
        // ids and screens are parallel arrays: the item at each index must open the screen at the
        // same index, so the two must change together.
        int[] ids = {R.id.nav_alarms, R.id.nav_store, R.id.nav_information, R.id.nav_settings,
                R.id.nav_profile, R.id.nav_medications};
        Class<?>[] screens = {AlarmActivity.class, StoreActivity.class, InfoActivity.class,
                SettingsActivity.class, ProfileActivity.class, MedicationListActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // The listener is called directly, bypassing the drawer UI. True means the item was
            // handled, and each pass pops exactly the Intent that item started.
            assertTrue(home.onNavigationItemSelected(menu.findItem(ids[i])));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void shareOffersAppNameAndStoreLink() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sharing goes through a chooser, so the actual send Intent sits inside the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = click(home, R.id.share_btn_main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text doubles as the assertion message, so a failure prints what was actually
        // shared; it must also contain the store page address built from the app's package id.
        assertTrue(text, text.contains(home.getString(R.string.app_name)));
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=com.brarono.sleeptracker"));
    }

    /** A free user whose last reminder is over three days old gets the dialog; either button stores the time. */
    @Test
    public void dueReminderShowsUpgradeDialog() {
        // The controller is built but not yet created, because the reminder time has to be stored
        // before setup runs the check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The activity is not yet created but already works as the Context for the stored
        // preference.
        MainActivity home = controller.get();
        // Four days back is past the three-day limit, so the reminder is due.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
        SleepUtils.setLastUpgradeTime(home, old);
        controller.setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing negative and then idling lets the click handling run. Afterwards the stored
        // time is later than the old one and isUpgradeReminderDue is false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SleepUtils.getLastUpgradeTime(home) > old);
        assertFalse(SleepUtils.isUpgradeReminderDue(home));

        // Rewinding to the same old time and resuming again brings up a second dialog. This time
        // the positive button is pressed, which also starts the store.
        SleepUtils.setLastUpgradeTime(home, old);
        controller.pause().resume();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SleepUtils.getLastUpgradeTime(home) > old);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
    }

    /** No dialog when the last reminder is under three days old, nor for a paying user whose reminder is due. */
    @Test
    public void noReminderWhenNotDueOrPaid() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Two days back is inside the three-day limit, so no dialog is expected.
        SleepUtils.setLastUpgradeTime(controller.get(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        controller.setup();
        assertNull(ShadowDialog.getLatestDialog());

        // Now the user is marked paid and the time is moved past the limit; on resume the paid
        // state alone must keep the dialog away.
        TestSupport.setPaid("slp_lifetime_premium");
        SleepUtils.setLastUpgradeTime(controller.get(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
