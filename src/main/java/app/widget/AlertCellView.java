/*
 * Builds one vertical list row. Its inner horizontal row holds the text, which takes the spare
 * width, with a strip of buttons to its right. A divider line sits below that row. Callers set the
 * text, append buttons with setAction and may hide the divider, for example on the last row.
 * Buttons only accumulate, and nothing here removes them.
 */
package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of an options dialog: a text, the action buttons added to it and a thin divider at the
 * bottom.
 */
public class AlertCellView extends LinearLayout {

    /**
     * Indexed by the kind passed to setAction, so a kind outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] ACTION_WORDS = {"Add", "Edit", "Copy", "Delete", "Unlock"};

    private final TextView textView;
    private final LinearLayout actions;
    private final View divider;

    public AlertCellView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // 12 dp in pixels: a density of 2.0 gives 24 px side padding and 12 px top and bottom.
        int pad = (int) (12 * density);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);

        textView = new TextView(context);
        // Zero width with weight 1 lets the text fill whatever width the buttons leave.
        row.addView(textView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        row.addView(actions, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        // The divider is one dp rounded down but at least 1 px, so a density of 0.75 still draws a
        // 1 px line.
        addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) density)));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Adds a button worded by kind: 0 add, 1 edit, 2 copy, 3 delete, 4 unlock.
     */
    public void setAction(int kind, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(ACTION_WORDS[kind]);
        button.setOnClickListener(listener);
        // Each call appends another button, so two calls with the same kind show two buttons.
        actions.addView(button);
    }

    public void setDividerVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden divider takes no height.
        divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
