/*
 * Runs a single lookup on AsyncTask's background thread and hands its result to a listener on the
 * main thread. Subclasses supply only load(); doInBackground wraps it so that a null result or an
 * exception both become the shared empty value. The static helpers readMetadata and release serve
 * the subclasses that use MediaMetadataRetriever.
 */
package com.TorteTro;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Base of the track-info tasks. The first parameter is read in the background through load(); the
 * listener gets the result in onPostExecute, TrackInfo2.empty() when nothing could be read. A
 * cancelled task does not call the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {
  /**
   * Called on the main thread from onPostExecute, always with a non-null value.
   */
  public interface Listener {
    void onTrackInfo(TrackInfo2 info);
  }

  private final Listener listener;

  protected TrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  /** Reads the info for one parameter; null (or an exception) means nothing was found. */
  protected abstract TrackInfo2 load(Params param) throws Exception;

  @Override
  protected final TrackInfo2 doInBackground(Params... params) {
    TrackInfo2 info = null;
    try {
      if (params != null && params.length > 0 && params[0] != null) {
        info = load(params[0]);
      }
    } catch (Exception e) {
      // Failures are only logged; the listener cannot tell them apart from a source that had no
      // info.
      Log.w("TrackInfoTask", "No track info: " + e);
    }
    return info != null ? info : TrackInfo2.empty();
  }

  @Override
  protected void onPostExecute(TrackInfo2 info) {
    // A null listener is allowed; the result is then dropped.
    if (listener != null) {
      listener.onTrackInfo(info);
    }
  }

  /** Title, artist, album, year and bitrate of the retriever's source, null when it has none. */
  static TrackInfo2 readMetadata(MediaMetadataRetriever retriever) {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    int bitrate = 0;
    try {
      // The key reports bits per second, so "128000" gives 128 kbit/s; the text is trimmed first,
      // and text that is not a number leaves 0.
      bitrate = bitsPerSecond != null ? Integer.parseInt(bitsPerSecond.trim()) / 1000 : 0;
    } catch (NumberFormatException e) {
      // unknown bitrate
    }
    // Null here turns into TrackInfo2.empty() in doInBackground, so only a source with at least
    // one field set gives its own object.
    if (isEmpty(title) && isEmpty(artist) && isEmpty(album) && isEmpty(year) && bitrate == 0) {
      return null;
    }
    return new TrackInfo2(title, artist, album, year, 0, 0, 0, 0, 0, bitrate);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      // On newer platforms release is declared to throw IOException; catching it keeps callers'
      // finally blocks from replacing the exception they are already throwing.
      retriever.release();
    } catch (IOException | RuntimeException e) {
      // nothing more to free
    }
  }

  private static boolean isEmpty(String s) {
    // Text made only of whitespace counts as empty.
    return s == null || s.trim().length() == 0;
  }
}
