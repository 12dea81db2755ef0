/*
 * Loads TrackInfo2 metadata from an asset descriptor through MediaMetadataRetriever, reading only
 * the asset's byte range.
 */
package com.TorteTro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the metadata of an asset file; the descriptor is closed afterwards. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
  public AssetInfoTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo2 load(AssetFileDescriptor afd) throws Exception {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length limit the read to this asset, because the descriptor can cover a
      // larger file.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readMetadata(retriever);
    } finally {
      release(retriever);
      afd.close();
    }
  }
}
