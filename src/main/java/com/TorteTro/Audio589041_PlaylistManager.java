/*
 * Runs playlist work on a background queue: loading a saved playlist from a file, expanding the
 * current playlist from four string-array resources, and saving it back to a file. Each request
 * arrives as an Intent and is handled one at a time in onHandleIntent, which records each step
 * through setStatus into a private preferences file and reports the outcome with a local
 * broadcast. The static loadedPlaylist holds the playlist that later expand and save requests work
 * on, and each successful load or expansion replaces it. A cancel request is acted on in
 * onStartCommand, so it can flag work already running on the worker thread.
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

public class Audio589041_PlaylistManager extends IntentService {
    public static final String PACKAGE_PREFIX = "com.TorteTro.Audio589041.PlaylistManager.";

    // Intent actions:
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND"; // to expand the loaded playlist
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE"; // to save the loaded playlist
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    // Extras:
    private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives any one service instance and stays readable through
     * getCurrentPlaylist after the service has stopped.
     */
    private static Playlist loadedPlaylist; // Playlist that's currently loaded (or being loaded or expanded, or null if none)

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are written on the worker thread in onHandleIntent but read or changed in
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile pl;
    private volatile Playlist.PlaylistExpander pe;
    private volatile boolean cancelled; // whether the playlist being processed has been cancelled

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours

    public Audio589041_PlaylistManager() {
        super("Audio589041_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589041_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the age check in loadPlaylist, so a load started from this
        // intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the prefix of the PlaylistManager's actions and broadcasts
     */
    public static String getPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Sets the PlaylistManager's current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the PlaylistManager's most recently loaded playlist or null if none loaded
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns whether or not an expansion operation is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status rather than the instance field, so other
        // components can call them without a reference to the running service.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not a loading operation (including expansion, if any) is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether or not a saving operation (including expansion, if any) is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the PlaylistManager's most recently available status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name is the prefix without its trailing dot,
        // "com.TorteTro.Audio589041.PlaylistManager". It must match the name used in
        // saveStatusPref. Returns UNKNOWN when no status has been stored yet.
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_PREF)) {
            // Because contains is checked first, the getString default is only a fallback; a
            // stored name that matches no PlaylistStatus constant would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the application-wide LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so
            // cancellation is applied here at once instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pl != null) {
                    pl.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if(pe != null) {
                    pe.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel checks for whatever loader
                // or expander is still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a loading operation in progress, unless a save is in progress
        if(status != PlaylistStatus.SAVING && pl != null && (pl.isPending() || pl.isRunning())) {
            pl.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Check if necessary to cancel an expansion operation
        if(pe != null && (pe.isPending() || pe.isRunning())) {
            pe.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The load branch goes through loadPlaylist, which stores the outcome in status,
                // and then sends exactly one broadcast: loaded, not loaded, or error.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Check for valid filename
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can show up as the flag alone (cancel arrived before pl
                    // existed) or in the loader or expander state, so all three are checked.
                    if (cancelled || (pl != null && pl.isCancelled()) || (pe != null && pe.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the not-loaded
                        // broadcast carries the status so receivers can tell these apart.
                        if(playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the rest of the branch works on one playlist even if
                // the static is replaced meanwhile.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    // Basic info
                    String playlistId = playlistToExpand.id;

                    // Expansion resource IDs
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Filename to save the expanded playlist to (if not empty)
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns off saving here; a null name passes this test but
                    // savePlaylist rejects null itself.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel already received stops the request before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        // Expand the playlist
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread while expand runs.
                            pe = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (pe != null &&
                                    filesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                pe.description = playlistToExpand.description;
                                pe.category = playlistToExpand.category;
                                pe.author = playlistToExpand.author;
                                pe.link = playlistToExpand.link;

                                // The expander is given the original playlist's metadata first, so
                                // the built playlist keeps its description, category, author and
                                // link.
                                expandedPlaylist = pe.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (pe != null && pe.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the service know the playlist was expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Let listeners know we expanded the playlist
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving follows the expanded broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, and listeners receive the expanded event
                        // first.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }

    /**
     * Loads a saved playlist from the specified file, unless it is older than the max age
     * (a max age of 0 or less disables the age check). Returns null if nothing was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader per request, held in the field so a cancel can mark it while load runs.
        pl = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (pl != null) {
            try {
                Context context = this; // context in which this task is executing
                // The time is taken before loading, so the load's own duration does not add to the
                // playlist's age.
                long currentMillis = System.currentTimeMillis();
                pl.load(context, filename);
                if (pl.isCancelled() || pl.hasFailed()) { // cancelled / error while loading
                    // Nothing to return
                } // end if cancelled or error while loading
                else { // Loaded successfully
                    long playlistAgeMillis = currentMillis - pl.timestamp;

                    // Don't use the playlist if it's older than the max age
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is handed to the audio service; stale or failed
                        // loads never reach it.
                        playlist = pl.getPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } // end else loaded successfully
            } // end try
            catch(FileNotFoundException fnf) { // file not found
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // NOT_FOUND status would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) { // error loading
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end if playlist loader init'ed
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Reaching the end of this method without returning, whether from a null playlist, a null
        // or empty name, or an IOException, sets ERROR_SAVING and sends an error.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a wrapper around the playlist to write; onDestroy
            // leaves it alone while status is SAVING.
            pl = new Playlist.PlaylistFile(playlist);
            if(pl == null) {
                return;
            }

            // Save the playlist to the file
            try {
                pl.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus (PlaylistStatus newStatus) {
        // The field serves onDestroy in this instance; the preference serves the static readers
        // such as readStatus.
        status = newStatus;
        saveStatusPref(STATUS_PREF, status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus prefVal) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(prefName, prefVal.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                prefsEdit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(playlist != null) {
            // Set before sending, so receivers that call getCurrentPlaylist see the newly loaded
            // playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(playlist != null) {
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist ID are optional here because expansion errors have no file and
        // load errors have no ID.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
