package com.rennovo.web;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README): MainActivity from the launcher intent under Robolectric, then, when
 * given, the page -Dnoid.page finished and the message -Dnoid.message posted on NoidAndroid. Prints
 * the URL loaded, the visible views, and the bridge and page state.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Host.launch(null).get();
        System.out.println("loaded: " + Shadows.shadowOf(activity.webView).getLastLoadedUrl());
        String page = System.getProperty("noid.page", ""), message = System.getProperty("noid.message", "");
        if (!page.isEmpty()) Host.open(activity, page);
        if (!message.isEmpty()) System.out.println("message taken: " + (Host.post(activity, "NoidAndroid", message) != null));
        StringBuilder visible = new StringBuilder();
        list(activity.findViewById(R.id.root), visible);
        System.out.println("visible:" + visible);
        System.out.println("bridge installed: " + ReflectionHelpers.getField(activity, "bridgeInstalled"));
        System.out.println("page ready: " + activity.adPolicy.pageReady);
    }

    private static void list(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(' ').append(view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list(((ViewGroup) view).getChildAt(i), out);
    }
}
