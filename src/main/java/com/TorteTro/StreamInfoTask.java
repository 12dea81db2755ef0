/*
 * Reads the tags of a remote file with MediaMetadataRetriever on the task's background thread. The
 * retriever is released in every case, and a source with no usable tags ends as TrackInfo2.empty()
 * through the base class.
 */
package com.TorteTro;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote audio file, given its URL. */
public class StreamInfoTask extends TrackInfoTask<String> {
  public StreamInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo2 load(String url) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The empty header map makes setDataSource treat the string as a network URL.
      retriever.setDataSource(url, new HashMap<String, String>());
      return readMetadata(retriever);
    } finally {
      release(retriever);
    }
  }
}
