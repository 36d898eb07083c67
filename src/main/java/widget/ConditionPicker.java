/*
 * Builds the picker in code, with no layout file: a vertical LinearLayout holding the check box
 * and a nested panel with two label-and-slider pairs. The constructor fills the controls from the
 * starting values and only then attaches listeners. After that, every change by the user goes
 * through updateLabels to refresh the texts and through report to hand the current state to the
 * listener given at construction. The panel is hidden while the box is unchecked, and report sends
 * -1 for both values then, wherever the sliders sit.
 */
package widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * One lifestyle factor before bed (caffeine, alcohol, food, screen time, exercise): a check box
 * with the title switches it on or off, and when on, two sliders pick how many hours before bed
 * (hoursBefore) and how much (amount, 0 to 10). A value of -1 means not recorded.
 */
public class ConditionPicker extends LinearLayout {

    /**
     * Told (active, hours before bed, amount) on every change; (false, -1, -1) when switched off.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(boolean active, int hoursBefore, int amount);
    }

    /**
     * SeekBar progress runs from 0 to its max, so hours range from 0 to 12 and amount from 0 to
     * 10.
     */
    private static final int MAX_HOURS = 12;
    private static final int MAX_AMOUNT = 10;

    private final CheckBox activeBox;
    private final SeekBar whenBar;
    private final SeekBar amountBar;
    private final TextView whenText;
    private final TextView amountText;
    /**
     * Must be non-null, since report calls it without a check on the first change.
     */
    private final OnSelectionChangedListener listener;

    public ConditionPicker(Context context, String title, int hoursBefore, int amount,
                           OnSelectionChangedListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        // 8 dp in pixels; on a screen of density 2.0 that is 16 px on each side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        activeBox = new CheckBox(context);
        activeBox.setText(title);
        addView(activeBox);

        final LinearLayout choices = new LinearLayout(context);
        choices.setOrientation(VERTICAL);
        whenText = new TextView(context);
        whenBar = new SeekBar(context);
        whenBar.setMax(MAX_HOURS);
        amountText = new TextView(context);
        amountBar = new SeekBar(context);
        amountBar.setMax(MAX_AMOUNT);
        choices.addView(whenText);
        choices.addView(whenBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        choices.addView(amountText);
        choices.addView(amountBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(choices, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starting values are set before any listener is attached, so nothing is reported yet.
        boolean active = hoursBefore >= 0 || amount >= 0;
        // The box starts checked when either value is recorded; for example hoursBefore 3 with
        // amount -1 starts checked, with the amount slider at 0.
        activeBox.setChecked(active);
        choices.setVisibility(active ? View.VISIBLE : View.GONE);
        // A slider cannot show -1, so an unrecorded value starts at 0, and 0 is what gets reported
        // if the user then switches the factor on.
        whenBar.setProgress(Math.max(0, hoursBefore));
        amountBar.setProgress(Math.max(0, amount));
        updateLabels();

        activeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Hiding the panel keeps the slider positions, so switching back on reports the
                // earlier values again.
                choices.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                report();
            }
        });
        // One listener serves both bars and ignores fromUser, so any progress change, including
        // one set from code after this point, rebuilds both labels and reports both values.
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabels();
                report();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        whenBar.setOnSeekBarChangeListener(barListener);
        amountBar.setOnSeekBarChangeListener(barListener);
    }

    private void updateLabels() {
        int hours = whenBar.getProgress();
        // Only exactly 1 takes the singular; 0 and 12 read "hours".
        whenText.setText("When before bed: " + hours + (hours == 1 ? " hour" : " hours"));
        amountText.setText("How much: " + amountBar.getProgress() + " of " + MAX_AMOUNT);
    }

    private void report() {
        if (activeBox.isChecked()) {
            listener.onSelectionChanged(true, whenBar.getProgress(), amountBar.getProgress());
        } else {
            // -1 is the same "not recorded" value that the constructor reads as off.
            listener.onSelectionChanged(false, -1, -1);
        }
    }
}
