// Stand-in for the User Messaging Platform request parameters: a request with no options.
package com.google.android.ump;

/**
 * Parameters of a consent info update, built by {@link Builder}.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
