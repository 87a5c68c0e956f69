/*
 * The app lock and app block service. While it runs, DispatchRunnable case 20 watches the app in
 * front (usage stats) and puts OverlayActivity over a blocked or locked app. It runs in the
 * foreground with its own notification. RulesActivity's app-lock switch and MainActivity.onResume
 * start it; SharedUtils.stopBlocker, the paywall gate and the loop itself (once paywalled) stop it.
 * The statics are shared with the loop, the lock screen and the callers: one field each.
 */
package com.renroren.obnovan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.IBinder;

import app.actions.DispatchRunnable;
import app.actions.Heartbeat;
import app.actions.ObnoVanApi;

public final class BlockerService extends Service {

    public static final String CHANNEL_ID = "blocker";
    public static final int NOTIFY_ID = 3004;
    // one pass of the loop; the loop credits this much use to the app in front on every pass
    public static final long TICK_MS = 900L;

    // true while the service runs; the loop ends when it turns false
    public static volatile boolean isRunning;
    // set by SharedUtils.stopBlocker so the loop ends before the service is gone
    public static volatile boolean stopRequested;
    // the app the lock screen let through after the right PIN; cleared when another app comes to the front
    public static volatile String unlockedPackage;
    // when the block screen last sent the user home: nothing is blocked for 6 s after it
    public static volatile long graceStartedAt;

    // the app last seen coming to the front, and the end of the last usage-event query
    private static String lastForeground;
    private static long lastQueryAt;

    // while false the loop only waits; ServiceThread arms it again after a block screen
    public volatile boolean armed = true;
    public long tickCount;
    public long lastOverlayAlertAt;
    private Thread loop;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ID, buildNotification());
        // A repeated start while the loop runs starts no second loop.
        if (this.loop == null || !this.loop.isAlive()) {
            stopRequested = false;
            isRunning = true;
            this.armed = true;
            Heartbeat.INSTANCE.markRunning(this, "blocker");
            ObnoVanApi.logger.appendLog(this, "BLK: service started");
            this.loop = new Thread(new DispatchRunnable(20, this), "obnovan-blocker");
            this.loop.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        ObnoVanApi.logger.appendLog(this, "BLK: service stopped");
        Heartbeat.INSTANCE.markStopped(this, "blocker");
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "App lock", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ObnoVan app lock is on")
                .setContentText("Blocked and locked apps are kept closed")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }

    // Waits one pass of the loop.
    public static void waitTick() {
        try {
            Thread.sleep(TICK_MS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The package in front, from the usage events since the last call (the last minute on the
     * first call): an app coming to the front becomes the answer, and the answer going to the
     * back leaves none. With no new events the last answer stands.
     */
    public static synchronized String foregroundApp(UsageStatsManager usm) {
        long now = System.currentTimeMillis();
        // The window overlaps the last one by 2 s; replaying an event already seen changes nothing.
        long from = lastQueryAt > 0 ? lastQueryAt - 2000L : now - 60000L;
        UsageEvents events = usm.queryEvents(from, now + 1);
        lastQueryAt = now;
        if (events == null) {
            return lastForeground;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String pkg = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                lastForeground = pkg;
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && pkg != null && pkg.equals(lastForeground)) {
                lastForeground = null;
            }
        }
        return lastForeground;
    }
}
