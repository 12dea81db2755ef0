/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. The static currentPlaylist carries data between requests: a load stores the playlist
 * read from a file, an expand uses it as a template and replaces it with the expanded result, and
 * a save writes it out. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through the static helpers. Results go
 * out as local broadcasts. A cancel request is acted on in onStartCommand on the main thread,
 * through volatile fields the worker thread checks.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding
 * and saving of playlists.
 */
public class Audio461447_PlaylistManager extends IntentService {
  /**
   * setStatus stores the latest status in this preferences file under the key "STATUS", and
   * getStoredStatus reads it back, so callers only need a ContextWrapper to see progress.
   */
  private static final String PREFS_NAME = "com.TorteTro.Audio461447.PlaylistManager";
  /**
   * Static, so it outlives each service instance; it is read and replaced by the worker thread and
   * through the package-level accessors.
   */
  private static Playlist currentPlaylist;

  // Actions
  private static final String ACTION_LOAD =
      "com.TorteTro.Audio461447.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE =
      "com.TorteTro.Audio461447.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND =
      "com.TorteTro.Audio461447.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL =
      "com.TorteTro.Audio461447.PlaylistManager.action.CANCEL";

  /**
   * In-memory copy of the last status stored by setStatus; broadcasts send its name as
   * EXTRA_STATUS, and onDestroy checks it to leave a save alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * creates and uses these objects; playlistIo is the current load or save, expander the current
   * expansion.
   */
  private volatile Playlist.PlaylistFile playlistIo;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent in onStartCommand; the load and expand branches check it before
   * reporting results.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  // Parameters
  private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Result broadcasts
  static final String BROADCAST_PLAYLIST_LOADED = "com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.TorteTro.Audio461447.PlaylistManager.broadcast.ERROR";

  public Audio461447_PlaylistManager() {
    super("Audio461447_PlaylistManager");
  }

  // Common prefix of this service's names
  public static String getNamePrefix() {
    return "com.TorteTro.Audio461447.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Returns UNKNOWN when the key is absent; a stored string that names no PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences goodPrefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (goodPrefs != null) {
      if (goodPrefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(goodPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStoredStatus(cw);
    // Reads the persisted status, not the field, so it works without a running service instance.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStoredStatus(cw);
    // EXPANDING counts here as well as in isLoadingOrExpanding, so a caller checking either sees
    // an expansion in progress.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStoredStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Creates an intent that makes this service perform action ACTION_LOAD for the
   * given file, without a maximum age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // A max age of 0 disables the staleness check, because loadPlaylist only compares ages when
    // maxAge > 0.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio461447_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename check, so observers see a transition even for a
        // request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        // A null filename sends the error without an EXTRA_FILENAME extra, because broadcastError
        // skips null; an empty one sends "".
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist p = loadPlaylist(filename, maxAge);

        // Results are reported only if neither the service flag nor the loader or expander reports
        // cancellation; otherwise CANCELLED_LOADING overwrites whatever status loadPlaylist
        // stored.
        if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) &&
            (expander == null || !expander.isCancelled())) {
          if (p != null) {
            // Notify
            if (p != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers can fetch it at once
              // through getCurrentPlaylist.
              setCurrentPlaylist(p);
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // Here loadPlaylist returned null without cancellation, so the status is STALE,
            // NOT_FOUND or ERROR_LOADING; its name lets receivers tell these apart.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Get template playlist info
        Playlist tmpl = getCurrentPlaylist();
        Playlist expandedPl = null;
        String id;

        if (tmpl != null) {
          id = tmpl.id;
          // Each resource id defaults to 0, and expansion runs only when all four are nonzero;
          // otherwise expandedPl stays null and ERROR_EXPANDING is reported.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename forces saving off. A null filename leaves the extra in charge, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = "".equals(filename) ? false :
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Cancellation requested before the work started: no resources are read and the
          // template's id is reported.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tmpl.id);
            return;
          } else if (tmpl != null) {

            // Get resources
            Resources r = getResources();
            if (r != null) {

              // Expand
              expander = new Playlist.PlaylistExpander(tmpl.id, tmpl.name);
              if (expander != null &&
                      filesResId != 0 && titlesResId != 0 &&
                      descriptionsResId != 0 && typesResId != 0) {
                String[] liveFiles = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] types = r.getStringArray(typesResId);

                // Set existing data
                expander.title = tmpl.title;
                expander.author = tmpl.author;
                expander.description = tmpl.description;
                expander.link = tmpl.link;

                // build produces the new playlist; expandedPl stays null if any earlier check
                // failed.
                expandedPl = expander.
                    expand(liveFiles, titles, descriptions, types).
                    build();
              }
            }
          }

          // Notify
          if (expander != null && expander.isCancelled()) {
            // Cancellation of the expander takes precedence over a built playlist, so a result
            // finished after cancel is dropped.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expandedPl != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // This is called with the expanded playlist, before currentPlaylist is swapped to it.
            AudioService.onPlaylistExpanded(expandedPl);

            if (expandedPl != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // tmpl is reassigned to the expanded playlist, so the broadcast carries the new
              // playlist's id.
              setCurrentPlaylist(tmpl = expandedPl);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, tmpl.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // The save runs on the same worker thread before the next queued intent; the status
            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPl, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // There is no current playlist to use as a template, so the error carries no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as the intent arrives, before it is queued, so a cancel reaches an
    // operation still running on the worker thread; stopSelf then asks the service to stop.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Cancel
        cancelled = true;
        if (playlistIo != null) {
          playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The cancel intent still goes to super, which queues it for onHandleIntent, where
    // ACTION_CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, so every broadcast from onHandleIntent can use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running load is marked cancelled, but not while the status is SAVING, so an
    // in-progress save is left to continue.
    if (status != PlaylistStatus.SAVING && playlistIo != null &&
        (playlistIo.isPending() || playlistIo.isRunning())) {
      playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist p = null;
    // Each load replaces playlistIo, so a cancel acts on the current load rather than an earlier
    // load or save.
    playlistIo = new Playlist.PlaylistFile();
    if (playlistIo == null) {
      return null;
    }

    try {
      // now is taken before load, so time spent loading does not add to the age.
      long now = System.currentTimeMillis();
      playlistIo.load(this, filename);
      if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
        // If max age specified, and playlist is older than that, mark it stale
        long age = now - playlistIo.timestamp;
        // Example: with maxAge 86400000 and timestamp 25 hours ago, age is 90000000, which exceeds
        // maxAge, so the playlist is STALE and nothing is read. A negative age, where timestamp is
        // in the future, also counts as stale.
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          // The playlist is built only when fresh; AudioService is told before onHandleIntent
          // sends the LOADED broadcast.
          p = playlistIo.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(p);
        }
      } else if (!playlistIo.isCancelled()) {
        // A cancelled load sets no status here; onHandleIntent sees the cancellation and stores
        // CANCELLED_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      // This catch comes before IOException, its parent type, so a missing file gets NOT_FOUND
      // instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return p;
  }

  private void savePlaylist(Playlist p, String filename) {
    // Invalid input ends with ERROR_SAVING and an error broadcast; no SAVED broadcast follows.
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // playlistIo now refers to the writer, which onDestroy leaves alone while the status is
    // SAVING.
    playlistIo = new Playlist.PlaylistFile(p);
    if (playlistIo == null) {
      return;
    }
    try {
      playlistIo.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Callers call this before broadcasting, so EXTRA_STATUS carries the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String name, PlaylistStatus status) {
    SharedPreferences goodPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (goodPrefs != null) {
      SharedPreferences.Editor editor = goodPrefs.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit writes synchronously on the worker thread, so the stored status is on disk by the
        // time setStatus returns.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Audio461447_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Audio461447_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Takes the status from the field, so setStatus must come first; null arguments leave their
   * extras out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
}
