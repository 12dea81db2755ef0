package com.TorteTro;

/**
 * Hears the metadata read for a track (artist, album, year) for the track-info dialog; info is
 * null when nothing was read. The screens' track-info helper classes implement it.
 */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo2 info);
}
