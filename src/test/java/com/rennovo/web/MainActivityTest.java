/*
 * Exercises MainActivity against Robolectric's WebView shadow through the Host helpers. It covers
 * which URLs load at launch, on new intents and on navigation, and how page messages on the
 * NoidAndroid bridge are answered. It also covers how WebChromeClient callbacks for permissions,
 * file choosers, popups and full-screen video are resolved. Most tests start from Host.ready and
 * post OPEN or CALL to set page state. They then read shadows: last loaded URL or evaluated
 * script, started activities, requested permissions and DownloadManager requests. OPEN and CALL
 * are shared with the other test classes in the package.
 */
package com.rennovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A plain VIEW intent for a link, as another app or the launcher would send.
     */
    private static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    @Test public void launchLoadsHomeAppliesInsetsAndRestoresState() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        assertEquals(MainActivity.HOME, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error).getVisibility());
        View root = activity.findViewById(R.id.root);
        // System bars of 24 and 48 plus a 300 px keyboard give a top padding of 24 and a bottom
        // padding of 300, neither 48 nor 348, and the ad policy records the keyboard as shown.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(300, root.getPaddingBottom());
        assertEquals(24, root.getPaddingTop());
        assertTrue(activity.adPolicy.keyboard);

        // State saved after reaching a deeper page is restored by a fresh activity, which loads
        // that page instead of HOME.
        Host.open(activity, MainActivity.HOME + "chat");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(MainActivity.HOME + "chat", Robolectric.buildActivity(MainActivity.class).setup(state).get().webView.getUrl());
    }

    @Test public void launchLinkLoadsOnlyTrustedLinks() throws Exception {
        // A link under the accepted prefix is loaded as given, query included, while any other
        // link falls back to HOME.
        assertEquals(MainActivity.HOME + "chat?id=7", shadowOf(Host.launch(link(MainActivity.HOME + "chat?id=7")).get().webView).getLastLoadedUrl());
        assertEquals(MainActivity.HOME, shadowOf(Host.launch(link("https://evil.example/noid/")).get().webView).getLastLoadedUrl());
    }

    /**
     * OPEN is a signed-in page with no call, critical or editing state, and CALL differs only in
     * call being true. Tests build variants by string replacement on these texts, so their field
     * text must stay as written.
     */
    static final String OPEN = "{\"type\":\"state\",\"authenticated\":true,\"call\":false,\"critical\":false,\"editing\":false,\"restrictedAudience\":false}";
    static final String CALL = "{\"type\":\"state\",\"authenticated\":true,\"call\":true,\"critical\":false,\"editing\":false,\"restrictedAudience\":false}";

    @Test public void newIntentLoadsTrustedLinksUnlessInCallOrEditing() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        Host.open(activity, MainActivity.HOME);
        Host.post(activity, "NoidAndroid", OPEN);
        controller.newIntent(link(MainActivity.HOME + "a"));
        assertEquals(MainActivity.HOME + "a", shadowOf(activity.webView).getLastLoadedUrl());
        // Same host but outside the /noid/ path, so the link is ignored and the last loaded URL
        // stays at a.
        controller.newIntent(link("https://www.app-host.example/other"));
        assertEquals(MainActivity.HOME + "a", shadowOf(activity.webView).getLastLoadedUrl());
        // While a call is active, or the page reports editing, incoming links are dropped. The
        // editing variant also sets call back to false, so each condition blocks links on its own.
        Host.post(activity, "NoidAndroid", CALL);
        controller.newIntent(link(MainActivity.HOME + "b"));
        Host.post(activity, "NoidAndroid", OPEN.replace("\"editing\":false", "\"editing\":true"));
        controller.newIntent(link(MainActivity.HOME + "c"));
        assertEquals(MainActivity.HOME + "a", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test public void navigationStaysInsideOnlyForTrustedPagesAndLeavesOnGesture() throws Exception {
        MainActivity activity = Host.ready();
        WebViewClient client = Host.client(activity);
        // Returning false lets the WebView load the page itself, which is what happens for
        // main-frame pages under the prefix and for any subframe.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Host.request(MainActivity.HOME + "x", true, false)));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Host.request("https://frame.example/", false, false)));
        // A foreign main-frame navigation without a user gesture is cancelled and launches
        // nothing, and intent: URLs are cancelled even with a gesture.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Host.request("https://other.example/", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Host.request("intent://x", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With a gesture, web, mailto, tel and geo links leave the app as VIEW intents carrying
        // the exact URL.
        for (String url : new String[] {"https://other.example/", "mailto:a@b.example", "tel:123", "geo:1,2"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, Host.request(url, true, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    @Test public void popupHandsItsFirstNavigationOutside() throws Exception {
        MainActivity activity = Host.ready();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = activity.webView.new WebViewTransport();
        // A window request without a user gesture is refused; with one, a new WebView is placed in
        // the transport.
        assertFalse(Host.chrome(activity).onCreateWindow(activity.webView, false, false, message));
        assertTrue(Host.chrome(activity).onCreateWindow(activity.webView, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // The popup's first navigation is handed to another app as a VIEW intent, and the popup
        // WebView is destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Host.request("https://other.example/p", true, false)));
        assertEquals("https://other.example/p", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test public void connectionErrorShowsAndReloadsHome() throws Exception {
        MainActivity activity = Host.ready();
        View error = activity.findViewById(R.id.connection_error);
        WebResourceError failure = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        // An error on a subresource leaves the page alone. Only a main-frame error shows the error
        // view and marks the page as not ready, which stops ads.
        Host.client(activity).onReceivedError(activity.webView, Host.request("https://cdn.example/a.js", false, false), failure);
        assertEquals(View.GONE, error.getVisibility());
        Host.client(activity).onReceivedError(activity.webView, Host.request(MainActivity.HOME + "x", true, false), failure);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(activity.adPolicy.pageReady);
        // A click on the error view reloads HOME whatever page is current, and the view hides
        // again only once a page finishes.
        activity.webView.loadUrl("about:blank");
        error.performClick();
        assertEquals(MainActivity.HOME, shadowOf(activity.webView).getLastLoadedUrl());
        Host.open(activity, MainActivity.HOME);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test public void pageMessagesDriveStateBrowserAndDownload() throws Exception {
        MainActivity activity = Host.ready();
        // A non-null reply list means the bridge listener took the message. Its flags are copied
        // into adPolicy and lastStateAt is stamped.
        assertNotNull(Host.post(activity, "NoidAndroid", OPEN));
        assertTrue(activity.adPolicy.authenticated && !activity.adPolicy.call && !activity.adPolicy.restrictedAudience && activity.adPolicy.lastStateAt > 0);
        // An accepted browser URL reaches BrowserActivity as the noid.browser.url extra through
        // startActivityForResult, while a foreign URL starts nothing.
        Host.post(activity, "NoidAndroid", "{\"type\":\"browser\",\"url\":\"https://www.app-host.example/noid/help\"}");
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(MainActivity.HOME + "help", browser.getStringExtra("noid.browser.url"));
        Host.post(activity, "NoidAndroid", "{\"type\":\"browser\",\"url\":\"https://other.example/noid/\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The slash and colon in the suggested name become underscores in the save dialog's title.
        Host.post(activity, "NoidAndroid", "{\"type\":\"download\",\"name\":\"a/b:c.txt\",\"data\":\"aGVsbG8=\"}");
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("a_b_c.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        // A second download while the save dialog is open is dropped. The later 150-character
        // download is the next dialog, not this one.
        Host.post(activity, "NoidAndroid", "{\"type\":\"download\",\"name\":\"second\",\"data\":\"aGVsbG8=\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Uri target = Uri.parse("content://documents/a_b_c.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        // The picked URI comes back as the dialog's result. The decoded data is written
        // asynchronously, so the test polls until bytes reach the registered stream.
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        Host.await(() -> written.size() > 0);
        assertEquals("hello", written.toString());
        // Names longer than 100 characters are cut to 100.
        Host.post(activity, "NoidAndroid", "{\"type\":\"download\",\"name\":\"" + "n".repeat(150) + "\",\"data\":\"aGVsbG8=\"}");
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE).length());
    }

    @Test public void bridgeTakesOnlyMainFrameMessagesOfTrustedPagesWithinCaps() throws Exception {
        MainActivity activity = Host.ready();
        // A foreign origin gets null, meaning no listener received the message.
        assertNull(SupportLibReflectionUtil.postMessage(activity.webView, "NoidAndroid", OPEN, "https://other.example", true));
        // Messages from a subframe, messages padded past the size cap and messages from a page
        // outside /noid/ all leave lastStateAt at 0. Text that is not JSON is dropped without
        // failing the test.
        SupportLibReflectionUtil.postMessage(activity.webView, "NoidAndroid", OPEN, Host.ORIGIN, false);
        assertEquals(0, activity.adPolicy.lastStateAt);
        Host.post(activity, "NoidAndroid", OPEN.replace("}", ",\"pad\":\"" + "x".repeat(4096) + "\"}"));
        assertEquals(0, activity.adPolicy.lastStateAt);
        Host.post(activity, "NoidAndroid", "not json");
        Host.open(activity, "https://www.app-host.example/account/");
        Host.post(activity, "NoidAndroid", OPEN);
        assertEquals(0, activity.adPolicy.lastStateAt);
        Host.open(activity, MainActivity.HOME);
        // Decoded data over 64 MiB is dropped and frees the slot.
        Host.post(activity, "NoidAndroid", "{\"type\":\"download\",\"data\":\"" + Base64.encodeToString(new byte[64 * 1024 * 1024 + 1], Base64.NO_WRAP) + "\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Exactly 64 MiB is accepted, and with no name given the save dialog proposes
        // NOID-download.
        Host.post(activity, "NoidAndroid", "{\"type\":\"download\",\"data\":\"" + Base64.encodeToString(new byte[64 * 1024 * 1024], Base64.NO_WRAP) + "\"}");
        assertEquals("NOID-download", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test public void trustedNeedsHttpsHostPortNoUserInfoAndNoidPath() {
        // An explicit :443 is the default https port and passes.
        assertTrue(MainActivity.trusted(Uri.parse("https://www.app-host.example/noid/")));
        assertTrue(MainActivity.trusted(Uri.parse("https://www.app-host.example:443/noid/x?y")));
        // Each of these is rejected: plain http, the host without its www label, another port,
        // user info, a path that merely starts with /noid, and the site root. A null URI is
        // rejected too.
        for (String url : new String[] {"http://www.app-host.example/noid/", "https://app-host.example/noid/",
                "https://www.app-host.example:8443/noid/", "https://u@www.app-host.example/noid/",
                "https://www.app-host.example/noidx", "https://www.app-host.example/"})
            assertFalse(url, MainActivity.trusted(Uri.parse(url)));
        assertFalse(MainActivity.trusted(null));
    }

    /** A camera and microphone request of the page; answer holds what was granted, or "denied". */
    private static PermissionRequest media(String origin, List<String> answer) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer.addAll(Arrays.asList(resources)); }
            @Override public void deny() { answer.add("denied"); }
        };
    }

    @Test public void webPermissionsGrantOnlyHeldOnesForTheTrustedOrigin() throws Exception {
        MainActivity activity = Host.ready();
        boolean[] location = new boolean[2];
        // A foreign origin's location prompt is never allowed. The home origin's prompt waits for
        // the runtime permission and, once coarse location is granted, is allowed without being
        // retained.
        Host.chrome(activity).onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> location[0] = allow || retain);
        Host.chrome(activity).onGeolocationPermissionsShowPrompt(Host.ORIGIN + "/", (origin, allow, retain) -> location[1] = allow && !retain);
        assertFalse(location[0] || location[1]);
        Host.answerPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(location[1]);

        List<String> foreign = new ArrayList<>(), first = new ArrayList<>(), second = new ArrayList<>();
        // Media requests from a foreign origin are denied at once. From the home origin both
        // runtime permissions are requested, microphone first.
        Host.chrome(activity).onPermissionRequest(media("https://other.example/", foreign));
        assertEquals(Arrays.asList("denied"), foreign);
        Host.chrome(activity).onPermissionRequest(media(Host.ORIGIN + "/", first));
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Only the granted camera is passed on, so the page receives video capture alone.
        Host.answerPermissions(activity, Manifest.permission.CAMERA);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), first);
        // The camera is now held, so only the microphone is requested; the origin matches with or
        // without the trailing slash.
        Host.chrome(activity).onPermissionRequest(media(Host.ORIGIN, second));
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A new request while another still waits on the permission dialog denies the waiting one.
        Host.chrome(activity).onPermissionRequest(media(Host.ORIGIN, new ArrayList<>()));
        assertEquals(Arrays.asList("denied"), second);
    }

    @Test public void fileChooserAnswersThePageOnce() throws Exception {
        MainActivity activity = Host.ready();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // The chooser always claims the request, and opening a second chooser answers the first
        // with null.
        assertTrue(Host.chrome(activity).onShowFileChooser(activity.webView, value -> first.add(value), params));
        assertTrue(Host.chrome(activity).onShowFileChooser(activity.webView, value -> second.add(value == null ? null : Arrays.asList(value)), params));
        assertEquals(Arrays.asList((Object) null), first);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/1");
        // The result is delivered twice, but only the first reaches the page, so the callback
        // holds one list with the picked URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(Arrays.asList(picked)), second);
    }

    @Test public void downloadsGoToDownloadManagerOrPageScript() throws Exception {
        MainActivity activity = Host.ready();
        // Cookies are set for both hosts, so the test can show that only the home URL's cookies
        // travel with its download.
        CookieManager.getInstance().setCookie(MainActivity.HOME, "session=1");
        CookieManager.getInstance().setCookie("https://files.example/", "other=2");
        DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
        // Of the first four starts only the two https ones are enqueued; plain http and a blob
        // from another origin are ignored.
        downloads.onDownloadStart(MainActivity.HOME + "f.pdf", "UA", "attachment; filename=f.pdf", "application/pdf", 3);
        downloads.onDownloadStart("https://files.example/g.pdf", "UA", null, "application/pdf", 3);
        downloads.onDownloadStart("http://files.example/h.pdf", "UA", null, "application/pdf", 3);
        downloads.onDownloadStart("blob:https://other.example/1", "UA", null, "application/pdf", 3);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(2, manager.getRequestCount());
        List<Pair<String, String>> trusted = shadowOf(manager.getRequest(0)).getRequestHeaders(), other = shadowOf(manager.getRequest(1)).getRequestHeaders();
        assertTrue(trusted.toString().contains("Cookie") && trusted.toString().contains("session=1"));
        assertFalse(other.toString().contains("Cookie"));
        // The download title comes from the Content-Disposition file name.
        assertEquals("f.pdf", shadowOf(manager.getRequest(0)).getTitle());
        // A blob from the app's own origin is handed to the page script instead of
        // DownloadManager. Its URL is JSON-escaped, slashes included.
        downloads.onDownloadStart("blob:https://www.app-host.example/2", "UA", null, "application/pdf", 3);
        assertEquals("window.__noidAndroid?.downloadBlob?.(\"blob:https:\\/\\/www.app-host.example\\/2\")", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test public void fullScreenVideoReplacesTheWebViewUntilBackOrHide() throws Exception {
        MainActivity activity = Host.ready();
        ViewGroup content = activity.findViewById(R.id.content_container);
        int[] hidden = new int[1];
        View video = new View(activity), other = new View(activity);
        // A second custom view while one is shown is refused: its callback runs at once (+10) and
        // it is never attached. The first view stays in the content container, with the WebView
        // hidden.
        Host.chrome(activity).onShowCustomView(video, () -> hidden[0]++);
        Host.chrome(activity).onShowCustomView(other, () -> hidden[0] += 10);
        assertEquals(10, hidden[0]);
        assertEquals(content, video.getParent());
        assertNull(other.getParent());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertTrue(activity.adPolicy.fullscreen);
        // Back leaves full screen first. The first view's callback runs (total 11), the view is
        // removed and the WebView shows again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(11, hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(activity.adPolicy.fullscreen);
        // onHideCustomView ends full screen the same way, running the callback once more (total
        // 12).
        Host.chrome(activity).onShowCustomView(video, () -> hidden[0]++);
        Host.chrome(activity).onHideCustomView();
        assertEquals(12, hidden[0]);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test public void backGoesToThePageThenHistoryThenMovesTaskBack() throws Exception {
        MainActivity activity = Host.ready();
        // Back first asks the page script, and the reply decides the next step.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.__noidAndroid?.back?.() || false", shadowOf(activity.webView).getLastEvaluatedJavascript());
        shadowOf(activity.webView).setCanGoBack(true);
        // A reply of true means the page handled back, so no history step is taken. A reply of
        // false goes back in WebView history when possible, and otherwise moves the task to the
        // back.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void pauseAndResumeSetForegroundAndTheTick() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        Host.open(activity, MainActivity.HOME);
        Host.post(activity, "NoidAndroid", CALL);
        // Pausing during a call clears foreground but does not pause the WebView.
        controller.pause();
        assertFalse(activity.adPolicy.foreground);
        assertFalse(shadowOf(activity.webView).wasOnPauseCalled());
        // While paused, a browser message starts nothing.
        Host.post(activity, "NoidAndroid", "{\"type\":\"browser\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.post(activity, "NoidAndroid", OPEN);
        // A marker script is still the last one evaluated after 1 s of being paused, so the
        // periodic status script does not run while paused.
        activity.webView.evaluateJavascript("marker", null);
        Host.idle(1000);
        assertEquals("marker", shadowOf(activity.webView).getLastEvaluatedJavascript());
        controller.resume();
        Host.idle(0);
        assertTrue(activity.adPolicy.foreground);
        // Within 500 ms of resuming, the tick evaluates the privacy status call, which replaces
        // the marker.
        activity.webView.evaluateJavascript("marker", null);
        Host.idle(500);
        assertEquals("window.__noidAndroid?.privacyStatus?.(true)", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // With the call ended by OPEN, a pause now also pauses the WebView.
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
    }

    @Test public void destroyAnswersPendingCallbacksAndRemovesTheBridges() throws Exception {
        ActivityController<MainActivity> first = Host.launch(null), second = Host.launch(null);
        Host.open(first.get(), MainActivity.HOME);
        Host.open(second.get(), MainActivity.HOME);
        List<String> media = new ArrayList<>();
        List<Object> files = new ArrayList<>();
        // Left pending: a media request and a file chooser on the first activity, and a location
        // prompt on the second.
        Host.chrome(first.get()).onPermissionRequest(media(Host.ORIGIN, media));
        Host.chrome(first.get()).onShowFileChooser(first.get().webView, files::add, null);
        boolean[] location = {true};
        Host.chrome(second.get()).onGeolocationPermissionsShowPrompt(Host.ORIGIN, (origin, allow, retain) -> location[0] = allow);
        WebView view = first.get().webView;
        // Destroying each activity answers its pending callbacks negatively (denied, null, not
        // allowed) and removes both bridges, so later posts to the destroyed WebView find no
        // listener.
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        assertEquals(Arrays.asList("denied"), media);
        assertEquals(Arrays.asList((Object) null), files);
        assertFalse(location[0]);
        assertNull(SupportLibReflectionUtil.postMessage(view, "NoidAndroid", OPEN, Host.ORIGIN, true));
        assertNull(SupportLibReflectionUtil.postMessage(view, "NoidContacts", "{}", Host.ORIGIN, true));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
