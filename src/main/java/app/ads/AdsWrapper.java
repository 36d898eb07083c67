/*
 * Holds one zzbme built from the given context and ad listener; initialize calls its zza, and
 * isAdLoaded passes the ad unit id to its zzb and returns that boolean.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.internal.ads.zzbme;

public final class AdsWrapper
{
    private final zzbme ads;

    public AdsWrapper(Context context, AdListener listener)
    {
        this.ads = new zzbme(context, listener);
    }

    public void initialize()
    {
        ads.zza();
    }

    public boolean isAdLoaded(String adUnitId)
    {
        return ads.zzb(adUnitId);
    }
}
