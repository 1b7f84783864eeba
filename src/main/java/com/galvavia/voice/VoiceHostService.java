/*
 * Keeps a voice-hosting session alive as a foreground media service for as long as callers keep
 * sending heartbeats. The static running, paused and heartbeat fields and the registered
 * PlaybackControl are shared with the rest of the app through the static methods. Once started,
 * onCreate posts a notification with a pause action, takes a two-hour wake lock and arms a
 * watchdog. The service stops itself when heartbeats cease, and on destroy it stops playback and
 * releases everything.
 */
package com.galvavia.voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public final class VoiceHostService extends Service {
    public interface PlaybackControl { void pause(boolean paused); void stop(); }
    private static final int ID = 18401; private static final String CHANNEL = "voice-host-session";
    /**
     * These are volatile because callers read and write them from threads other than the service's
     * own.
     */
    private static volatile boolean running, paused; private static volatile long heartbeat; private static volatile PlaybackControl playback;
    /**
     * The handler is bound to the looper of the thread that creates the service, and the watchdog
     * runs there.
     */
    private final Handler handler = new Handler();
    private PowerManager.WakeLock wakeLock;
    // Stops the service once no heartbeat has arrived for 90 seconds.
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // The check runs every 15 seconds, so the service stops between 90 and 105 seconds
            // after the last heartbeat. For example, a heartbeat 100 seconds old is past the
            // limit.
            if (System.currentTimeMillis() - heartbeat > 90_000) { stopSelf(); return; }
            handler.postDelayed(this, 15_000);
        }
    };

    public static void playbackControl(PlaybackControl control) { playback = control; }

    public static void start(Context context) throws Exception {
        // Resetting heartbeat here keeps the watchdog from stopping a new session on a stale
        // timestamp left by an earlier one.
        heartbeat = System.currentTimeMillis(); paused = false;
        // Called reflectively so the code builds against SDKs without this method.
        Context.class.getMethod("startForegroundService", Intent.class)
                .invoke(context, new Intent(context, VoiceHostService.class));
    }

    public static void touch() { heartbeat = System.currentTimeMillis(); }
    public static boolean isRunning() { return running; }
    public static boolean isPaused() { return paused; }

    public static void setPaused(boolean value) {
        // A pause or resume also counts as a heartbeat.
        paused = value; touch();
        // The volatile field is copied once, so the null check and the call use the same
        // controller.
        PlaybackControl controller = playback;
        if (controller != null) controller.pause(value);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, VoiceHostService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channel creation is also done by reflection. If any step fails, the catch below
            // stops the service and running stays false.
            Class<?> channelType = Class.forName("android.app.NotificationChannel");
            Object channel = channelType.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CHANNEL, "语音直播主持", NotificationManager.IMPORTANCE_LOW);
            manager.getClass().getMethod("createNotificationChannel", channelType).invoke(manager, channel);
            Notification.Builder builder = Notification.Builder.class
                    .getConstructor(Context.class, String.class).newInstance(this, CHANNEL);
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // This action comes back through onStartCommand, which turns it into setPaused(true).
            // Request code 1 keeps it distinct from the content intent.
            Intent pauseIntent = new Intent(this, VoiceHostService.class).setAction("pause");
            PendingIntent pause = PendingIntent.getService(this, 1, pauseIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("语音直播正在运行")
                    .setContentText("点击返回控制台；暂停后当前完整语句播完停止接续")
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause, "暂停主持", pause)
                    .build();
            // From API 29 onward, the three-argument startForeground declares the media-playback
            // service type.
            if (Build.VERSION.SDK_INT >= 29) Service.class
                    .getMethod("startForeground", int.class, Notification.class, int.class)
                    .invoke(this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(ID, notification);
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":voice-host");
            // The lock is not reference-counted, so a single release frees it. The timeout is 2 ×
            // 60 × 60 × 1000 = 7,200,000 ms.
            wakeLock.setReferenceCounted(false); wakeLock.acquire(2L * 60 * 60 * 1000);
            // running is set only after every setup step has succeeded.
            running = true; handler.postDelayed(watchdog, 15_000);
        } catch (Exception failure) { stopSelf(); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The intent can be null; that case and any other action leave the state unchanged.
        if (intent != null && "pause".equals(intent.getAction())) setPaused(true);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // paused is set to true and playback is stopped before cleanup, so nothing keeps playing
        // after the service ends.
        running = false; paused = true; PlaybackControl controller = playback; if (controller != null) controller.stop();
        handler.removeCallbacks(watchdog);
        // isHeld guards against the lock having already expired after its two-hour timeout.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
