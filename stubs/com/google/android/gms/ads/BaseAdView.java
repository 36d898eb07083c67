// Stand-in for Google Mobile Ads' banner view: no ad service is reachable, so no ad is ever served or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner slot. It keeps its unit id and size; a load request is taken and no ad arrives, so
 * the view stays empty.
 */
public class BaseAdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Takes the request; no ad is served, so nothing is shown.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
