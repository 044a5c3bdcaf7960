// Stand-in for the Google Mobile Ads SDK's banner view, with no ad service behind it: loadAd answers
// on the main thread, failing when the ad is wider than the screen and loading otherwise.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            if (adUnitId == null || adSize == null) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Missing ad unit or size"));
            else if (adSize.getWidth() > screenWidth) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "Ad size will not fit on screen: " + adSize.getWidth() + " dp on a " + screenWidth + " dp screen"));
            else listener.onAdLoaded();
        });
    }

    public void destroy() { destroyed = true; listener = null; }
}
