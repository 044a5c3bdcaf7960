/*
 * Checks when MainActivity starts and stops NoidCallService. A call state with the microphone flag
 * and RECORD_AUDIO granted starts it. The call ending, the flag being dropped or the activity
 * being destroyed stops it. The second test calls NoidCallService.update directly, showing that a
 * start or stop goes out only when the wanted state changes and that a start refused for lack of
 * permission is tried again.
 */
package com.rennovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /**
     * The CALL state with a microphone flag inserted before its closing brace.
     */
    private static final String MICROPHONE = MainActivityTest.CALL.replace("}", ",\"microphone\":true}");

    @Test public void callWithMicrophoneRunsTheForegroundServiceUntilTheCallOrActivityEnds() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        ShadowApplication application = shadowOf(activity.getApplication());
        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.open(activity, MainActivity.HOME);
        Host.post(activity, "NoidAndroid", MICROPHONE);
        Intent started = application.getNextStartedService();
        assertEquals(NoidCallService.class.getName(), started.getComponent().getClassName());
        // The service is created from the exact intent the activity sent. It must enter the
        // foreground with the call notification, whose tap reopens MainActivity.
        NoidCallService service = Robolectric.buildService(NoidCallService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(104, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("noid-calls", notification.getChannelId());
        assertEquals("NOID call in progress", shadowOf(notification).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A call state without the microphone flag stops the service even though the call
        // continues.
        Host.post(activity, "NoidAndroid", MainActivityTest.CALL);
        assertEquals(started.getComponent(), application.getNextStoppedService().getComponent());
        // After starting it again, destroying the activity stops it with no change in call state.
        Host.post(activity, "NoidAndroid", MICROPHONE);
        controller.pause().stop().destroy();
        assertEquals(started.getComponent(), application.getNextStartedService().getComponent());
        assertEquals(started.getComponent(), application.getNextStoppedService().getComponent());
    }

    @Test public void updateActsOnChangesAndRetriesWithoutPermission() throws Exception {
        MainActivity activity = Host.launch(null).get();
        ShadowApplication application = shadowOf(activity.getApplication());
        // Without the permission no start is sent but a stop is. Running is not recorded, so the
        // first request after granting does start the service.
        NoidCallService.update(activity, true);
        assertNull(application.getNextStartedService());
        assertEquals(NoidCallService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        application.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Repeating a request sends nothing more: two true calls give one start, and two false
        // calls give one stop.
        NoidCallService.update(activity, true);
        NoidCallService.update(activity, true);
        application.getNextStartedService();
        assertNull(application.getNextStartedService());
        NoidCallService.update(activity, false);
        NoidCallService.update(activity, false);
        application.getNextStoppedService();
        assertNull(application.getNextStoppedService());
    }
}
