/*
 * Drives MainActivity's advertising path under Robolectric. A page state message opens the
 * age-group dialog, and the answer plus consent decide whether the Mobile Ads SDK is configured
 * and ready. The banner is then loaded, shown, hidden and destroyed as the keyboard, full-screen
 * video, call state and withdrawn consent change. Tests move time with Host.idle on the main
 * looper. They read results from the activity's adPolicy and banner fields, the application's
 * adsReady, the SDK's request configuration and the scripts ScriptLog records. AdVisibilityPolicy
 * is also checked on its own, one flag at a time.
 */
package com.rennovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.ScriptLog.class)
public class AdsTest {
    /** The WebView's page script, the host's part: it keeps every script the app runs. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * The list is static, so it collects scripts from every shadowed WebView, and only the
         * banner test clears it, right before the period whose scripts it inspects.
         */
        static final List<String> scripts = new ArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegating to ShadowWebView keeps its own bookkeeping, such as the last evaluated
            // script and its callback, available to other assertions.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Returns the most recent alert dialog after asserting that it is showing with the given
     * title, so a step that opened no dialog, or a different one, fails here.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    /** A trusted page whose state allows ads; the age group answered as given; consent settled. */
    private static MainActivity consented(int ageChoice) throws Exception {
        MainActivity activity = Host.ready();
        Host.post(activity, "NoidAndroid", MainActivityTest.OPEN);
        // The item index picks the age group; the first test shows that index 1 is stored as
        // AdAudience.ADULT.
        shadowOf(dialog("Age group")).clickOnItem(ageChoice);
        NoidApplication application = (NoidApplication) activity.getApplication();
        Host.idle(0);
        // Readiness can arrive from work on other threads, so Host.await polls while running
        // main-looper work. The wait ends as soon as consent is off, since there is then nothing
        // to wait for, or once adsReady() turns true, and otherwise gives up at Host.await's
        // limit.
        Host.await(() -> !activity.adPolicy.consent || application.adsReady());
        return activity;
    }

    @Test public void adultAgeAndConsentInitialiseTheSdkAndPrivacyMenuAsksAgain() throws Exception {
        MainActivity activity = consented(1);
        // Answer 1 is stored as the adult band under age_band, and the SDK is told that requests
        // are not child-directed.
        assertEquals(AdAudience.ADULT, activity.getSharedPreferences("noid_advertising_audience", Context.MODE_PRIVATE).getInt("age_band", -1));
        assertTrue(activity.adPolicy.consent && !activity.adPolicy.consentScreen);
        assertTrue(((NoidApplication) activity.getApplication()).adsReady());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment);
        // A privacy message from the page opens the choices menu; its item 1, Age group, withdraws
        // consent at once and reopens the dialog, and consent returns only after the dialog is
        // answered again.
        Host.post(activity, "NoidAndroid", "{\"type\":\"privacy\"}");
        AlertDialog menu = dialog("Advertising privacy choices");
        assertEquals(Arrays.asList("Consent / Do not sell or share", "Age group", "Privacy notice"), Arrays.asList(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(1);
        assertFalse(activity.adPolicy.consent);
        shadowOf(dialog("Age group")).clickOnItem(1);
        Host.idle(0);
        assertTrue(activity.adPolicy.consent);
    }

    @Test public void bannerShowsAfterTheSizeHoldsAndHidesForKeyboardVideoCallAndLostConsent() throws Exception {
        MainActivity activity = consented(1);
        ViewGroup container = activity.findViewById(R.id.banner_container);
        // No banner exists 300 ms after consent, while the size is still settling; by 1300 ms one
        // AdView is attached and the container is visible.
        Host.idle(300);
        assertEquals(0, container.getChildCount());
        // Clearing here means the check below sees only scripts from the 1.5 s in which the banner
        // appears and settles.
        ScriptLog.scripts.clear();
        Host.idle(1000);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, container.getVisibility());
        Host.idle(500);
        assertTrue(ScriptLog.scripts.contains("window.NoidBanner?.nativeState?.({visible:true,suppressed:false})"));

        // A visible 300 px keyboard hides the container immediately; empty insets bring it back by
        // the time 500 ms have passed.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(View.GONE, container.getVisibility());
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), new WindowInsetsCompat.Builder().build());
        Host.idle(500);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Full-screen video hides the banner while the custom view is shown.
        Host.chrome(activity).onShowCustomView(new View(activity), () -> {});
        assertEquals(View.GONE, container.getVisibility());
        Host.chrome(activity).onHideCustomView();
        // A call state hides the container but leaves the AdView attached; only withdrawing
        // consent below removes it.
        Host.post(activity, "NoidAndroid", MainActivityTest.CALL);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        // OPEN ends the call state before consent is withdrawn through menu item 1; the banner is
        // then detached and destroyed exactly once.
        Host.post(activity, "NoidAndroid", MainActivityTest.OPEN);
        Host.post(activity, "NoidAndroid", "{\"type\":\"privacy\"}");
        shadowOf(dialog("Advertising privacy choices")).clickOnItem(1);
        assertEquals(0, container.getChildCount());
        assertEquals(1, activity.banner.destroyedCount);
    }

    /**
     * In landscape the display width is forced to 400 px after consent, so the first load reports
     * the SDK's does-not-fit failure. 1.5 s later a second AdView is shown whose width equals the
     * root's height, the shorter edge in landscape. A createdCount of 2 means exactly one retry.
     */
    @Test @Config(qualifiers = "land") public void bannerThatDoesNotFitIsRetriedOnceAtTheShortEdge() throws Exception {
        MainActivity activity = consented(1);
        activity.getResources().getDisplayMetrics().widthPixels = 400;
        Host.idle(1000);
        assertTrue(activity.banner.lastLoadFailure.contains("Ad size will not fit on screen"));
        Host.idle(1500);
        ViewGroup container = activity.findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(activity.findViewById(R.id.root).getHeight(), container.getChildAt(0).getLayoutParams().width);
        assertEquals(2, activity.banner.createdCount);
    }

    @Test public void onlyAdultsLiftRestrictionAndNotNowSettlesOnlyThisInstance() throws Exception {
        // Every band other than ADULT, including an out-of-range value such as 7, needs restricted
        // treatment.
        for (int band : new int[] {AdAudience.UNKNOWN, AdAudience.UNDER_18, 7}) assertTrue(AdAudience.needsRestrictedTreatment(band));
        assertFalse(AdAudience.needsRestrictedTreatment(AdAudience.ADULT));
        MainActivity activity = Host.ready();
        Host.post(activity, "NoidAndroid", MainActivityTest.OPEN);
        // The negative button leaves the age unanswered, and the SDK is then configured as
        // child-directed.
        dialog("Age group").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(0);
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment);
        // A fresh activity asks again, so that answer is not kept beyond the instance that
        // received it.
        MainActivity next = Host.ready();
        Host.post(next, "NoidAndroid", MainActivityTest.OPEN);
        assertTrue(dialog("Age group").isShowing());
    }

    @Test public void consentStaysFalseWhenTheAudienceCannotBeConfigured() throws Exception {
        // Configuration is made to throw; the finally block resets it so later tests configure
        // normally.
        MobileAds.configurationFailure = new IllegalStateException("unavailable");
        try {
            MainActivity activity = consented(1);
            // With configuration failing, neither consent nor consentScreen is set, and the
            // application does not report ads ready.
            assertFalse(activity.adPolicy.consent || activity.adPolicy.consentScreen);
            assertFalse(((NoidApplication) activity.getApplication()).adsReady());
        } finally {
            MobileAds.configurationFailure = null;
        }
    }

    /**
     * The starting policy allows ads: the four positive conditions are true, the rest keep their
     * defaults, and lastStateAt is nonzero.
     */
    @Test public void adsNeedEveryConditionToAllow() throws Exception {
        AdVisibilityPolicy policy = new AdVisibilityPolicy();
        policy.foreground = policy.pageReady = policy.consent = policy.authenticated = true;
        policy.lastStateAt = 1;
        assertTrue(policy.shouldShowAds(0));
        // Each listed public field is read through reflection, inverted, checked to block ads,
        // then restored. So each of the twelve conditions blocks ads on its own, and the fields
        // must stay public for getField to find them.
        for (String flag : new String[] {"foreground", "pageReady", "consent", "authenticated", "fullscreen", "keyboard", "editing",
                "critical", "call", "consentScreen", "restrictedAudience", "organizationOptOut"}) {
            boolean allowing = AdVisibilityPolicy.class.getField(flag).getBoolean(policy);
            AdVisibilityPolicy.class.getField(flag).setBoolean(policy, !allowing);
            assertFalse(flag, policy.shouldShowAds(0));
            AdVisibilityPolicy.class.getField(flag).setBoolean(policy, allowing);
        }
        // With lastStateAt at 0, as before any accepted state message, ads stay off even though
        // every flag allows them.
        policy.lastStateAt = 0;
        assertFalse(policy.shouldShowAds(0));
    }
}
