// Stand-in for Google Mobile Ads' AdListener: the type of the ad event listener (no ad events arrive).
package com.google.android.gms.ads;

/**
 * Listener for ad events. No ad is ever served, so no event is ever reported.
 */
public abstract class AdListener {
}
