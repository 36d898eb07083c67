// Stand-in for Google Mobile Ads' AdSize: the size of a banner slot, in dp.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A banner width and height in dp.
 */
public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored adaptive banner: the given width, and a height of 15% of the screen height in
     * the current orientation, kept between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int height = Math.max(50, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(widthDp, height);
    }
}
