package com.rennovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    @Test public void launchLoadsHomeAppliesInsetsAndRestoresState() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        assertEquals(MainActivity.HOME, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error).getVisibility());
        View root = activity.findViewById(R.id.root);
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        assertEquals(300, root.getPaddingBottom());
        assertEquals(24, root.getPaddingTop());
        assertTrue(activity.adPolicy.keyboard);

        Host.open(activity, MainActivity.HOME + "chat");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(MainActivity.HOME + "chat", Robolectric.buildActivity(MainActivity.class).setup(state).get().webView.getUrl());
    }

    @Test public void launchLinkLoadsOnlyTrustedLinks() throws Exception {
        assertEquals(MainActivity.HOME + "chat?id=7", shadowOf(Host.launch(link(MainActivity.HOME + "chat?id=7")).get().webView).getLastLoadedUrl());
        assertEquals(MainActivity.HOME, shadowOf(Host.launch(link("https://evil.example/noid/")).get().webView).getLastLoadedUrl());
    }
}
