/*
 * Serializable record with mutable public fields; empty() returns a fresh instance with fileName
 * "", state NONE, downloaded false and size 0.
 */
package com.TorteTro;

import java.io.Serializable;

/**
 * One record of the audio cache, keyed by the track's url in AudioCacheMap. fileName is the name
 * of the offline copy inside the cache folder.
 */
public class CacheItem implements Serializable {
  /**
   * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
    STREAMING, PLAYING, PAUSED, STOPPED
  }

  public String fileName = "";
  public CacheState state = CacheState.NONE;
  public boolean downloaded;
  /** The value set through setSize (screens reset it to 0 to restart a track). */
  public int size;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
