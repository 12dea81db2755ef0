/*
 * Saves one registered cache map to its file from a background IntentService and reports SAVED or
 * ERROR by local broadcast. The service enters the foreground for each start request with the
 * notification built here, which AudioCacheUpdater uses too.
 */
package com.TorteTro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file. Answers with
 * "com.TorteTro.AudioCacheSaver.broadcast." SAVED or ERROR, carrying FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of the foreground cache workers, on AudioCacheService's channel. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // startForeground comes before super, which only queues the intent; the save itself then runs
    // on the worker thread.
    startForeground(R.id.audio_cache_saver_notification, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra("com.TorteTro.extra.FILENAME");
    Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      // A name with no registered map is reported as ERROR, with this message, just like a failed
      // write.
      if (map == null) throw new IllegalStateException("No cache named " + filename);
      map.save(this, filename);
    } catch (Exception e) {
      result = "ERROR";
      reply.putExtra("com.TorteTro.extra.ERROR_MESSAGE", e.toString());
    }
    reply.setAction("com.TorteTro.AudioCacheSaver.broadcast." + result);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
