/*
 * Loads a saved cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. The reply copies every extra of the request, so a receiver can tell which file and
 * which MERGE_AND_DELETE request it answers.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the cache file FILENAME and registers the map with AudioCacheService.registerCache. Answers
 * with "com.TorteTro.AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND or ERROR, carrying the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra("com.TorteTro.extra.FILENAME");
    Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    String result = "LOADED";
    try {
      // A missing or empty name, or a name that is not a regular file in the app's files folder,
      // gives FILE_NOT_FOUND without trying to read anything.
      if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).isFile()) {
        result = "FILE_NOT_FOUND";
      } else {
        AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
      }
    } catch (Exception e) {
      result = "ERROR";
      reply.putExtra("com.TorteTro.extra.ERROR_MESSAGE", e.toString());
    }
    reply.setAction("com.TorteTro.AudioCacheLoader.broadcast." + result);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
