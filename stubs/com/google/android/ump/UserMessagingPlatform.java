// Stand-in for Google's User Messaging Platform (com.google.android.ump), which Maven Central does not
// serve: no consent form is ever required, so each form call is dismissed on the main thread without
// an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(); }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
