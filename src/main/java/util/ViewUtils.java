package util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Small view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Dims the view while it is pressed. The touch is not consumed, so clicks still fire.
     */
    public static void enableFeedback(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }
}
