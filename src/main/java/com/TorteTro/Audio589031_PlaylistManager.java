/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand sees each intent on the main
 * thread first; it handles cancel right away by flagging the shared storage and expander objects
 * that the worker may be using. Each step records a status both in a field and in private shared
 * preferences, so the static helpers can query progress from other components. The static
 * currentPlaylist links the steps: successful load and expand broadcasts set it, and expand and
 * save read it.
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

public class Audio589031_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
	 * match on it; the extras below use a different prefix.
	 */
	private static final String ACTION_PREFIX                           = "com.TorteTro.Audio589031.PlaylistManager.";
    private static final String ACTION_LOAD                             = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                           = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                             = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL                           = ACTION_PREFIX + "action.CANCEL";
   	public static final String BROADCAST_PLAYLIST_LOADED               = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   	public static final String BROADCAST_PLAYLIST_EXPANDED             = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   	public static final String BROADCAST_PLAYLIST_SAVED                = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED           = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR                         = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME                          = "com.TorteTro.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS                 = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID                      = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                     = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID               = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID                = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                            = "com.TorteTro.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING              = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                       = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The status lives under one key in this private preferences file, so it outlives a single
     * service instance and readStatus can see it from any context.
     */
    private static final String SHAREDPREFS_FILE_NAME                   = "com.TorteTro.Audio589031.PlaylistManager";
    private static final String SHAREDPREFS_KEY_STATUS                  = "STATUS";
    /**
     * Static, so it is shared by every instance and by the static accessors; the broadcast senders
     * write it on the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes cancel state on the main thread while onHandleIntent
     * reads it on the worker thread.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value written to preferences by setStatus; sendError and
     * sendPlaylistNotLoaded put its name into their broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    public Audio589031_PlaylistManager() {
        super("Audio589031_PlaylistManager");
    }
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; the one-day default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio589031_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }
    /**
     * Returns null when the file is stale, failed, missing or cancelled, leaving the reason in
     * status; on cancel the status stays LOADING so onHandleIntent can override it.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus failStatus;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward its age. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms
                // before now gives STALE; a timestamp in the future gives a negative age, also
                // STALE unless maxAge is 0 or less.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                	final long age = now - storage.timestamp;
                    // a non-positive max age accepts a file of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
            	failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
            	e.printStackTrace();
            	failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return playlist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load, or an expand, is
        // flagged cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            // try to cancel loading/saving playlist file
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // expanding; try to cancel
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Returns UNKNOWN when the key is absent; valueOf would throw on a stored string that is not a
     * constant name, but only putStatus writes this key, using name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHAREDPREFS_KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(SHAREDPREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success returns early after the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // loadPlaylist returns null when cancelled, so the cancel check must come
                    // first; otherwise a cancelled load would be reported as not loaded.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoaded(filename, playlist);
                    } else {
                        sendPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is copied once so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through.
                final Playlist currentPlaylist_ = currentPlaylist;
                String playlistId = null;
                if (currentPlaylist_ != null) {
                    playlistId = currentPlaylist_.id;
                    // A resource id of 0 means the extra is absent; all four must be non-zero or
                    // no playlist is built and the result is ERROR_EXPANDING.
                    final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here; with a null filename and the flag
                    // set, saveAfter is true and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the work before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylist_.id);
                        return;
                    } else if (currentPlaylist_ != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist_.id, currentPlaylist_.title);
                            if (expander != null &&
                                    filesresid != 0 && titlesresid != 0 &&
                                    descriptionsresid != 0 && tracktypesresid != 0) {
                                // The four arrays are handed to the expander together with the
                                // current playlist's metadata; expand returns an object whose
                                // build produces the new playlist.
                                final String[] filePaths = resources.getStringArray(filesresid);
                                final String[] titles = resources.getStringArray(titlesresid);
                                final String[] descriptions = resources.getStringArray(descriptionsresid);
                                final String[] trackTypes = resources.getStringArray(tracktypesresid);
                                expander.description = currentPlaylist_.description;
                                expander.category = currentPlaylist_.category;
                                expander.author = currentPlaylist_.author;
                                expander.artwork = currentPlaylist_.artwork;
                                playlist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand or build takes precedence over
                    // any built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: status, AudioService, then the broadcast that replaces
                        // currentPlaylist, then the optional save, which moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            sendPlaylistExpanded(playlist);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
                // rejects a null playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Updates the field and the preferences together, so in-process reads and readStatus from
     * other components agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHAREDPREFS_KEY_STATUS, status);
    }
    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // After a successful load this becomes the playlist that later EXPAND and SAVE requests
        // use.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist replaces the shared one before receivers are
        // told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Load and save errors identify the request by filename, expand errors by playlist id; either
     * may be left out when null, but the status name is always included.
     */
    private void sendError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next step runs.
                edit.commit();
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // Flagging storage lets a running load notice the cancel, and onHandleIntent
                    // then reports CANCELLED_LOADING.
                    storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then flags any load or expand still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
