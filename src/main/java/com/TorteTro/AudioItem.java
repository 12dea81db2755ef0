/*
 * Describes one playlist track and how it is reached. Type.from picks a kind from an explicit name
 * or from the shape of the uri, and the constructor uses it when no type is given. The static uri
 * tests serve both that choice and the instance checks isAsset, isRemote and isDownloadable. Items
 * travel between components as Parcelables.
 */
package com.TorteTro;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: an asset, a remote file, a live stream, or a remote playlist. */
public class AudioItem implements Parcelable {

  /**
   * Kind of a track. In the resource arrays of track types it is written by name in any case:
   * "asset", "file", "stream" or "playlist".
   */
  public enum Type {
    /** A file in the app's assets, in the playlist's folder. */
    ASSET,
    /** A file reached through a uri (usually http), such as an mp3 or a podcast episode. */
    FILE,
    /** A live stream, such as a SHOUTcast or Icecast station. */
    STREAM,
    /** A remote M3U playlist, expanded into its tracks. */
    PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    /** Needs fetching to become tracks. */
    public boolean isExpandable() {
      return this == PLAYLIST;
    }

    /** The type named by a track-type string, or else the one the uri implies. */
    public static Type from(String name, String uri) {
      // The name is trimmed and upper-cased with Locale.US, so " file " or "File" becomes FILE
      // whatever the device locale.
      if (name != null && name.trim().length() > 0) {
        try {
          return valueOf(name.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
          // Unknown name: fall back to the uri.
        }
      }
      // No scheme, including a null uri, means an asset.
      if (!hasScheme(uri)) {
        return ASSET;
      }
      String path = uri.toLowerCase(Locale.US);
      // The query is cut off first: an http uri ending in /list.M3U?x=1 is lower-cased to end in
      // list.m3u, so it is a PLAYLIST.
      int end = path.indexOf('?');
      if (end >= 0) {
        path = path.substring(0, end);
      }
      if (path.endsWith(".m3u")) {
        return PLAYLIST;
      }
      // A non-web scheme such as content is always a FILE. A web uri is a FILE only when it has a
      // listed audio extension, so one ending in /live is a STREAM.
      if (!isWebUri(uri) || hasAudioExtension(path)) {
        return FILE;
      }
      return STREAM;
    }
  }

  private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus",
      ".wav", ".flac", ".mp4", ".3gp", ".amr", ".mid", ".midi", ".wma"};

  /**
   * Shared by every call to empty(). Its uri is empty, so it is neither an asset nor remote.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type != null ? type : Type.from(null, uri);
  }

  /** The item that stands for "no track". */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** True when both are null, or both name the same track. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSameTrack(b));
  }

  /** Same uri, title and type. */
  public boolean isSameTrack(AudioItem other) {
    // Description, album, artist and year are not compared, so the same track with new metadata
    // still matches.
    return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
  }

  /** A file in the app's assets: a uri without a scheme (not http, https, file, content...). */
  public boolean isAsset() {
    return uri != null && uri.length() > 0 && !hasScheme(uri);
  }

  /** The uri is an http or https address. */
  public boolean isRemote() {
    return isWebUri(uri);
  }

  /** A remote file that can be downloaded into the cache: not a stream or playlist. */
  public boolean isDownloadable() {
    return isRemote() && type == Type.FILE;
  }

  static boolean hasScheme(String uri) {
    // A letter, then letters, digits, plus, dot or dash, then a colon. So an asset name such as
    // song:remix.mp3 counts as having a scheme.
    return uri != null && uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
  }

  static boolean isWebUri(String uri) {
    if (uri == null) {
      return false;
    }
    String lower = uri.toLowerCase(Locale.US);
    return lower.startsWith("http://") || lower.startsWith("https://");
  }

  static boolean hasAudioExtension(String path) {
    String lower = path.toLowerCase(Locale.US);
    for (String extension : AUDIO_EXTENSIONS) {
      if (lower.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public String toString() {
    // Falls back to the uri when the title is null or empty. AudioService.fail puts this text into
    // its error message.
    return title != null && title.length() > 0 ? title : uri;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match the read order in createFromParcel exactly.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      // The constructor derives a type from the uri, and the parcelled name then replaces it, so
      // the type that was sent wins.
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
