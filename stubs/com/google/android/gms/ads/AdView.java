// Stand-in for Google Mobile Ads' AdView: a banner view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The banner view the activities build in code or inflate from a layout.
 */
public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
