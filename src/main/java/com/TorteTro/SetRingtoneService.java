/*
 * Handles one request at a time on IntentService's worker thread: it reads the item, folder and
 * type from the intent, stores the audio through MediaStore from Android 10 or as a file before
 * that, and then makes the stored uri the default. Both store paths share getFileName, getValues
 * and copyAudio, and copyAudio always closes the output it is given. Any IOException or
 * RuntimeException along the way becomes an ERROR result. The toast is posted to the main thread
 * because the work runs on the worker thread.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The audio (an asset in
 * the playlist's folder, or a uri such as an http address) is copied into external storage, entered
 * into MediaStore and made the default of the requested RingtoneManager type. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR, and shown in a toast.
 */
public class SetRingtoneService extends IntentService {
  /**
   * A parcelable AudioItem; it must have a non-empty uri, or the result is ERROR.
   */
  public static final String EXTRA_AUDIO_ITEM = "com.TorteTro.SetRingtoneService.AUDIO_ITEM";
  /**
   * Optional asset subfolder; it is used only for asset items, as the prefix of "folder/uri".
   */
  public static final String EXTRA_AUDIO_FOLDER = "com.TorteTro.SetRingtoneService.AUDIO_FOLDER";
  /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
  public static final String EXTRA_RINGTONE_TYPE = "com.TorteTro.SetRingtoneService.RINGTONE_TYPE";
  /**
   * Broadcast actions of the result; both carry EXTRA_RINGTONE_TYPE so receivers know which
   * default was meant.
   */
  public static final String RINGTONE_SET = "com.TorteTro.SetRingtoneService.RINGTONE_SET";
  public static final String ERROR = "com.TorteTro.SetRingtoneService.ERROR";

  /**
   * Applies separately to connecting and to each read, so a slow download can take longer than 30
   * seconds in total.
   */
  private static final int TIMEOUT_MILLIS = 30000;

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent returns without broadcasting or showing a toast.
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // When the extra is absent the request is treated as a ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    boolean done = false;
    try {
      if (item != null && item.uri != null && item.uri.length() > 0) {
        // RELATIVE_PATH, which storeThroughMediaStore needs, exists only from Android 10 (API 29).
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? storeThroughMediaStore(item, folder, type) : storeAsFile(item, folder, type);
        // A null uri means the MediaStore insert in storeAsFile was refused, which gives ERROR
        // without an exception.
        if (uri != null) {
          RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
          done = true;
        }
      }
    } catch (IOException | RuntimeException e) {
      done = false;
    }

    Intent result = new Intent(done ? RINGTONE_SET : ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_RINGTONE_TYPE, type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    // The toast names the type, for example "alarm sound" when TYPE_ALARM was requested.
    showToast(getString(done ? R.string.set_ringtone_done : R.string.set_ringtone_failed,
        getTypeName(type)));
  }

  private String getTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      // TYPE_RINGTONE and any unrecognised type value both fall here.
      default:
        return getString(R.string.ringtone);
    }
  }

  private static String getDirType(int type) {
    // Maps the ringtone type to the matching shared-storage folder; the default branch matches
    // getTypeName's default, so an unknown type is stored and named as a ringtone.
    return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : Environment.DIRECTORY_RINGTONES;
  }

  /** The file name of the track's uri, without a query. */
  private static String getFileName(AudioItem item) {
    // For example, "sounds/bell.mp3?v=2" is cut to "sounds/bell.mp3", and the File name is
    // "bell.mp3".
    String path = item.uri;
    int query = path.indexOf('?');
    String name = new File(query >= 0 ? path.substring(0, query) : path).getName();
    return name.length() > 0 ? name : "ringtone.mp3";
  }

  /**
   * Up to Android 9: the audio is copied into Ringtones, Notifications or Alarms of the public
   * storage (else of the app's own external files) and that file is entered into MediaStore.
   */
  private Uri storeAsFile(AudioItem item, String folder, int type) throws IOException {
    String dirType = getDirType(type);
    File dir = Environment.getExternalStoragePublicDirectory(dirType);
    // The public folder is used only if it exists or can be created and is writable; otherwise the
    // app's own external folder of the same type is used.
    if (dir == null || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
      dir = getExternalFilesDir(dirType);
    }
    // Both locations are unavailable, so nothing is copied.
    if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
      throw new IOException("No external storage");
    }
    File file = new File(dir, getFileName(item));
    // copyAudio closes this stream even when the copy fails; a failed copy can leave a partial
    // file behind.
    copyAudio(item, folder, new FileOutputStream(file));

    String path = file.getAbsolutePath();
    ContentValues values = getValues(item, type);
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.SIZE, file.length());
    // An earlier entry for the same file is replaced.
    ContentResolver resolver = getContentResolver();
    // Chooses the internal or external audio table according to where the path lies.
    Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
    return resolver.insert(table, values);
  }

  /**
   * From Android 10: MediaStore makes the entry in Ringtones, Notifications or Alarms of the
   * shared storage, and the audio is written through it.
   */
  private Uri storeThroughMediaStore(AudioItem item, String folder, int type) throws IOException {
    ContentValues values = getValues(item, type);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirType(type) + "/");
    ContentResolver resolver = getContentResolver();
    // The insert creates the entry first; the returned uri is where the bytes are then written.
    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) {
      throw new IOException("MediaStore refused " + item.uri);
    }
    try {
      copyAudio(item, folder, resolver.openOutputStream(uri));
    } catch (IOException | RuntimeException e) {
      // Removes the entry after a failed copy so that no partial audio stays listed, then rethrows
      // so the caller reports ERROR.
      resolver.delete(uri, null, null);
      throw e;
    }
    return uri;
  }

  private ContentValues getValues(AudioItem item, int type) {
    String name = getFileName(item);
    // For example, "Song.MP3" gives "MP3", which is lowercased to "mp3" before the lookup; an
    // extension the map does not know leads to "audio/mpeg".
    String extension = MimeTypeMap.getFileExtensionFromUrl(name);
    String mimeType = extension != null ? MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension.toLowerCase(Locale.US)) : null;
    ContentValues values = new ContentValues();
    // An empty or missing track title falls back to the file name.
    values.put(MediaStore.MediaColumns.TITLE,
        item.title != null && item.title.length() > 0 ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    // Exactly one of the three type flags is true, matching the requested type; IS_MUSIC is false
    // so the file is not listed as music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    return values;
  }

  /** Copies the asset in the folder, or what the uri gives (e.g. over http), and closes out. */
  private void copyAudio(AudioItem item, String folder, OutputStream out) throws IOException {
    try {
      InputStream in;
      HttpURLConnection http = null;
      // Assets are opened as "folder/uri", or as the bare uri when the folder is empty.
      if (item.isAsset()) {
        in = getAssets().open(
            folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
      } else {
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // HTTPS connections are HttpURLConnection subclasses and get the status check; other
        // schemes skip it and are read directly.
        if (connection instanceof HttpURLConnection) {
          http = (HttpURLConnection) connection;
          int code = http.getResponseCode();
          // Accepts only 200 to 299: 404 / 100 = 4 and 304 / 100 = 3, so both are rejected.
          if (code / 100 != 2) {
            // Disconnects here because the inner finally, which would otherwise disconnect, has
            // not been entered yet.
            http.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
          }
        }
        in = connection.getInputStream();
      }
      try {
        byte[] buffer = new byte[8192];
        int count;
        // Copies in chunks of at most 8192 bytes until read returns -1 at the end of the stream.
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        in.close();
        if (http != null) {
          http.disconnect();
        }
      }
    } finally {
      // Closes the output on every path, including when opening the input fails; callers rely on
      // this instead of closing it themselves.
      if (out != null) {
        out.close();
      }
    }
  }

  private void showToast(final String text) {
    // The application context is used because it outlives this service, which stops once the
    // intent has been handled.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
      }
    });
  }
}
