package com.TorteTro;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/** Reads the metadata of a remote audio file, given its URL. */
public class StreamInfoTask extends TrackInfoTask<String> {
  public StreamInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo2 load(String url) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("User-Agent", USER_AGENT);
      retriever.setDataSource(url, headers);
      return readMetadata(retriever);
    } finally {
      release(retriever);
    }
  }
}
