/*
 * Runs as a foreground service while a render or held task is active. begin starts it and end
 * stops it. onCreate posts an ongoing low-importance notification with an open-app tap and a pause
 * action, and takes a partial wake lock that times out after 7,200,000 ms (120 × 60 × 1000). The
 * pause action comes back through onStartCommand into MobilePostEngine.pauseService. onDestroy
 * releases the lock and drops the notification.
 */
package com.galvavia.post;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * The two PendingIntents use different request codes, so the open intent and the pause intent stay
 * separate. START_NOT_STICKY means the system does not restart the service on its own after
 * killing it.
 */
public final class MobilePostService extends Service {   public static void begin(Context c) { c.startForegroundService(new Intent(c, MobilePostService.class)); }   public static void end(Context c) { c.stopService(new Intent(c, MobilePostService.class)); }   private PowerManager.WakeLock wake;   @Override public void onCreate() {     super.onCreate();     getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("phone-video-post", "手机视频后期", NotificationManager.IMPORTANCE_LOW));     Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());     Notification.Builder b = new Notification.Builder(this, "phone-video-post").setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle("手机正在制作视频").setContentText("切换应用或锁屏后继续处理，可回到App查看进度").setOngoing(true);     if (open != null) b.setContentIntent(PendingIntent.getActivity(this, 18402, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));     b.addAction(android.R.drawable.ic_media_pause, "暂停", PendingIntent.getService(this, 18403, new Intent(this, MobilePostService.class).setAction("pause"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));     startForeground(18402, b.build());     wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":mobile-post");     wake.acquire(120 * 60 * 1000L);   }   @Override public int onStartCommand(Intent intent, int flags, int id) { if (intent != null && "pause".equals(intent.getAction())) MobilePostEngine.pauseService(); return START_NOT_STICKY; }   @Override public void onDestroy() { if (wake != null && wake.isHeld()) wake.release(); stopForeground(true); super.onDestroy(); }   @Override public IBinder onBind(Intent intent) { return null; } }
