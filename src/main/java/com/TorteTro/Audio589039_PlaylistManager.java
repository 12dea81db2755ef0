/*
 * Runs playlist work on a background worker thread as an IntentService, handling one queued intent
 * at a time: it loads a playlist file, expands the last loaded playlist from string-array
 * resources, or saves it. onHandleIntent dispatches on the intent action. It records each phase as
 * a PlaylistStatus, both in the status field and in a private SharedPreferences entry, and reports
 * each outcome as a local broadcast. The static loadedPlaylist links the steps: a successful load
 * or expansion stores its result there, and expand and save read it. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag running loader and expander work before the
 * queue reaches it.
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

public class Audio589039_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix also returns.
     */
    private static final String ACTION_PREFIX = "com.TorteTro.Audio589039.PlaylistManager.";
    /**
     * Status is persisted under this preferences file and key, so readStatus can report it from
     * any ContextWrapper without a reference to the service instance.
     */
    private static final String STATUS_PREFS_NAME = "com.TorteTro.Audio589039.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILE_NAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * In onHandleIntent a missing extra defaults to one day (86400000 ms), while createLoadIntent
     * sets 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the last loaded or expanded playlist outlives any one service instance and is
     * shared with getLoadedPlaylist and setLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;


    /**
     * Returns the playlist only when the file loads and is fresh enough; every other path returns
     * null. The reason is left in status (STALE, NOT_FOUND, ERROR_LOADING), or status stays
     * LOADING when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        Playlist newLoadedPlaylist = null;
        try {
            // The time is taken before the load, so the age is measured from when the request
            // started rather than after reading.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return newLoadedPlaylist;
            }
            // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now,
            // ageMillis exceeds the limit, so the result is STALE. A negative age, from a
            // timestamp in the future, is also stale, and a maxAgeMillis of 0 or less skips the
            // check.
            final long ageMillis = now - loader.timestamp;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                status = PlaylistStatus.STALE;
                setStatus(status);
                return newLoadedPlaylist;
            }
            newLoadedPlaylist = loader.getPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            // AudioService is told before onHandleIntent sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(newLoadedPlaylist);
        } catch (FileNotFoundException ex) {
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException ex) {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        return newLoadedPlaylist;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio589039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; an IOException during the save ends the same way. Assigning loader makes the save
     * visible to onDestroy and to cancel.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }
        status = PlaylistStatus.SAVING;
        setStatus(status);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            status = PlaylistStatus.SAVED;
            setStatus(status);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted preference in step. Because commit() writes
     * synchronously on the worker thread, readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus statusValue) {
        status = statusValue;
        putStatus(STATUS_PREF_KEY, statusValue);
    }

    private void putStatus(final String key, final PlaylistStatus statusValue) {
        final SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        // Stored by enum name, which readStatus turns back into a value with valueOf.
        editor.putString(key, statusValue.name());
        editor.commit();
    }

    /**
     * Errors carry the current status name, so receivers can tell, for example, NOT_FOUND from
     * CANCELLED_LOADING. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            statusValue = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, statusValue.name()));
        }
        return statusValue;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than a live service, so they report the last
     * recorded phase even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio589039_PlaylistManager() {
        super("Audio589039_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destroy, a running or pending load is marked cancelled, but a save in progress is left
     * running. Any running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with earlier work. The cancel intent is still passed to super
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The LOAD and EXPAND branches check this flag after their work returns. It is never
            // reset, so it also affects every later intent handled by this instance.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD validates the name, loads the file, then checks for cancellation before reporting.
        if (ACTION_LOAD.equals(action)) {
            status = PlaylistStatus.LOADING;
            setStatus(status);
            final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
            // A missing extra means a one-day freshness limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
            if (filename == null || "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadResult = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel sources overrides the load result, so a load cancelled
            // midway reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                status = PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }
            // NOT_LOADED carries the status set inside loadPlaylist, such as STALE or NOT_FOUND,
            // so receivers can tell why nothing was loaded.
            if (loadResult == null) { //failed to load
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                if (loadResult != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The result is stored only after the cancel check passes, and EXPAND and SAVE
                    // later read it from here.
                    loadedPlaylist = loadResult;
                    broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND rebuilds loadedPlaylist from four string-array resources that are all
            // required.
            status = PlaylistStatus.EXPANDING;
            setStatus(status);
            //expands the playlist that was loaded last
            final Playlist playlist = loadedPlaylist;
            String playlistId = null;
            Playlist result = null;
            if (playlist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // Each id defaults to 0 when absent, and the expander runs only if all four are
            // non-zero; otherwise result stays null and the branch ends in ERROR_EXPANDING.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
            // A save after expanding is requested only when the file name is not the empty string;
            // savePlaylist itself rejects a null name with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the source playlist's id and name, then receives its
                    // title, author, description and link.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null &&
                            filesResId != 0 && titlesResId != 0 &&
                            descriptionsResId != 0 && trackTypesResId != 0) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = playlist.title;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, playlistId);
                return;
            }
            if (result == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, playlistId);
                return;
            }
            status = PlaylistStatus.EXPANDED;
            setStatus(status);
            // AudioService is given the expanded result, which also becomes loadedPlaylist.
            AudioService.onPlaylistExpanded(result);
            if (result != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = result;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(result, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever loadedPlaylist holds at that moment; if nothing was loaded,
            // savePlaylist reports ERROR_SAVING.
            status = PlaylistStatus.SAVING;
            setStatus(status);
            final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
            final Playlist playlist = loadedPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //cancelling is handled in onStartCommand
        }
    }
}
