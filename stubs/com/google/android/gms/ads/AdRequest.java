// Stand-in for Google Mobile Ads' AdRequest: a request that carries no targeting.
package com.google.android.gms.ads;

/**
 * One ad load request, built by {@link Builder}.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
