package com.rennovo.web;

/** Shared advertising-visibility state. */
public final class AdVisibilityPolicy {
    public boolean foreground;
    public boolean pageReady;
    public boolean consent;
    public boolean fullscreen;
    public boolean keyboard;
    public boolean editing;
    public boolean critical;
    public boolean call;
    public boolean authenticated;
    public boolean consentScreen;
    public boolean restrictedAudience;
    public boolean organizationOptOut;
    /**
     * Stays 0 until a state arrives, which keeps shouldShowAds false.
     */
    public long lastStateAt;

    /** Returns false until a positive state has been received and all conditions allow ads. */
    public boolean shouldShowAds(long now) {
        // now is unused.
        return foreground
                && pageReady
                && consent
                && authenticated
                && !fullscreen
                && !keyboard
                && !editing
                && !critical
                && !call
                && !consentScreen
                && !restrictedAudience
                && !organizationOptOut
                && lastStateAt > 0;
    }
}
