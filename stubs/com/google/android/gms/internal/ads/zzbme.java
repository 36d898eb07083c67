// Stand-in for the Google Mobile Ads internal loader behind app.ads.AdsWrapper: no ad is ever served.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Ad loader for one context and listener. It can be initialised; no ad is ever loaded.
 */
public final class zzbme {

    private boolean initialized;

    /**
     * No ad event ever arrives, so the listener is never called.
     */
    public zzbme(Context context, AdListener listener) {
    }

    /**
     * Initialises the loader.
     */
    public void zza() {
        initialized = true;
    }

    /**
     * Whether an ad is loaded for the unit: never, since none is served.
     */
    public boolean zzb(String adUnitId) {
        return false;
    }
}
