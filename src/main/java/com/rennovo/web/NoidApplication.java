/*
 * Holds process-wide ad SDK state. `initializeAds` starts MobileAds initialization on a background
 * thread the first time it is called; later calls return immediately. `adsReady` is set by the
 * initialization callback, and `adsFailed` is set when `initialize` throws. Both are volatile so
 * readers on other threads see the writes.
 */
package com.rennovo.web;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.atomic.AtomicBoolean;

/** Initialises AdMob exactly once for the process and exposes readiness for conditional banner creation. */
public final class NoidApplication extends Application {
    private final AtomicBoolean initializationStarted = new AtomicBoolean();
    private volatile boolean adsReady;
    private volatile boolean adsFailed;

    public void initializeAds(final Activity activity) {
        // `compareAndSet` lets only one caller start initialization, even concurrently; a failed
        // attempt still blocks further attempts.
        if (!initializationStarted.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                MobileAds.initialize(activity, status -> {
                    adsReady = true;
                    Log.i("NoidAds", "Mobile Ads initialized");
                });
            } catch (RuntimeException | LinkageError error) {
                adsFailed = true;
                Log.w("NoidAds", "Mobile Ads initialization failed", error);
            }
        }, "noid-admob-init").start();
    }

    public boolean adsReady() { return adsReady; }
    public boolean adsFailed() { return adsFailed; }
}
