/*
 * Keeps cache records in an access-ordered LinkedHashMap, guarded by the AudioCacheMap's own lock.
 * item() creates records on demand. The setters change one field and call changed only when the
 * value differs. removeEldestEntry trims the map after insertions. save and load move the whole
 * map through java serialization, and merge copies the records of another map into this one.
 */
package com.TorteTro;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cache records by track url, least recently used first. Past maxSize the eldest record is
 * dropped and its downloaded file deleted, reported through deleteListener. Every change is
 * reported through statusListener. Thread-safe: the worker services read and write it too.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String path, boolean deleted);
  }

  /** Holds nothing: anything put into it is dropped at once. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public AudioCacheApi.StatusListener statusListener;
  public DeleteListener deleteListener;
  private final int maxSize;
  /**
   * Access order (the true argument) moves a record to the end on every get or put. Reads through
   * getItem and getItemPath therefore count as use, as do the setters, and the eldest entry is the
   * record least recently touched; containsKey does not reorder.
   */
  private final LinkedHashMap<String, CacheItem> items =
      new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
      // Checked after insertions. Example: with maxSize 3, adding a fourth url drops the eldest
      // record. Its file is deleted only when the record is downloaded and has a file name, and a
      // file that is already gone counts as deleted. The record is dropped even when the delete
      // fails, and the listener then gets false.
      if (size() <= maxSize) return false;
      CacheItem item = eldest.getValue();
      if (item.downloaded && item.fileName.length() > 0) {
        File file = new File(getCachePath(), item.fileName);
        boolean deleted = file.delete() || !file.exists();
        if (deleteListener != null) deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
      }
      return true;
    }
  };

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /** The cache folder: "audio_cache" in the temporary folder, which Android sets to the app's cache dir. */
  public String getCachePath() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /**
   * The put may evict the eldest record. With maxSize 0, as in EMPTY, the new record is evicted at
   * once, so the setters then change a record the map no longer holds.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  private void changed(String key, CacheItem item) {
    if (statusListener != null) statusListener.onStatusChanged(key, item.state);
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /** The record itself, or an empty one when there is none. */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    return getItem(key).state;
  }

  public synchronized boolean isDownloaded(String key) {
    return getItem(key).downloaded;
  }

  /** The path of the record's file, or "" when the record has no file name. */
  public synchronized String getItemPath(String key) {
    CacheItem item = items.get(key);
    return item != null && item.fileName.length() > 0
        ? new File(getCachePath(), item.fileName).getPath() : "";
  }

  /** The path of the file of the record keyed so, else of the file named so; "" for no name. */
  public synchronized String getFilePath(String key) {
    // Example: getFilePath("a3.mp3") with no record under that key gives a3.mp3 in the cache
    // folder, while a url key whose record has a file name gives that record's file.
    if (key == null || key.length() == 0) return "";
    String path = getItemPath(key);
    return path.length() > 0 ? path : new File(getCachePath(), key).getPath();
  }

  public synchronized void setStatus(String key, CacheItem.CacheState state) {
    CacheItem item = item(key);
    if (item.state != state) {
      item.state = state;
      changed(key, item);
    }
  }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    CacheItem item = item(key);
    if (item.downloaded != downloaded) {
      item.downloaded = downloaded;
      changed(key, item);
    }
  }

  public synchronized void setSize(String key, int size) {
    CacheItem item = item(key);
    if (item.size != size) {
      item.size = size;
      changed(key, item);
    }
  }

  public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
    setSize(key, size);
    setStatus(key, state);
  }

  public synchronized void setFileName(String key, String fileName) {
    CacheItem item = item(key);
    if (!item.fileName.equals(fileName)) {
      item.fileName = fileName;
      changed(key, item);
    }
  }

  /** A new file name for url ("a1.mp3", "a2.mp3", …) used by no record and no file in the folder. */
  public synchronized String createFileName(String url) {
    // Keeps the extension of the url's last path segment when a dot is followed by 1 to 5 letters
    // or digits at the end. Example: a segment song.MP3 gives .MP3, so with a1.MP3 already used
    // the result is a2.MP3. A segment without such an ending gives a1, a2 and so on, with no
    // extension.
    String segment = Uri.parse(url).getLastPathSegment();
    String ext = segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}")
        ? segment.substring(segment.lastIndexOf('.')) : "";
    Set<String> used = new HashSet<>();
    for (CacheItem item : items.values()) used.add(item.fileName);
    for (int n = 1; ; n++) {
      String name = "a" + n + ext;
      if (!used.contains(name) && !new File(getCachePath(), name).exists()) return name;
    }
  }

  /** Adds other's records to this map; where both hold a url, other's record wins. */
  public void merge(AudioCacheMap other) {
    Map<String, CacheItem> copy;
    // Copies other under other's lock, then inserts under this map's lock, so merge never holds
    // both locks at once. putAll evicts past maxSize as usual, deleting the files of the records
    // it drops.
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(copy);
    }
  }

  /** Writes the records (java serialization) to the app file filename, replacing it whole. */
  public void save(Context context, String filename) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Only the serialization runs under the lock; the file is written afterwards. The records are
    // copied into a plain LinkedHashMap because the anonymous subclass refers to this
    // AudioCacheMap, which is not Serializable. The copy keeps the order, least recently used
    // first.
    synchronized (this) {
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(new LinkedHashMap<>(items));
      out.close();
    }
    File file = context.getFileStreamPath(filename);
    // The temp file is created in the target's folder, so renameTo can move it over the target
    // without a partly written file ever appearing under filename.
    File tmp = File.createTempFile("tmp-" + filename, null, file.getParentFile());
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(bytes.toByteArray());
    }
    if (!tmp.renameTo(file)) {
      tmp.delete();
      throw new IOException("Unable to write " + file);
    }
  }

  /** Reads a map written by save. */
  @SuppressWarnings("unchecked")
  public static AudioCacheMap load(Context context, String filename) throws IOException {
    try (ObjectInputStream in = new ObjectInputStream(
        new BufferedInputStream(context.openFileInput(filename)))) {
      // The new map has the default size and no listeners. putAll inserts the records in their
      // saved order, so a file holding more records than that size loses its eldest ones, and
      // their downloaded files are deleted.
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      map.items.putAll((Map<String, CacheItem>) in.readObject());
      return map;
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException("Not a cache file: " + filename, e);
    }
  }
}
