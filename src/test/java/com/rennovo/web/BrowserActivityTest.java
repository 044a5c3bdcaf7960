/*
 * Checks that BrowserActivity passes on only URLs that MainActivity.trusted accepts and otherwise
 * opens its fixed fallback address, whether it is reached from a page message or started directly.
 */
package com.rennovo.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /** Runs BrowserActivity from intent and returns the URL it hands to the browser. */
    private static String handedOn(Intent intent) {
        // LauncherActivity first restarts itself in a task of its own.
        while (intent.getComponent() != null && intent.getComponent().getClassName().equals(BrowserActivity.class.getName()))
            intent = shadowOf(Robolectric.buildActivity(BrowserActivity.class, intent).setup().get()).getNextStartedActivity();
        // The loop runs each BrowserActivity start and follows the activity it launches; the
        // intent that finally leaves BrowserActivity must be a plain view intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test public void handsTheTrustedUrlToTheBrowserElseTheFallback() throws Exception {
        MainActivity main = Host.ready();
        Host.post(main, "NoidAndroid", "{\"type\":\"browser\",\"url\":\"https://www.app-host.example/noid/help\"}");
        assertEquals(MainActivity.HOME + "help", handedOn(shadowOf(main).getNextStartedActivity()));
        // Started directly, without the noid.browser.url extra or with a URL outside the accepted
        // prefix, BrowserActivity hands on the fallback address.
        Intent direct = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        assertEquals("https://www.vendor.example/noid/", handedOn(direct));
        assertEquals("https://www.vendor.example/noid/", handedOn(direct.putExtra("noid.browser.url", "https://other.example/noid/")));
    }
}
