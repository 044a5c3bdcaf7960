// Stand-in for the Google Mobile Ads SDK's ad size, in dp. The anchored adaptive height is a stand-in
// rule: 15% of the width, between 50 and 90 dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width * 15 / 100)));
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
