/*
 * Implements BannerAdEventCallback by logging banner impressions and clicks under the NoidAds tag;
 * it keeps no state.
 */
package com.rennovo.web;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;

class AdaptiveBannerEventCallback implements BannerAdEventCallback {
    @Override public void onAdImpression() { Log.i("NoidAds", "Banner impression"); }
    @Override public void onAdClicked() { Log.i("NoidAds", "Banner click"); }
}
