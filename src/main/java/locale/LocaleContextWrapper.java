package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives activities a context in the app's own locale, English (its only language), whatever the
 * system's.
 */
public final class LocaleContextWrapper {

    private LocaleContextWrapper() {
    }

    /**
     * A context like the given one whose configuration carries English.
     */
    public static Context wrap(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(config);
    }
}
