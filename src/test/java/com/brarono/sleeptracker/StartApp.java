package com.brarono.sleeptracker;

import android.view.Menu;
import android.widget.TextView;

import com.brarono.sleeptracker.activities.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part and no more: launches the app's launcher activity under Robolectric and prints
 * what the home screen shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            items.append(i > 0 ? ", " : "").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.create_log_text)).getText()
                + " | drawer: " + items);
    }
}
