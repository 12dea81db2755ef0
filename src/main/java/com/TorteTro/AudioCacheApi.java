/*
 * Declares the cache operations a screen calls on the bound cache service, keyed by track url, and
 * a listener that receives a key together with its new CacheState. The key-based calls, from
 * hasItem to setDownloaded, have the same names and parameters as the AudioCacheMap methods.
 */
package com.TorteTro;

/**
 * The calls that screens make on the bound AudioCacheService.
 */
public interface AudioCacheApi {
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }

  void selectCache(String filename);
  void mergeAndDelete(String filename);
  boolean hasItem(String key);
  CacheItem getItem(String key);
  boolean isDownloaded(String key);
  String getFilePath(String key);
  String getItemPath(String key);
  String getCachePath();
  void setSize(String key, int size);
  void setSizeAndStatus(String key, int size, CacheItem.CacheState status);
  void setStatus(String key, CacheItem.CacheState status);
  void setDownloaded(String key, boolean downloaded);
  boolean download(String url, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);
  boolean queueDownload(String url);
  void cancelDownload(String url);
  boolean deleteFromCache(String url);
}
