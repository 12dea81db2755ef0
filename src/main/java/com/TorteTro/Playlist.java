/*
 * Keeps a track list fixed at construction, with a movable current position, and turns next and
 * previous requests into positions while honouring the repeat and shuffle modes. The shuffle order
 * is made lazily and kept until it no longer matches the track count. PlaylistExpander collects
 * entries from a screen's parallel resource arrays, optionally fetching remote M3U lists on the
 * caller's thread and splicing in their tracks; build() then copies everything into a Playlist.
 * PlaylistFile round-trips a Playlist, including its current index and shuffle order, through
 * JSON. Both helpers share a LoadState life cycle in which CANCELLED, once set from another
 * thread, is never overwritten.
 */
package com.TorteTro;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its play position, shuffle order and repeat mode. Built by a
 * PlaylistExpander, saved and loaded by a PlaylistFile.
 */
public class Playlist {
  private static final String TAG = "Playlist";
  /**
   * Counts every Playlist constructed in the process, whether built by an expander or loaded from
   * a file; only logState reads it.
   */
  private static final AtomicInteger builtCount = new AtomicInteger();

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /** MANUAL: the user asked for the next track. AUTOMATIC: the last one finished. */
  public enum AdvanceReason { MANUAL, AUTOMATIC }

  public enum PlaylistLoadMode { AUTOMATIC }

  /** Stable id: the key the screen gives, e.g. "Audio461425/playlist_16". */
  public String id;
  public String name;
  public String title;
  public String author;
  public String description;
  public String link;
  public String category;
  public String artwork;
  /** Assets subfolder of the asset tracks (the key): asset "a.mp3" is opened as folder + "/a.mp3". */
  public String folder;
  /** Class name of the screen that owns the playlist. */
  public String ownerClassName;
  public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /**
   * Not written by PlaylistFile, so a loaded playlist always starts as Stopped.
   */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  /**
   * Never changed after the constructor fills it, so a position that is valid once stays valid.
   */
  private final List<AudioItem> items;
  /** Positions in play order while shuffling; null until first shuffled. */
  private int[] shuffleOrder;
  private int currentIndex = -1;
  /**
   * Used only by shuffle().
   */
  private final Random random = new Random();

  Playlist(List<AudioItem> items) {
    // The list is copied, so later changes to the caller's list, such as an expander's items, do
    // not reach this playlist.
    this.items = new ArrayList<AudioItem>(items);
    builtCount.incrementAndGet();
  }

  /** Logs, at debug level, how many playlists were built so far. */
  public static void logState() {
    // The isLoggable check skips building the message when debug logging is off.
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, builtCount.get() + " playlists built");
    }
  }

  /** True when any entry of the resource arrays is a remote playlist to fetch. */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesResId);
    String[] files = res.getStringArray(filesResId);
    // The loop runs over files; a shorter types array yields a null type for the remaining
    // entries, and AudioItem.Type.from decides from the file name.
    for (int i = 0; i < files.length; i++) {
      if (AudioItem.Type.from(at(types, i), files[i]).isExpandable()) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  /** The item at a list position, or null. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** List position of the current track, -1 for none. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  /** Takes a valid position or -1; other values are ignored. */
  public void setCurrentIndex(int index) {
    // -1 is accepted explicitly because isValidIndex rejects it; for example, setCurrentIndex(5)
    // on a 3-track list leaves the position unchanged.
    if (index == -1 || isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    // The -1 test keeps "no current track" from matching a query for -1.
    return index != -1 && index == currentIndex;
  }

  /** Position of the same track (see AudioItem.isSameTrack), or -1. */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameTrack(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // A null uri never matches, so the loop ends with -1.
      if (uri != null && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Same playlist: the same id (possibly another instance, or another expansion). */
  public boolean isSamePlaylist(Playlist other) {
    // When id is null, only the very same instance counts as the same playlist.
    return other != null && (other == this || (id != null && id.equals(other.id)));
  }

  /** The very same instance. */
  public boolean isEqualTo(Object other) {
    return other == this;
  }

  /** The same playlist with the same tracks in the same play order. */
  public boolean hasSameOrder(Playlist other) {
    // Uses currentOrder, which never reshuffles, so comparing changes neither playlist; a
    // shuffling playlist without a usable order compares by its list order.
    return other == this || (isSamePlaylist(other) && other.size() == size()
        && Arrays.equals(currentOrder(), other.currentOrder()));
  }

  /** Makes a new random play order, starting with the current track. */
  public void shuffle() {
    int n = items.size();
    int[] order = identity(n);
    // Fisher–Yates shuffle: each slot i, from the end, is swapped with a random slot in 0..i, so
    // every permutation is equally likely.
    for (int i = n - 1; i > 0; i--) {
      swap(order, i, random.nextInt(i + 1));
    }
    // Moves the current track to slot 0 so that next() continues with order[1] instead of
    // replaying it. For example, [2,0,1] with current 1 becomes [1,0,2]. With no current track
    // (-1) nothing moves.
    for (int i = 0; i < n; i++) {
      if (order[i] == currentIndex) {
        swap(order, 0, i);
      }
    }
    shuffleOrder = order;
  }

  /**
   * Moves to the next track in play order and returns its position. An AUTOMATIC advance repeats
   * the track with ONE_TRACK, and at the end of the order it wraps with ALL_TRACKS and stops with
   * OFF (returns -1, the position stays). A MANUAL advance always moves on, wrapping at the end.
   */
  public int next(AdvanceReason reason) {
    int n = items.size();
    if (n == 0) {
      return -1;
    }
    // ONE_TRACK affects only AUTOMATIC advances; with no valid current track it falls through to a
    // normal advance.
    if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    int[] order = playOrder();
    // p is -1 when there is no current track, so p+1 is 0 and play starts at the first track of
    // the order. Example, sequential with 3 tracks and current 2 on AUTOMATIC: p+1 = 3 is not
    // below 3, so OFF returns -1 with current still 2, while ALL_TRACKS goes to order[0].
    int p = positionOf(order, currentIndex);
    if (p + 1 < n) {
      p++;
    } else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF) {
      p = 0;
    } else {
      return -1;
    }
    currentIndex = order[p];
    return currentIndex;
  }

  /** Moves to the previous track in play order, wrapping at the start, and returns its position. */
  public int previous() {
    int n = items.size();
    if (n == 0) {
      return -1;
    }
    int[] order = playOrder();
    int p = positionOf(order, currentIndex);
    // With 3 tracks: p=2 gives 1, p=0 wraps to 2, and p=-1 (no current track) gives 0, the first
    // track of the order.
    p = p > 0 ? p - 1 : (p == 0 ? n - 1 : 0);
    currentIndex = order[p];
    return currentIndex;
  }

  /**
   * Unlike currentOrder, this may create the shuffle order. It does so when shuffling and the
   * order is absent or does not match the track count, so next and previous always walk a full
   * permutation.
   */
  private int[] playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE
        && (shuffleOrder == null || shuffleOrder.length != items.size())) {
      shuffle();
    }
    return currentOrder();
  }

  /**
   * Read-only: returns the stored shuffle order itself or a fresh identity array, so callers must
   * not modify the result.
   */
  private int[] currentOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
        && shuffleOrder.length == items.size()) {
      return shuffleOrder;
    }
    return identity(items.size());
  }

  /**
   * Returns -1 when index is not in the order, as for currentIndex -1.
   */
  private static int positionOf(int[] order, int index) {
    for (int i = 0; i < order.length; i++) {
      if (order[i] == index) {
        return i;
      }
    }
    return -1;
  }

  private static int[] identity(int n) {
    int[] order = new int[n];
    for (int i = 0; i < n; i++) {
      order[i] = i;
    }
    return order;
  }

  private static void swap(int[] a, int i, int j) {
    int t = a[i];
    a[i] = a[j];
    a[j] = t;
  }

  private static String at(String[] array, int i) {
    // Tolerates a null or shorter array, so the titles, descriptions and types arrays may have
    // fewer entries than files.
    return array != null && i < array.length ? array[i] : null;
  }

  /**
   * Saves a playlist to, or loads one from, a JSON file in the app's files dir, with the time it
   * was saved.
   */
  public static class PlaylistFile {
    public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from another thread to stop a load. */
    public volatile LoadState state = LoadState.PENDING;
    /** When the playlist was saved (System.currentTimeMillis()). */
    public long timestamp;
    /**
     * Holds either the playlist given for saving or the result of the last successful load.
     */
    private Playlist playlist;

    /** For loading. */
    public PlaylistFile() {
    }

    /** For saving the playlist. */
    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    /** The loaded playlist, or null. */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public void save(Context context, String fileName) throws IOException {
      state = LoadState.RUNNING;
      try {
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        // The save time is taken before writing, but it is copied to timestamp only after the
        // rename succeeds.
        json.put("timestamp", now);
        json.put("playlist", toJson(playlist));
        File file = new File(context.getFilesDir(), fileName);
        // The JSON goes to a ".tmp" sibling first, and only the rename puts it under fileName, so
        // an exception while writing never leaves a half-written file under the real name.
        File temp = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
          writer.write(json.toString());
        } finally {
          // Closing in finally releases the file even when the write throws.
          writer.close();
        }
        if (!temp.renameTo(file)) {
          throw new IOException("Cannot write " + file);
        }
        timestamp = now;
        finish(LoadState.DONE);
      } catch (JSONException e) {
        finish(LoadState.FAILED);
        throw new IOException("Cannot save the playlist", e);
      } catch (IOException e) {
        finish(LoadState.FAILED);
        throw e;
      }
    }

    /** Throws FileNotFoundException when there is no such file, IOException when it is bad. */
    public void load(Context context, String fileName) throws IOException {
      // A load cancelled before it starts reads nothing and leaves the state CANCELLED and the
      // playlist unchanged.
      if (isCancelled()) {
        return;
      }
      state = LoadState.RUNNING;
      try {
        // With Integer.MAX_VALUE as the limit, the file size is not capped. openFileInput throws
        // FileNotFoundException for a missing file. The text is decoded as UTF-8 to match save.
        String text = new String(readAll(context.openFileInput(fileName), Integer.MAX_VALUE), "UTF-8");
        // A cancel that arrived during the read returns before parsing, keeping the previous
        // playlist.
        if (isCancelled()) {
          return;
        }
        JSONObject json = new JSONObject(text);
        // Everything is parsed into locals before any field is assigned, so a bad file leaves the
        // previous playlist and timestamp in place.
        Playlist loaded = fromJson(json.getJSONObject("playlist"));
        timestamp = json.getLong("timestamp");
        playlist = loaded;
        finish(LoadState.DONE);
      } catch (JSONException | IllegalArgumentException e) {
        finish(LoadState.FAILED);
        throw new IOException("Bad playlist file " + fileName, e);
      } catch (IOException e) {
        finish(LoadState.FAILED);
        throw e;
      }
    }

    private void finish(LoadState end) {
      // Keeps CANCELLED sticky, so a cancel from another thread during a save or load is not
      // overwritten by DONE or FAILED.
      if (state != LoadState.CANCELLED) {
        state = end;
      }
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONObject o = new JSONObject();
      // Android's org.json put drops the key when the value is null, so null fields are simply
      // absent; fromJson's optString fallback of null restores them.
      o.put("id", p.id);
      o.put("name", p.name);
      o.put("title", p.title);
      o.put("author", p.author);
      o.put("description", p.description);
      o.put("link", p.link);
      o.put("category", p.category);
      o.put("artwork", p.artwork);
      o.put("folder", p.folder);
      o.put("ownerClassName", p.ownerClassName);
      o.put("loadMode", p.loadMode.name());
      o.put("repeatMode", p.repeatMode.name());
      o.put("shuffleMode", p.shuffleMode.name());
      // The position and any shuffle order are saved, so a loaded playlist resumes on the same
      // track in the same play order.
      o.put("currentIndex", p.currentIndex);
      if (p.shuffleOrder != null) {
        JSONArray order = new JSONArray();
        for (int position : p.shuffleOrder) {
          order.put(position);
        }
        o.put("shuffleOrder", order);
      }
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.items) {
        JSONObject t = new JSONObject();
        t.put("uri", item.uri);
        t.put("title", item.title);
        t.put("description", item.description);
        t.put("album", item.album);
        t.put("artist", item.artist);
        t.put("year", item.year);
        t.put("type", item.type.name());
        tracks.put(t);
      }
      o.put("tracks", tracks);
      return o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
      // tracks, each track's uri and type, and the three mode names are required (get* throws
      // JSONException); every other field is optional.
      JSONArray tracks = o.getJSONArray("tracks");
      List<AudioItem> items = new ArrayList<AudioItem>();
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject t = tracks.getJSONObject(i);
        AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
            t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
        item.album = t.optString("album", null);
        item.artist = t.optString("artist", null);
        item.year = t.optString("year", null);
        items.add(item);
      }
      Playlist p = new Playlist(items);
      p.id = o.optString("id", null);
      p.name = o.optString("name", null);
      p.title = o.optString("title", null);
      p.author = o.optString("author", null);
      p.description = o.optString("description", null);
      p.link = o.optString("link", null);
      p.category = o.optString("category", null);
      p.artwork = o.optString("artwork", null);
      p.folder = o.optString("folder", null);
      p.ownerClassName = o.optString("ownerClassName", null);
      p.loadMode = PlaylistLoadMode.valueOf(o.getString("loadMode"));
      p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
      p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
      // setCurrentIndex drops a saved index that is out of range, leaving the new playlist at -1.
      p.setCurrentIndex(o.optInt("currentIndex", -1));
      JSONArray order = o.optJSONArray("shuffleOrder");
      // A stored order whose length does not match is ignored, and playOrder makes a fresh one
      // later. Each value must be in range and unseen, so an accepted order is a permutation. For
      // example, [0,2,2] for 3 tracks fails at the second 2, and load reports an IOException.
      if (order != null && order.length() == items.size()) {
        int[] positions = new int[order.length()];
        boolean[] seen = new boolean[positions.length];
        for (int i = 0; i < positions.length; i++) {
          positions[i] = order.getInt(i);
          if (!p.isValidIndex(positions[i]) || seen[positions[i]]) {
            throw new JSONException("Bad shuffle order");
          }
          seen[positions[i]] = true;
        }
        p.shuffleOrder = positions;
      }
      return p;
    }
  }

  /**
   * Builds a playlist. A screen builds one from its resource arrays with addTracks; a playlist
   * service expands the arrays with expand, which fetches the remote M3U playlists among them and
   * puts their tracks in their place.
   */
  public static class PlaylistExpander {
    /**
     * Caps each fetched M3U body at 2 MiB.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * The entries of the resource arrays are at depth 0, so at most three nested levels of remote
     * lists are fetched; an expandable entry found at depth 3 fails the expansion.
     */
    private static final int MAX_DEPTH = 3;

    /** The key; it also names the assets folder of the asset tracks. */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String link;
    public String category;
    public String artwork;
    public String ownerClassName;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Accumulates across addTracks and expand calls in call order; build() copies it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Volatile because cancel() writes it from another thread while expand() reads it.
     */
    private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
    /**
     * The request in flight, kept so cancel() can disconnect it.
     */
    private volatile HttpURLConnection connection;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds the entries of the resource arrays as they are, without fetching anything. */
    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descriptionsResId);
      String[] types = res.getStringArray(typesResId);
      // Leaves the state PENDING and keeps expandable entries as single unexpanded items.
      for (int i = 0; i < files.length; i++) {
        items.add(entry(files, titles, descriptions, types, i));
      }
      return this;
    }

    /**
     * Adds the entries, replacing each remote playlist by the tracks it lists. On a failed
     * fetch or parse, or when cancelled, build() then returns null.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // When cancelled before the start, nothing is added and build() returns null.
      if (isCancelled()) {
        return this;
      }
      state = PlaylistFile.LoadState.RUNNING;
      try {
        // Checked before every entry, so a cancel stops further fetches between entries.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
          add(entry(files, titles, descriptions, types, i), 0);
        }
        finish(PlaylistFile.LoadState.DONE);
      } catch (IOException e) {
        Log.w(TAG, "Cannot expand playlist " + id, e);
        finish(PlaylistFile.LoadState.FAILED);
      }
      return this;
    }

    /** The playlist, or null after a failed or cancelled expansion. */
    public Playlist build() {
      if (hasFailed() || isCancelled()) {
        return null;
      }
      Playlist playlist = new Playlist(items);
      playlist.id = id;
      // name falls back to id. folder is always the id, so asset tracks are opened from the assets
      // folder named after the key.
      playlist.name = name != null ? name : id;
      playlist.folder = id;
      playlist.title = title;
      playlist.author = author;
      playlist.description = description;
      playlist.link = link;
      playlist.category = category;
      playlist.artwork = artwork;
      playlist.ownerClassName = ownerClassName;
      playlist.loadMode = loadMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }

    /** Stops an expansion, also from another thread. */
    public void cancel() {
      state = PlaylistFile.LoadState.CANCELLED;
      // The field is read once into a local because fetch() can clear it concurrently;
      // disconnecting stops the request in flight.
      HttpURLConnection c = connection;
      if (c != null) {
        c.disconnect();
      }
    }

    public boolean isPending() {
      return state == PlaylistFile.LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistFile.LoadState.RUNNING;
    }

    public boolean isCancelled() {
      return state == PlaylistFile.LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == PlaylistFile.LoadState.FAILED;
    }

    private void finish(PlaylistFile.LoadState end) {
      if (state != PlaylistFile.LoadState.CANCELLED) {
        state = end;
      }
    }

    private static AudioItem entry(String[] files, String[] titles, String[] descriptions,
        String[] types, int i) {
      // The track type is chosen by AudioItem.Type.from from the type entry, which may be null,
      // and the file name.
      return new AudioItem(files[i], at(titles, i), at(descriptions, i),
          AudioItem.Type.from(at(types, i), files[i]));
    }

    private void add(AudioItem entry, int depth) throws IOException {
      if (!entry.type.isExpandable()) {
        items.add(entry);
        return;
      }
      // Checked before fetching, so an over-deep entry costs no network request.
      if (depth >= MAX_DEPTH) {
        throw new IOException("Playlists nested too deep at " + entry.uri);
      }
      String text = fetch(entry.uri);
      // If the cancel came after the body arrived, parsing is skipped and nothing from this list
      // is added.
      if (isCancelled()) {
        return;
      }
      List<AudioItem> tracks = parse(text, entry.uri);
      // A list with no tracks counts as a failure rather than silently adding nothing.
      if (tracks.isEmpty()) {
        throw new IOException("No tracks in " + entry.uri);
      }
      for (AudioItem track : tracks) {
        // Only a single-track list, such as a radio M3U holding one stream URL, inherits the
        // entry's title and description, and only where the track has none.
        if (tracks.size() == 1) {
          track.title = track.title != null ? track.title : entry.title;
          track.description = track.description != null ? track.description : entry.description;
        }
        if (track.title == null) {
          track.title = lastSegment(track.uri);
        }
        // Each parsed track goes through add again, so an M3U listed inside an M3U is fetched one
        // level deeper.
        add(track, depth + 1);
      }
    }

    private String fetch(String address) throws IOException {
      HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
      // Published before the cancel check: a cancel that runs before this line is caught by the
      // check, and one after it finds the connection to disconnect.
      connection = c;
      try {
        if (isCancelled()) {
          throw new IOException("Cancelled");
        }
        // 15-second limits for connecting and for each read keep a stalled server from blocking
        // the expansion indefinitely.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        int code = c.getResponseCode();
        // Any status other than 200 fails the expansion.
        if (code != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + code + " from " + address);
        }
        return new String(readAll(c.getInputStream(), MAX_BYTES), "UTF-8");
      } finally {
        // Cleared and disconnected in finally, so cancel() never acts on a finished request.
        connection = null;
        c.disconnect();
      }
    }

    private List<AudioItem> parse(String text, String base) {
      // Every byte-order mark is removed and the text trimmed before parsing; all fetched content
      // is parsed as M3U.
      text = text.replace("\uFEFF", "").trim();
      return parseM3u(text, base);
    }

    private static List<AudioItem> parseM3u(String text, String base) {
      List<AudioItem> tracks = new ArrayList<AudioItem>();
      String trackTitle = null;
      double seconds = -1;
      // Accepts CRLF, CR or LF line ends.
      for (String line : text.split("\r\n|\r|\n")) {
        line = line.trim();
        // Uppercasing with Locale.US makes "#extinf:" match as well, independent of the device
        // locale.
        if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
          int comma = line.indexOf(',');
          // For "#EXTINF:123,Artist - Song", seconds is 123 and the title is "Artist - Song";
          // "#EXTINF:-1,Radio" gives -1 and "Radio". Without a comma, the whole rest is read for
          // the number and the title is null.
          seconds = number(line.substring(8, comma >= 0 ? comma : line.length()));
          trackTitle = comma >= 0 && comma + 1 < line.length() ? line.substring(comma + 1).trim() : null;
        } else if (line.length() > 0 && !line.startsWith("#")) {
          String uri = resolve(base, line);
          tracks.add(new AudioItem(uri, trackTitle, null, typeOf(uri, seconds)));
          // Reset, so an #EXTINF line applies only to the next URI line.
          trackTitle = null;
          seconds = -1;
        }
      }
      return tracks;
    }

    /** A file when it has a length or an audio file name; otherwise what the uri implies. */
    private static AudioItem.Type typeOf(String uri, double seconds) {
      AudioItem.Type type = AudioItem.Type.from(null, uri);
      // For example, an uri that Type.from reads as STREAM becomes FILE with "#EXTINF:245", but
      // stays STREAM with "#EXTINF:-1".
      return type == AudioItem.Type.STREAM && seconds > 0 ? AudioItem.Type.FILE : type;
    }

    private static double number(String s) {
      // Takes the first signed decimal in the text, for example "-1" or "245.5", or -1 when there
      // is none.
      Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(s);
      return m.find() ? Double.parseDouble(m.group()) : -1;
    }

    private static String resolve(String base, String reference) {
      try {
        // If the base or the reference cannot be parsed as a URL, the reference is returned
        // unchanged.
        return new URL(new URL(base), reference).toString();
      } catch (MalformedURLException e) {
        return reference;
      }
    }

    private static String lastSegment(String uri) {
      String path = uri.split("[?#]")[0];
      while (path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      return path.substring(path.lastIndexOf('/') + 1);
    }
  }

  /** Reads a stream to its end, failing beyond max bytes. Closes it. */
  static byte[] readAll(InputStream in, int max) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
        // Checked after each chunk, so up to one buffer (8192 bytes) past max is read before
        // failing.
        if (out.size() > max) {
          throw new IOException("More than " + max + " bytes");
        }
      }
      return out.toByteArray();
    } finally {
      // Closed in finally, also when the limit is exceeded.
      in.close();
    }
  }
}
