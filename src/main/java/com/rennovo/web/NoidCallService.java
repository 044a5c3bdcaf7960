/*
 * Keeps a call notification in the foreground while a call is active, and starts or stops the
 * service when the requested state changes. The static requested flag is shared by update and
 * onDestroy. Repeated calls with the same state do nothing. Any failure, a missing RECORD_AUDIO
 * grant or the service ending clears the flag, so a later update(true) tries again.
 */
package com.rennovo.web;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/** Foreground service that keeps an ongoing NOID call alive with microphone access. */
public final class NoidCallService extends Service {
    /**
     * Static, so it is shared between update calls and the service instance; it records the last
     * request, not proof that the service is running.
     */
    private static boolean requested;
    public static void update(Context context, boolean active) {
        // For example, calling update(ctx, true) twice starts the service only once.
        if (active == requested) return;
        requested = active;
        try {
            Intent intent = new Intent(context, NoidCallService.class);
            // When RECORD_AUDIO is not granted, an active request takes the stop branch and leaves
            // requested false.
            if (active && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) context.startForegroundService(intent);
            else { requested = false; context.stopService(intent); }
        } catch (RuntimeException error) {
            // Clearing the flag lets the next update(ctx, true) try again instead of being skipped
            // as unchanged.
            requested = false;
            Log.w("NoidCall", "Call service unavailable", error);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("noid-calls", "NOID calls", NotificationManager.IMPORTANCE_LOW));
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "noid-calls")
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("NOID call in progress")
                .setContentText("Tap to return to call controls")
                .setOngoing(true).setContentIntent(intent).setCategory(Notification.CATEGORY_CALL)
                .build();
        try {
            // The three-argument form with the microphone type exists only from Android R, so
            // older versions use the two-argument call; 104 is the notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(104, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(104, notification);
        } catch (RuntimeException error) {
            Log.w("NoidCall", "Call foreground unavailable", error);
            // Stopping leads to onDestroy, which also clears requested.
            stopSelf();
        }
    }
    /**
     * The system will not recreate the service after killing it; only update starts it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Resetting here lets a later update(ctx, true) start the service again.
     */
    @Override public void onDestroy() { requested = false; super.onDestroy(); }
}
