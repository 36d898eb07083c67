// Stand-in for the User Messaging Platform consent information: no consent service is reachable, so every update succeeds.
package com.google.android.ump;

import android.app.Activity;

/**
 * The consent state of this app. An update always succeeds and leaves no form required.
 */
public class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    /**
     * Reports success at once; the failure listener is never called.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
