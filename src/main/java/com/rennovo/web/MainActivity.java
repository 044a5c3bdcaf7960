/*
 * Hosts one WebView that only treats HTTPS pages under the /noid/ path of the home host as
 * trusted, and connects those pages to Android features. Page script sends JSON messages through a
 * web message listener to receive(), which updates the shared adPolicy flags, starts file saves or
 * opens the browser screen. syncAds then reports banner state back to the page, driven by a 500 ms
 * tick while the activity is resumed. The WebViewClient and WebChromeClient overrides control
 * navigation, camera, microphone and location access, file choosing, popups and fullscreen video,
 * keeping each pending callback in a field until finishPermissions, a result launcher or onDestroy
 * answers it.
 */
package com.rennovo.web;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
  /**
   * Loaded when the launch intent carries no trusted URL, reloaded by the connection error view,
   * and used as the default target of "browser" messages.
   */
  public static final String HOME = "https://www.app-host.example/noid/";
  final AdVisibilityPolicy adPolicy = new AdVisibilityPolicy();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Re-posts itself every 500 ms until destroyed; onResume removes it before posting so only one
   * chain runs, and onPause removes it.
   */
  private final Runnable tick = new Runnable() { public void run() { if (!destroyed) { syncAds(); handler.postDelayed(this, 500); } } };
  /**
   * Launchers are created as field initializers because registerForActivityResult must be called
   * before the activity starts. This callback ignores the grant map and lets finishPermissions
   * re-read the current permission state.
   */
  private final ActivityResultLauncher<String[]> permissions = registerForActivityResult(
      new ActivityResultContracts.RequestMultiplePermissions(), granted -> finishPermissions());
  private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        // The field is cleared before delivery so the callback is answered only once and a newer
        // chooser can take the slot.
        final ValueCallback<Uri[]> callback = this.fileCallback; this.fileCallback = null;
        if (callback != null) callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
            result.getResultCode(), result.getData()));
      });
  private final ActivityResultLauncher<Intent> saveFile = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), result -> {
        // The slot is cleared before anything else, so a cancelled or failed picker still frees it
        // for the next "download" message in receive.
        final byte[] bytes = this.pendingDownload; this.pendingDownload = null;
        final Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != RESULT_OK || uri == null || bytes == null) return;
        // The write runs off the main thread, and a failure is shown through runOnUiThread. If
        // openOutputStream returns null, nothing is written and no message appears.
        new Thread(() -> {
          try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out != null) out.write(bytes);
          } catch (Exception ignored) { runOnUiThread(() -> Toast.makeText(this, "The file could not be saved", Toast.LENGTH_SHORT).show()); }
        }, "noid-save-file").start();
      });
  WebView webView; private View customView; private WebChromeClient.CustomViewCallback customViewCallback;
  AdaptiveBannerController banner; private FrameLayout content; private ValueCallback<Uri[]> fileCallback;
  private PermissionRequest permissionRequest; private GeolocationPermissions.Callback locationCallback;
  private String locationOrigin; private byte[] pendingDownload; private AdConsentManager consent;
  private PhoneContactsBridge phoneContacts;
  private boolean destroyed, bridgeInstalled, fixture;

  /**
   * Requires https, the exact host, no explicit port or port 443, no user info and a path starting
   * with /noid/. A path of just /noid, a plain http scheme or any user info fails, and so does a
   * null uri.
   */
  public static boolean trusted(Uri uri) { return uri != null && "https".equals(uri.getScheme()) &&
      "www.app-host.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) &&
      uri.getUserInfo() == null && uri.getPath() != null && uri.getPath().startsWith("/noid/"); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state); fixture = false;
    // Draws edge to edge; the insets listener below pads the root view itself.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    setContentView(R.layout.activity_main);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(true);
    final View root = findViewById(R.id.root); content = findViewById(R.id.content_container);
    webView = findViewById(R.id.noid_webview);
    banner = new AdaptiveBannerController(this, findViewById(R.id.banner_container), adPolicy);
    consent = new AdConsentManager(this, adPolicy, this::syncAds);
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      // System bars and the display cutout are combined so padding clears both.
      final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      final Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      adPolicy.keyboard = insets.isVisible(WindowInsetsCompat.Type.ime());
      // The bottom padding is the larger of bar and keyboard height, for example 48 and 300 gives
      // 300, so the page stays above the keyboard. Returning CONSUMED keeps child views from
      // applying the insets again.
      view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
      banner.sync(); return WindowInsetsCompat.CONSUMED;
    });
    // Banner placement depends on the final layout, so every layout change resyncs it.
    root.addOnLayoutChangeListener((view, a, b, c, d, oa, ob, oc, od) -> banner.sync());
    final WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Multiple windows must be on for onCreateWindow to be called, but script still cannot open
    // windows without a user gesture.
    settings.setMediaPlaybackRequiresUserGesture(false); settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setGeolocationEnabled(true);
    WebView.setWebContentsDebuggingEnabled(false); CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
    // Without this feature bridgeInstalled stays false, pageReady never turns true, and
    // onPageFinished shows the update dialog.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // Only messages from the main frame of a trusted page reach the host.
      WebViewCompat.addWebMessageListener(webView, "NoidAndroid", Collections.singleton("https://www.app-host.example"),
          (view, message, origin, main, proxy) -> {
            // Besides the origin rule set, the lambda checks the WebView's current URL with
            // trusted(), so pages on the same host outside /noid/ are ignored.
            if (main && "https".equals(origin.getScheme()) && "www.app-host.example".equals(origin.getHost()) &&
                trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) receive(message.getData());
          });
      bridgeInstalled = true;
      // Contact access is allowed only while the page reports a signed-in user, no call is active
      // and the activity is alive.
      phoneContacts = new PhoneContactsBridge(this, webView, () -> adPolicy.authenticated && !adPolicy.call && !destroyed);
    }
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe loads and trusted main-frame loads stay in the WebView. Other main-frame loads
        // are cancelled and go to an external app only after a user gesture.
        if (!request.isForMainFrame() || trusted(request.getUrl())) return false;
        if (request.hasGesture()) openExternal(request.getUrl());
        return true;
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        if (phoneContacts != null) phoneContacts.cancel();
        // Every new page starts with ads hidden and unauthenticated until it sends a fresh "state"
        // message.
        adPolicy.pageReady = false; adPolicy.authenticated = false; banner.sync(); findViewById(R.id.connection_error).setVisibility(View.GONE);
      }
      @Override public void onPageFinished(WebView view, String url) {
        // The page asks for its state to be resent once loading ends; pageReady needs both the
        // bridge and a trusted final URL.
        adPolicy.pageReady = bridgeInstalled && trusted(Uri.parse(url));
        webView.evaluateJavascript("window.__noidAndroid?.sync?.()", null);
        if (!bridgeInstalled) new AlertDialog.Builder(MainActivity.this).setMessage(
            "Update Android System WebView to use NOID in this app. Your browser NOID is still available.")
            .setPositiveButton("Open browser NOID", (dialog, item) -> openBrowser(HOME)).show();
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures show the error view; failed subresources are ignored.
        if (request.isForMainFrame()) { adPolicy.pageReady = false; banner.sync(); findViewById(R.id.connection_error).setVisibility(View.VISIBLE); }
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // While fixture is set, the test URL is served from an app asset, and a failed asset read
        // returns an empty body instead of going to the network.
        if (fixture && request.getUrl().toString().equals(HOME + "__android_test__/fixture.html")) {
          try { return new WebResourceResponse("text/html", "UTF-8", getAssets().open("admob-fixture.html")); }
          catch (Exception ignored) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
        }
        return null;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Denies when destroyed, when the current page is untrusted, or when the origin without a
        // trailing slash is not the home origin. Only audio and video can be granted; other
        // resources are dropped in finishPermissions.
        runOnUiThread(() -> {
          if (destroyed || !trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl())) ||
              !"https://www.app-host.example".equals(request.getOrigin().toString().replaceAll("/$", ""))) {
            request.deny(); return;
          }
          // Only one request is held, so an older one is denied instead of being left unanswered.
          if (permissionRequest != null) permissionRequest.deny();
          permissionRequest = request;
          final List<String> needed = new ArrayList<>();
          for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                !granted(Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) &&
                !granted(Manifest.permission.CAMERA)) needed.add(Manifest.permission.CAMERA);
          }
          // When the app already holds every needed Android permission, the request is answered at
          // once without a system dialog.
          if (needed.isEmpty()) finishPermissions();
          else permissions.launch(needed.toArray(new String[0]));
        });
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Cleared by identity so finishPermissions does not answer a request the WebView has
        // withdrawn.
        if (permissionRequest == request) permissionRequest = null;
      }
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Other origins are refused, and an earlier pending prompt is refused before this one
        // replaces it. Passing false for retain means the WebView does not remember the answer.
        if (!origin.replaceAll("/$", "").equals("https://www.app-host.example")) { callback.invoke(origin, false, false); return; }
        if (locationCallback != null) locationCallback.invoke(locationOrigin, false, false);
        locationOrigin = origin; locationCallback = callback;
        if (granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION))
          finishPermissions();
        else permissions.launch(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A WebView chooser callback must always be answered, so any older one receives null
        // first.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        // If no activity can handle the chooser intent, the slot is reset and the page receives
        // null.
        try { filePicker.launch(params.createIntent()); } catch (RuntimeException ignored) { fileCallback = null; callback.onReceiveValue(null); }
        return true;
      }
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMessage) {
        // Without a gesture, returning false means no window is created.
        if (!gesture) return false;
        // Popups are never shown; their first navigation is handed to an external app.
        final WebView popup = new WebView(MainActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only the popup's first navigation is used; openExternal still filters its scheme.
            openExternal(request.getUrl()); popup.destroy(); return true;
          }
        });
        ((WebView.WebViewTransport) resultMessage.obj).setWebView(popup);
        resultMessage.sendToTarget(); return true;
      }
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen view is refused at once while one is showing.
        if (customView != null) { callback.onCustomViewHidden(); return; }
        customView = view; customViewCallback = callback; adPolicy.fullscreen = true; banner.sync();
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
      }
      @Override public void onHideCustomView() { hideCustomView(); }
    });
    webView.setDownloadListener((url, userAgent, disposition, mime, length) -> {
      // Blob URLs from the home host cannot be fetched by DownloadManager, so page script is asked
      // to read the blob and send it back as a "download" message. JSONObject.quote turns the URL
      // into an escaped script string.
      if (url.startsWith("blob:https://www.app-host.example/")) {
        webView.evaluateJavascript("window.__noidAndroid?.downloadBlob?.(" + JSONObject.quote(url) + ")", null);
        return;
      }
      if (!"https".equals(Uri.parse(url).getScheme())) return;
      try {
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(URLUtil.guessFileName(url, disposition, mime)); request.addRequestHeader("User-Agent", userAgent);
        // Session cookies are added only for trusted URLs so they are not sent to other hosts.
        if (trusted(Uri.parse(url))) { final String cookie = CookieManager.getInstance().getCookie(url); if (cookie != null) request.addRequestHeader("Cookie", cookie); }
        getSystemService(DownloadManager.class).enqueue(request);
      } catch (RuntimeException ignored) { Toast.makeText(this, "Download unavailable", Toast.LENGTH_SHORT).show(); }
    });
    findViewById(R.id.connection_error).setOnClickListener(view -> webView.loadUrl(HOME));
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (customView != null) { hideCustomView(); return; }
        // The page gets the first chance to handle back; the callback receives the JSON result,
        // and "true" means the page consumed it. Otherwise WebView history is used, and with no
        // history the task moves back instead of finishing.
        webView.evaluateJavascript("window.__noidAndroid?.back?.() || false", value -> {
          if ("true".equals(value)) return;
          if (webView.canGoBack()) webView.goBack(); else moveTaskToBack(true);
        });
      }
    });
    if (fixture) {
      adPolicy.consent = getIntent().getBooleanExtra("noid.test.ads", false);
      if (adPolicy.consent) ((NoidApplication) getApplication()).initializeAds(this);
      webView.loadUrl(HOME + "__android_test__/fixture.html");
      return;
    }
    // restoreState returns null when nothing could be restored; then the intent URL is loaded if
    // trusted, otherwise HOME.
    if (state == null || webView.restoreState(state) == null) {
      final Uri start = getIntent().getData();
      webView.loadUrl(trusted(start) ? start.toString() : HOME);
    }
  }

  private boolean granted(String permission) { return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

  /**
   * Called both from the permission launcher and directly, it answers whichever request and prompt
   * are pending from current grants. For example, if audio and video were asked for and only
   * RECORD_AUDIO is held, only the audio resource is granted; if none is held, the request is
   * denied.
   */
  private void finishPermissions() {
    if (permissionRequest != null) {
      final PermissionRequest request = permissionRequest; permissionRequest = null;
      final List<String> granted = new ArrayList<>();
      for (String resource : request.getResources()) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && granted(Manifest.permission.RECORD_AUDIO))
          granted.add(resource);
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && granted(Manifest.permission.CAMERA))
          granted.add(resource);
      }
      if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
    }
    if (locationCallback != null) {
      // Either fine or coarse location is enough to allow the prompt.
      locationCallback.invoke(locationOrigin, granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
          granted(Manifest.permission.ACCESS_COARSE_LOCATION), false);
      locationCallback = null;
    }
  }

  private void receive(String data) {
    // Messages over 90,000,000 characters are dropped before parsing; any parse or field error is
    // caught and logged below.
    if (destroyed || data == null || data.length() > 90_000_000) return;
    try {
      final JSONObject message = new JSONObject(data); final String type = message.optString("type");
      switch (type) {
        case "state":
          // State messages over 4,096 characters are ignored. Missing flags default to true,
          // except authenticated and organizationOptOut, which default to false.
          if (data.length() > 4_096) return;
          adPolicy.authenticated = message.optBoolean("authenticated", false);
          adPolicy.call = message.optBoolean("call", true);
          adPolicy.critical = message.optBoolean("critical", true);
          adPolicy.editing = message.optBoolean("editing", true);
          adPolicy.restrictedAudience = message.optBoolean("restrictedAudience", true);
          adPolicy.organizationOptOut = message.optBoolean("organizationOptOut", false);
          adPolicy.lastStateAt = SystemClock.elapsedRealtime();
          // The call service runs only when the page reports both a call and microphone use.
          NoidCallService.update(this, adPolicy.call && message.optBoolean("microphone", false));
          syncAds(); return;
        case "privacy":
          if (!fixture) consent.showPrivacyMenu(); return;
        case "browser":
          // Browser requests are ignored during a call, and openBrowser drops untrusted URLs.
          if (!adPolicy.call) openBrowser(message.optString("url", HOME)); return;
        case "download":
          // Only one download waits at a time. Decoded data over 64 MiB, 67,108,864 bytes, is
          // dropped and the slot freed.
          if (pendingDownload != null) return;
          pendingDownload = Base64.decode(message.getString("data"), Base64.DEFAULT);
          if (pendingDownload.length > 64 * 1024 * 1024) { pendingDownload = null; return; }
          // Characters other than letters, digits, dot, underscore, space and hyphen become
          // underscores, so "a/b?.pdf" becomes "a_b_.pdf"; the title is cut to 100 characters.
          final String name = message.optString("name", "NOID-download").replaceAll("[^A-Za-z0-9._ -]", "_");
          saveFile.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
              .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name.substring(0, Math.min(100, name.length()))));
      }
    } catch (Exception ignored) { Log.w("NoidHost", "Ignored invalid host message"); }
  }

  private void syncAds() {
    if (destroyed || banner == null) return;
    if (!fixture) consent.gatherWhenSafe();
    banner.sync();
    if (adPolicy.pageReady) {
      // Visibility is read from the banner container after banner.sync has updated it.
      final boolean visible = findViewById(R.id.banner_container).getVisibility() == View.VISIBLE;
      // The page is told ads are suppressed while the consent screen shows, the audience is
      // restricted or the organization opted out.
      final boolean suppressed = adPolicy.consentScreen || adPolicy.restrictedAudience || adPolicy.organizationOptOut;
      webView.evaluateJavascript("window.NoidBanner?.nativeState?.({visible:" + visible +
          ",suppressed:" + suppressed + "})", null);
    }
    if (!fixture && adPolicy.pageReady) webView.evaluateJavascript("window.__noidAndroid?.privacyStatus?.(true)", null);
  }

  /**
   * Untrusted URLs are dropped silently.
   */
  private void openBrowser(String url) { if (trusted(Uri.parse(url))) startActivity(new Intent(this, BrowserActivity.class).putExtra("noid.browser.url", url)); }

  private void openExternal(Uri uri) {
    // Only https, mailto, tel and geo links leave the app; a missing handler shows a message
    // instead of crashing.
    if (uri == null || !Arrays.asList("https", "mailto", "tel", "geo").contains(uri.getScheme())) return;
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
    catch (RuntimeException ignored) { Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show(); }
  }

  private void hideCustomView() {
    if (customView == null) return;
    // The view is removed before the WebView is told it was hidden, then the WebView and banner
    // are restored.
    content.removeView(customView); customView = null; customViewCallback.onCustomViewHidden(); customViewCallback = null;
    webView.setVisibility(View.VISIBLE); adPolicy.fullscreen = false; banner.sync();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Incoming links are ignored during a call or while the page reports editing.
    if (!adPolicy.call && !adPolicy.editing && trusted(intent.getData())) webView.loadUrl(intent.getData().toString());
  }

  @Override protected void onResume() {
    super.onResume(); adPolicy.foreground = true;
    if (webView != null) { webView.onResume(); webView.evaluateJavascript("window.__noidAndroid?.sync?.()", null); }
    if (banner != null) banner.resume();
    handler.removeCallbacks(tick); handler.post(tick);
  }

  /**
   * The WebView keeps running while a call is active.
   */
  @Override protected void onPause() { adPolicy.foreground = false; banner.sync(); if (!adPolicy.call) webView.onPause(); handler.removeCallbacks(tick); super.onPause(); }

  /**
   * Insets are requested again and the banner resyncs after the new layout is posted.
   */
  @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); ViewCompat.requestApplyInsets(findViewById(R.id.root)); findViewById(R.id.root).post(() -> banner.sync()); }
  @Override protected void onSaveInstanceState(Bundle outState) { webView.saveState(outState); super.onSaveInstanceState(outState); }

  @Override protected void onDestroy() {
    if (phoneContacts != null) phoneContacts.close();
    // Every pending prompt, request and chooser below is answered negatively so the page is not
    // left waiting.
    destroyed = true; handler.removeCallbacksAndMessages(null); consent.destroy(); banner.destroy();
    NoidCallService.update(this, false);
    if (permissionRequest != null) permissionRequest.deny();
    if (locationCallback != null) locationCallback.invoke(locationOrigin, false, false);
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(webView, "NoidAndroid");
    ((ViewGroup) webView.getParent()).removeView(webView); webView.stopLoading(); webView.destroy();
    webView = null; pendingDownload = null; super.onDestroy();
  }
}
