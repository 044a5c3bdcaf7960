/*
 * Chooses the URL the launcher opens: the "noid.browser.url" extra when `MainActivity.trusted`
 * accepts it, otherwise a fixed default URL. A missing extra also yields the default.
 */
package com.rennovo.web;

import android.net.Uri;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public final class BrowserActivity extends LauncherActivity {

    @Override
    protected Uri getLaunchingUrl() {
        String extra = getIntent().getStringExtra("noid.browser.url");
        Uri parsed = Uri.parse(extra == null ? "https://www.vendor.example/noid/" : extra);
        if (MainActivity.trusted(parsed)) {
            return parsed;
        }
        return Uri.parse("https://www.vendor.example/noid/");
    }
}
