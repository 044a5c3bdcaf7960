/*
 * Keeps at most one AdView in the container, matching AdVisibilityPolicy and the parent's width.
 * `sync()` hides the container when ads are not allowed, and releases the banner when consent,
 * foreground or audience rules forbid ads. Once the ad SDK is ready and the size has been stable
 * for 350 ms, it creates and loads a banner sized in dp. The load callback sets `loaded` and calls
 * `sync()` again to reveal the banner. A "will not fit" failure schedules one retry at the short
 * screen edge.
 */
package com.rennovo.web;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/** Creates, sizes and releases the adaptive banner, counting created and destroyed views. */
final class AdaptiveBannerController {
    private final Activity activity;
    private final FrameLayout container;
    private final AdVisibilityPolicy policy;
    private AdView adView;
    private int widthDp;
    private int orientation;
    /**
     * The last size and orientation a request was made for; zeroing them allows another request.
     */
    private int attemptedWidth;
    private int attemptedOrientation;
    /**
     * The size seen on the previous `sync`, used to detect changes and debounce.
     */
    private int pendingWidth;
    private int pendingOrientation;
    /**
     * Nonzero only between a size-fit failure and the next size change.
     */
    private int fallbackWidthDp;
    private long retryAfter;
    private long sizeChangedAt;
    private boolean loaded;
    private boolean destroyed;
    /**
     * Comparing `createdCount` with `destroyedCount` shows how many AdViews are still alive.
     */
    int createdCount;
    int destroyedCount;
    String lastLoadFailure = "";

    AdaptiveBannerController(Activity activity, FrameLayout container, AdVisibilityPolicy policy) {
        this.activity = activity;
        this.container = container;
        this.policy = policy;
    }

    void sync() {
        if (destroyed) return;
        if (!policy.shouldShowAds(SystemClock.elapsedRealtime())) {
            container.setVisibility(View.GONE);
            // Other blockers, such as keyboard or fullscreen, only hide the container and keep a
            // loaded banner for reuse.
            if (policy.consentScreen || !policy.consent || !policy.foreground
                    || policy.restrictedAudience || policy.organizationOptOut) {
                release();
                attemptedWidth = 0;
                attemptedOrientation = 0;
            }
            return;
        }
        NoidApplication application = (NoidApplication) activity.getApplication();
        if (!application.adsReady() || application.adsFailed()) return;
        // Width in px is converted to dp below; example: 1080 px at density 2.75 gives 392 dp.
        int available = ((View) container.getParent()).getWidth()
                - ((View) container.getParent()).getPaddingLeft() - ((View) container.getParent()).getPaddingRight();
        int requested = (int) (available / activity.getResources().getDisplayMetrics().density);
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        // Widths under 120 dp get no banner.
        if (requested < 120) return;
        // A width or rotation change discards the banner built for the old size.
        if (adView != null && (widthDp != requested || orientation != currentOrientation)) release();
        // Wait for the size to settle before requesting a banner
        if (pendingWidth != requested || pendingOrientation != currentOrientation) {
            pendingWidth = requested;
            pendingOrientation = currentOrientation;
            fallbackWidthDp = 0;
            retryAfter = 0;
            sizeChangedAt = SystemClock.elapsedRealtime();
            container.setVisibility(View.GONE);
            return;
        }
        // Waits 350 ms after the last size change before creating a banner.
        if (adView == null
                && SystemClock.elapsedRealtime() - sizeChangedAt < 350) return;
        if (adView == null && SystemClock.elapsedRealtime() < retryAfter) {
            return;
        }
        // Only one request is made per size; after a failure, nothing happens until the size
        // changes, `resume()` runs, or a retry is armed.
        if (adView == null && (attemptedWidth != requested || attemptedOrientation != currentOrientation)) {
            widthDp = requested;
            attemptedWidth = requested;
            orientation = currentOrientation;
            attemptedOrientation = currentOrientation;
            try {
                int requestedWidth = fallbackWidthDp > 0 ? fallbackWidthDp : requested;
                boolean retry = fallbackWidthDp > 0;
                View parent = (View) container.getParent();
                int availableHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
                // Example: 1000×600 px available at density 2 gives a short edge of 300 dp, which
                // the failure listener captures.
                int shortEdge = (int) (Math.min(available, availableHeight)
                        / activity.getResources().getDisplayMetrics().density);
                final AdSize size = compactAnchoredSize(requestedWidth);
                final AdView candidate = new AdView(activity);
                adView = candidate;
                createdCount++;
                int height = Math.round(size.getHeight() * activity.getResources().getDisplayMetrics().density);
                container.addView(candidate, new FrameLayout.LayoutParams(Math.round(
                        requestedWidth * activity.getResources().getDisplayMetrics().density), height, Gravity.CENTER));
                Log.i("NoidAds", "Request banner " + requestedWidth + "x" + size.getHeight() + " dp; NOID release unit");
                candidate.setAdUnitId(AdMobConfig.BANNER_AD_UNIT_ID);
                candidate.setAdSize(size);
                candidate.setAdListener(new AdListener() {
                    @Override public void onAdLoaded() {
                        activity.runOnUiThread(() -> {
                            try {
                                // Ignores callbacks from a banner that has been destroyed or
                                // replaced.
                                if (destroyed || candidate != adView) return;
                                loaded = true;
                                Log.i("NoidAds", "Banner loaded");
                                // Re-running `sync` with `loaded` true rechecks the policy and
                                // shows the container.
                                sync();
                            } catch (RuntimeException | LinkageError error) {
                                Log.w("NoidAds", "Banner callback unavailable", error);
                                if (candidate == adView) {
                                    release();
                                    container.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        activity.runOnUiThread(() -> {
                            if (candidate != adView) return;
                            lastLoadFailure = error.toString();
                            Log.w("NoidAds", "Banner load failed: " + error);
                            release();
                            container.setVisibility(View.GONE);
                            // Retry once at the short edge when the first size did not fit
                            if (!retry && shortEdge >= 120 && shortEdge < requestedWidth
                                    && error.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST
                                    && error.getMessage().contains("Ad size will not fit on screen")) {
                                fallbackWidthDp = shortEdge;
                                // Zeroing `attemptedWidth` lets a `sync` after `retryAfter` pass
                                // the one-request check with the fallback width.
                                attemptedWidth = 0;
                                retryAfter = SystemClock.elapsedRealtime() + 1000;
                                Log.i("NoidAds", "Retry once at measured short-edge width " + shortEdge);
                            }
                        });
                    }
                    @Override public void onAdImpression() { Log.i("NoidAds", "Banner impression"); }
                    @Override public void onAdClicked() { Log.i("NoidAds", "Banner click"); }
                });
                candidate.loadAd(new AdRequest.Builder().build());
            } catch (RuntimeException | LinkageError error) {
                Log.w("NoidAds", "Banner unavailable", error);
                release();
            }
        }
        // The container stays hidden until the current banner has loaded.
        container.setVisibility(adView != null && loaded ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-arms a request for the same size when no banner exists.
     */
    void resume() {
        if (adView == null) {
            attemptedWidth = 0;
            attemptedOrientation = 0;
        }
    }

    private AdSize compactAnchoredSize(int requestedWidth) {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity, requestedWidth);
    }

    /**
     * `adView` is cleared before destroying the old view, so its late callbacks fail the candidate
     * check; only real views are counted.
     */
    private void release() {
        loaded = false;
        AdView previous = adView;
        adView = null;
        container.removeAllViews();
        if (previous != null) {
            try {
                previous.destroy();
            } catch (RuntimeException | LinkageError error) {
                Log.w("NoidAds", "Banner cleanup", error);
            }
            destroyedCount++;
            Log.i("NoidAds", "Banner destroyed");
        }
    }

    /**
     * Once destroyed, `sync` and `onAdLoaded` do nothing.
     */
    void destroy() { destroyed = true; release(); }
}
