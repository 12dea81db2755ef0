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
 * An IntentService that loads, expands or saves a playlist.
 */
public class Audio461432_PlaylistManager extends IntentService {

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Prefix used in actions and broadcasts.
     */
    private static final String PREFIX = "com.TorteTro.Audio461432.PlaylistManager.";

    /**
     * The preference file name to use. 
     */
    private static final String PREF_FILE_NAME = "com.TorteTro.Audio461432.PlaylistManager";

    /**
     * Prefix used in intent extra names.
     */
    private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.extra.";

    /**
     * Action for loading the playlist.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Local broadcast action, indicating that a new playlist was loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Local broadcast action, indicating that a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent extra name containing the maximum age (last-modified timestamp)
     * the cached file can be.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    /**
     * Playlist status flag.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Allows us to know whether the IntentService has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio461432_PlaylistManager() {
        super("Audio461432_PlaylistManager");
    }

    /**
     * Action for expanding the playlist.
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Local broadcast action, indicating that the playlist was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action for saving the playlist.
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Local broadcast action, indicating that the playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Local broadcast action, indicating an error attempting to save the
     * playlist.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Action that cancels either a pending save of a playlist, a download of a
     * playlist, or an expansion of a playlist.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Name of the extra for the broadcasts that contains the current playlist
     * status.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    /**
     * Name of the extra for the broadcasts that contains the playlist file
     * name.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";

    /**
     * Name of the extra for the broadcasts related to expanding the playlist
     * that indicates whether to save the playlist after expanding it, to the
     * filename specified in the <code>EXTRA_FILENAME</code> extra.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the extra that contains the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    /**
     * Name of the extra that indicates the string-array resource ID that
     * contains the playlist files (for expanding the playlist).
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";

    /**
     * Name of the extra that indicates the string-array resource ID that
     * contains the playlist titles (for expanding the playlist).
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    /**
     * Name of the extra for the broadcasts related to expanding the playlist
     * that indicates the string-array resource ID that contains the
     * descriptions (for expanding the playlist).
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    /**
     * Name of the extra for the broadcasts related to expanding the playlist
     * that indicates the string-array resource ID that contains the track
     * types (for expanding the playlist).
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    /**
     * Local variable for holding on to a file loader in case we need to cancel
     * it. Volatile for synchronization.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    /**
     * Local variable for holding on to an expander in case we need to cancel
     * it. Volatile for synchronization.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an Intent for loading the playlist.
     * 
     * @param c
     *            the context
     * @param filename
     *            the playlist filename to load
     * @return the Intent
     */
    static Intent createLoadIntent(Context c, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent i = new Intent(ACTION_LOAD, null, c,
                Audio461432_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadFile accept the file however old it is. Without this extra,
        // onHandleIntent would apply its 24-hour default.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /* If maxAgeMillis <= 0, then the file will be loaded regardless of age. */
    private Playlist loadFile(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
        // stored status tells which. Only an accepted read publishes the playlist to AudioService.
        Playlist playlist = null;

        // Kept in the field before reading so that onStartCommand and onDestroy can mark this read
        // cancelled from another thread.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The clock is read before the file, so the time spent reading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                    // Example: with maxAgeMillis 86,400,000 (24 h), a file modified 25 h ago gives
                    // age 90,000,000, which is over the limit, so the file is STALE. A negative
                    // age, meaning a modification time in the future, also counts as stale when a
                    // limit is set.
                    long age = now - fileLoader.timestamp;
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnf) {

                // A missing file gets its own status, separate from ERROR_LOADING, and the
                // not-loaded broadcast passes that status on in EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper c) {
        // The status is read from shared preferences rather than an instance field, so static
        // callers can query it without a service instance. valueOf throws IllegalArgumentException
        // if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field, which broadcasts read, and the stored preference, which getStatus reads, in
     * step. Call this before broadcasting so that EXTRA_STATUS carries the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String playlistFile) {
        Intent j = new Intent();
        j.setAction(BROADCAST_PLAYLIST_SAVED);
        j.addCategory(Intent.CATEGORY_DEFAULT);
        j.putExtra(EXTRA_FILENAME, playlistFile);

        broadcastManager.sendBroadcast(j);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so the value is stored
                // before the next step runs.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Broadcasts an error status whilst saving, expanding, or loading the
     * playlist.
     * 
     * @param filename
     *            the name of the file being saved or loaded
     * @param playlistId
     *            the playlist ID being expanded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent j = new Intent();
        j.setAction(BROADCAST_ERROR);
        j.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before calling this.
        j.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when non-null, so receivers find them absent for unknown values.
        if (filename != null) {
            j.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            j.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(j);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails without touching storage. Both failure
        // paths in this method broadcast BROADCAST_ERROR with ERROR_SAVING.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that ACTION_CANCEL can mark it cancelled. onDestroy leaves it
            // alone while the status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the shared error path below, which is reached only when
                    // save throws.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate because the service has no usable Context until it is created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, destroying the service does not cancel the file operation,
        // so a save runs to completion. In any other status, an active read or write is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else.
     * 
     * @param intent
     *            the request to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is 24 h, which is 86,400,000 ms.
                // createLoadIntent sends 0 instead, meaning no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L); /* default is 24 hours */
                if (filename != null && !filename.equals("")) {

                    Playlist playlist = loadFile(filename, maxAgeMillis);

                    // Checked after the load because ACTION_CANCEL sets these flags from
                    // onStartCommand while this runs on the worker thread. A cancel takes
                    // precedence even when a playlist was read.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        Intent j = new Intent();
                        if (playlist != null) {
                            j.setAction(BROADCAST_PLAYLIST_LOADED);
                            j.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            j.putExtra(EXTRA_FILENAME, filename);
                            j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(j);
                        }

                    } else {

                        Intent j = new Intent();
                        j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        j.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadFile left, for example STALE or NOT_FOUND.
                        j.putExtra(EXTRA_STATUS, status.name());
                        j.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(j);
                    }

                } else {

                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist held in the static field, so a load or setCurrentPlaylist
                // must have set it first. Otherwise the result is ERROR_EXPANDING with no filename
                // or ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource IDs default to 0 when their extras are missing.
                    // getStringArray below needs each one to name a string-array resource.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    /* The expanded copy of the playlist. */
                    Playlist expanded;

                    // The cancelled flag is checked once here, before any resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;

                    } else if (playlist != null) {

                        Resources r = getResources();

                        if (r != null) {

                            // Kept in the field before expanding so that ACTION_CANCEL or
                            // onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.folder);
                            if (expander != null &&
                                    filesId != 0 && titlesId != 0 &&
                                    descriptionsId != 0 && trackTypesId != 0) {

                                String[] files = r
                                        .getStringArray(filesId);
                                String[] titles = r
                                        .getStringArray(titlesId);
                                String[] descriptions = r
                                        .getStringArray(descriptionsId);
                                String[] trackTypes = r
                                        .getStringArray(trackTypesId);

                                // The expander starts from the current playlist's title and
                                // description before the resource arrays are added.
                                expander.title = playlist.title;
                                expander.description = playlist.description;

                                expanded = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            } else {

                                expanded = null;
                            }

                        } else {

                            expanded = null;
                        }

                    } else {

                        expanded = null;
                    }

                    // Checked after expand because a cancel can arrive during expansion. In that
                    // case the expanded playlist is neither published nor saved.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent j = new Intent();
                            j.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            j.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded copy replaces currentPlaylist, so a later ACTION_SAVE
                            // writes the expanded version.
                            currentPlaylist = expanded;
                            j.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(j);
                        }

                        if (saveAfter) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, overwriting
                            // EXPANDED.
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. A null playlist yields ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand. */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // onStartCommand runs on the main thread while the worker may be busy, so the
                // cancel reaches the running load or expansion. The flag is never reset, so any
                // load or expansion this instance still handles reports cancellation.
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, and onDestroy then cancels any running or pending expander.
                stopSelf();
            }
        }

        // The super call still queues the intent, and onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
