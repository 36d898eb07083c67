// Stand-in for the User Messaging Platform entry point: no consent form is ever required, so none is shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Gives the app's consent information and shows the consent form when one is required.
 */
public final class UserMessagingPlatform {

    public interface OnConsentFormDismissedListener {
        /** A null error means the form closed (or was not needed) without error. */
        void onConsentFormDismissed(FormError formError);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /**
     * No form is required, so none is shown and the listener is told at once, with no error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
