/*
 * Restyles every RadioButton as it is added, whether it comes from layout inflation or from code.
 * Both routes reach this three-argument addView. Other children pass through unchanged, and
 * RadioGroup still keeps a single button checked.
 */
package com.brarono.library;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A horizontal RadioGroup whose RadioButtons look like equal segments: no radio circle, centred
 * text and a darker background on the checked one.
 */
public class SegmentedController extends RadioGroup {

    public SegmentedController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton) child;
            // A null button drawable removes the radio circle.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            StateListDrawable background = new StateListDrawable();
            // The checked entry must come before the empty state set, because StateListDrawable
            // uses the first match and the empty set matches every state.
            background.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(0xFFBBDEFB));
            background.addState(new int[]{}, new ColorDrawable(0xFFEEEEEE));
            button.setBackground(background);
            // Width 0 with weight 1 gives each button an equal share of the width, while the
            // caller's height is kept.
            params = new LayoutParams(0, params.height, 1f);
        }
        super.addView(child, index, params);
    }
}
