/*
 * Exposes the AdMob app ID and banner unit ID taken from BuildConfig; the class cannot be
 * instantiated.
 */
package com.rennovo.web;

/** Public compile-time AdMob identifiers. */
public final class AdMobConfig {
    public static final String APP_ID = BuildConfig.ADMOB_APP_ID;
    public static final String BANNER_AD_UNIT_ID = BuildConfig.BANNER_AD_UNIT_ID;

    private AdMobConfig() {
    }
}
