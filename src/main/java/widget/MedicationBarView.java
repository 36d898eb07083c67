/*
 * All rows are built once in the constructor, so the map is read only then. Names are sorted
 * alphabetically and the largest count is found before any row is made. Each row takes its colour
 * from colors by its position in that sorted order, wrapping round when there are more names than
 * colours.
 */
package widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A list of medications, one row each in name order: the name, a bar whose length is the count
 * relative to the largest count, and the count.
 */
public class MedicationBarView extends LinearLayout {

    public MedicationBarView(Context context, int[] colors, HashMap<String, Integer> counts) {
        super(context);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (4 * density);

        List<String> names = new ArrayList<>(counts.keySet());
        Collections.sort(names);
        // max starts at 0: an empty map makes no rows, and when all counts are 0 it stays 0.
        int max = 0;
        for (String name : names) {
            max = Math.max(max, counts.get(name));
        }

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int count = counts.get(name);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, pad, 0, pad);

            TextView nameText = new TextView(context);
            nameText.setText(name);
            // With zero width, weights 2 and 5 split the room left after the count text, two
            // sevenths for the name and five sevenths for the track.
            row.addView(nameText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));

            // The bar takes count parts of a track of max parts; with all counts 0 it is empty.
            LinearLayout track = new LinearLayout(context);
            track.setOrientation(HORIZONTAL);
            // Counts 3 and 6 give max 6, so the bar for 3 fills half its track. Math.max keeps the
            // weight sum at 1 or more.
            track.setWeightSum(Math.max(1, max));
            View bar = new View(context);
            // With three colours, the fourth name reuses the first colour.
            bar.setBackgroundColor(colors[i % colors.length]);
            // The bar's weight is its count, and its height is 12 dp.
            track.addView(bar, new LayoutParams(0, (int) (12 * density), count));
            row.addView(track, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f));

            TextView countText = new TextView(context);
            countText.setText(String.valueOf(count));
            countText.setPadding(pad * 2, 0, 0, 0);
            row.addView(countText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
