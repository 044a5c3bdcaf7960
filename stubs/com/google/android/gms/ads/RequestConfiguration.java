// Stand-in for the Google Mobile Ads SDK's request configuration: it only holds the tags.
package com.google.android.gms.ads;

/**
 * Copies the builder's tags into public fields, where the SDK's class offers getters such as
 * getMaxAdContentRating.
 */
public final class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_G = "G";
    public final int tagForChildDirectedTreatment;
    public final int tagForUnderAgeOfConsent;
    public final String maxAdContentRating;

    private RequestConfiguration(Builder builder) {
        tagForChildDirectedTreatment = builder.childDirected;
        tagForUnderAgeOfConsent = builder.underAge;
        maxAdContentRating = builder.rating;
    }

    public static final class Builder {
        private int childDirected = -1;
        private int underAge = -1;
        private String rating = "";

        public Builder setTagForChildDirectedTreatment(int tag) { childDirected = tag; return this; }
        public Builder setTagForUnderAgeOfConsent(int tag) { underAge = tag; return this; }
        public Builder setMaxAdContentRating(String value) { rating = value; return this; }
        public RequestConfiguration build() { return new RequestConfiguration(this); }
    }
}
