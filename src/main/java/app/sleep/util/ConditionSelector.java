package app.sleep.util;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.flexbox.FlexboxLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Fills a FlexboxLayout with one check box per condition name, the selected ones checked, and
 * reports the whole selection after every change.
 */
public class ConditionSelector {

    /**
     * Told the full set of checked condition names after each change.
     */
    public interface Listener {
        void onConditionsChanged(Set conditions);
    }

    private final Set<String> selected = new HashSet<>();

    public ConditionSelector(Context context, FlexboxLayout container, String[] conditions,
                             Set selected, final Listener listener) {
        for (Object name : selected) {
            this.selected.add((String) name);
        }
        for (final String condition : conditions) {
            CheckBox box = new CheckBox(context);
            box.setText(condition);
            box.setChecked(this.selected.contains(condition));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        ConditionSelector.this.selected.add(condition);
                    } else {
                        ConditionSelector.this.selected.remove(condition);
                    }
                    listener.onConditionsChanged(new HashSet<>(ConditionSelector.this.selected));
                }
            });
            container.addView(box);
        }
    }
}
