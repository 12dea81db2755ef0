/*
 * Marks one finished download as downloaded in a cache file, on the IntentService worker thread.
 * It uses the map registered under that file name, so the change reaches that map's listeners.
 * Without a registered map it reads the file, or starts an empty map when there is no file. In
 * every case the whole map is then saved and the outcome is broadcast.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records a finished download (KEY = url, PATH = file) as DOWNLOADED in the cache
 * file AUDIO_CACHE_FILENAME, in its registered map if there is one, and writes the file. Answers
 * with "com.TorteTro.AudioCacheUpdater.broadcast." SAVED or ERROR, carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, …). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null
        || !"com.TorteTro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String filename = intent.getStringExtra("com.TorteTro.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.TorteTro.extra.KEY");
    String path = intent.getStringExtra("com.TorteTro.extra.PATH");
    Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        // A map read or created here is never registered, so only the file receives the change.
        map = getFileStreamPath(filename).isFile() ? AudioCacheMap.load(this, filename)
            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      }
      // Only the file name is stored, because paths are rebuilt from the cache folder. A missing
      // PATH makes new File throw, which ends in an ERROR reply.
      map.setFileName(key, new File(path).getName());
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.save(this, filename);
    } catch (Exception e) {
      result = "ERROR";
      reply.putExtra("com.TorteTro.extra.ERROR_MESSAGE", e.toString());
    }
    reply.setAction("com.TorteTro.AudioCacheUpdater.broadcast." + result);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
