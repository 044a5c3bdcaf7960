// Stand-in for the next-gen Google Mobile Ads SDK's banner event callback, which Maven Central does not serve.
package com.google.android.libraries.ads.mobile.sdk.banner;

public interface BannerAdEventCallback {
    void onAdImpression();
    void onAdClicked();
}
