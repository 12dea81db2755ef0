/*
 * Holds one immutable track-info result, built only by code in this package.
 */
package com.TorteTro;

/**
 * What a track-info task found: the SHOUTcast status of a live stream (song title, stream status,
 * listener counts, bitrate) or the metadata of a file (its title as the song title, artist, album,
 * year, bitrate). Text members are never null. empty() is the one shared "nothing found" value;
 * callers compare with ==.
 */
public final class TrackInfo2 {
  /**
   * Built with the same constructor, so it follows the same rules: every text member is "" and
   * every number is 0.
   */
  private static final TrackInfo2 EMPTY = new TrackInfo2("", "", "", "", 0, 0, 0, 0, 0, 0);

  private final String songTitle;
  public final String artist;
  public final String album;
  public final String year;
  /** SHOUTcast stream status: 1 while the server has a source, 0 otherwise (and for files). */
  public final int status;
  /**
   * The listener counts come from the status page, and are 0 for files and for the empty value.
   */
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** In kbit/s, 0 when unknown. */
  public final int bitrate;

  /**
   * Null text becomes "", which is what keeps the never-null guarantee for every caller.
   */
  TrackInfo2(String songTitle, String artist, String album, String year, int status,
      int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
    this.songTitle = songTitle != null ? songTitle : "";
    this.artist = artist != null ? artist : "";
    this.album = album != null ? album : "";
    this.year = year != null ? year : "";
    this.status = status;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
  }

  public static TrackInfo2 empty() {
    return EMPTY;
  }

  /** The song now on air for a stream, the title tag for a file; "" when unknown. */
  public String getSongTitle() {
    return songTitle;
  }
}
