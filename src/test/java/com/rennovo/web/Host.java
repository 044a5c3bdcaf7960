package com.rennovo.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The host's part under Robolectric: the System WebView glue, the launcher and the page side. */
final class Host {
    static final String ORIGIN = "https://www.app-host.example";

    private Host() {}

    /** Starts MainActivity as a launcher does, or from the given intent. */
    static ActivityController<MainActivity> launch(Intent intent) throws ReflectiveOperationException {
        SupportLibReflectionUtil.install();
        Context context = RuntimeEnvironment.getApplication();
        if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** MainActivity from the launcher, with its home page loaded. */
    static MainActivity ready() throws ReflectiveOperationException {
        MainActivity activity = launch(null).get();
        open(activity, MainActivity.HOME);
        return activity;
    }

    /** The WebView starts and finishes the page at url, as after loading it. */
    static void open(MainActivity activity, String url) {
        WebView view = activity.webView;
        view.loadUrl(url);
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle(0);
    }

    /** The main frame of the page posts data on the named bridge; null when no listener took it. */
    static List<String> post(MainActivity activity, String bridge, String data) {
        List<String> replies = SupportLibReflectionUtil.postMessage(activity.webView, bridge, data, ORIGIN, true);
        idle(0);
        return replies;
    }

    /** A request of the page, as the WebView hands it to the WebViewClient. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebViewClient client(MainActivity activity) { return shadowOf(activity.webView).getWebViewClient(); }
    static WebChromeClient chrome(MainActivity activity) { return shadowOf(activity.webView).getWebChromeClient(); }

    /** The system's permission dialog answers, granting the given permissions. */
    static void answerPermissions(MainActivity activity, String... granted) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(granted).contains(asked.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Waits up to 2 s for work on other threads, running what they post to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++) { Thread.sleep(10); idle(0); }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
