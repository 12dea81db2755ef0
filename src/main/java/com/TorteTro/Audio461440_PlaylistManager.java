/*
 * Runs playlist jobs (loading from a file, expanding from resource string arrays, and saving to a
 * file) on the IntentService worker thread, one queued intent at a time, dispatched by action in
 * onHandleIntent. Each job moves a status through setStatus, which keeps it in a volatile field
 * and in private SharedPreferences, so the static query methods can read it from other components
 * without a service instance. Results go out as local broadcasts carrying filename, playlist id or
 * status extras. The latest playlist is held in a static field that expand and save read. Cancel
 * intents are caught in onStartCommand on the main thread, so they reach a job that is already
 * running.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461440_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast actions share ACTION_BASE, while extra keys use the shorter
     * EXTRA_BASE, so getActionPrefix matches actions and broadcasts but not extra keys.
     */
    private static final String ACTION_BASE =
            "com.TorteTro.Audio461440.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_BASE =
            "com.TorteTro.PlaylistManager.";
    private static final String EXTRA_FILENAME =
            EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_BASE + "extra.STATUS";
    /**
     * Listeners get these four and ACTION_BASE + "broadcast.ERROR", all with CATEGORY_DEFAULT,
     * through LocalBroadcastManager, so only receivers in this process see them.
     */
    private static final String PLAYLIST_EXPANDED_NOTIFICATION_ACTION =
            ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_NOTIFICATION_ACTION =
            ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_NOTIFICATION_ACTION =
            ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_NOTIFICATION_ACTION =
            ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Drops the trailing dot of ACTION_BASE, e.g.
     * "com.TorteTro.Audio461440.PlaylistManager." becomes
     * "com.TorteTro.Audio461440.PlaylistManager".
     */
    private static final String PREFS_NAME =
            ACTION_BASE.substring(0, ACTION_BASE.length()-1);
    /**
     * Key under which setStatus stores the enum name; loadStatus reads it back with valueOf, so
     * the stored string has to be a PlaylistStatus name.
     */
    private static final String PREF_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set by a cancel intent in onStartCommand on the main thread and read on the worker thread,
     * hence volatile; it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file job of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before they are sent.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance while the process lives; a successful load
     * or expansion replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio461440_PlaylistManager() {
        super("Audio461440_PlaylistManager");
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; an intent without this extra gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio461440_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the loaded playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or null when the loader reports a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before load, so age counts from the start of the job, not its end.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            long age = now - loader.timestamp;
            // With the default max age of 86400000 ms, a file stamped 90000000 ms before now gives
            // age 90000000, which is more than maxAge, so it is stale; a timestamp later than now
            // gives a negative age and is also treated as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // playlist is stale
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation and sends its
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
    /**
     * Reads the status written by the last setStatus in any instance; with no stored value, or no
     * preferences, it returns UNKNOWN.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING, without
        // touching the file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader means a later cancel targets this save, while onDestroy skips
        // cancelling it as long as status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    /**
     * Each change is written to preferences at once, so the static queries see it while the job
     * still runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_NOTIFICATION_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before the next broadcast is sent.
        editor.commit();
    }
    /**
     * Sends the current status field, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BASE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks go by the persisted status, so they reflect the last status written, including
     * one written by an instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs the broadcaster, and onCreate runs before any intent is
        // delivered, so it is set by then.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (
                loader.isPending() || loader.isRunning())) {
            // cancel a running load, but let a save finish
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Cancelling the expander lets onHandleIntent report CANCELLED_EXPANDING once expand
        // returns.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename check, so isLoadingOrExpanding is true from
            // the first moment of the job.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // This check runs after loadPlaylist, so a cancel that arrives after the file was read
            // still ends in CANCELLED_LOADING, and the playlist is neither broadcast nor made
            // current.
            if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // tell listeners the playlist has been loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_NOTIFICATION_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on this success path; a stale or
                    // missing file leaves the previous one in place.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            }
            // The not-loaded broadcast carries the status loadPlaylist left, for example STALE or
            // NOT_FOUND, so listeners can tell the cases apart.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_NOTIFICATION_ACTION);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist, so a load or setCurrentPlaylist has
            // to come first; with none, the job fails as ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is taken now, so error broadcasts name the source playlist even after
            // currentPlaylist changes.
            final String playlistId = playlist.id;
            final int filesArrayResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesArrayResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsArrayResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesArrayResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set and a filename other than empty; a null filename passes
            // this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);
                    // All four array ids must be non-zero; a missing extra defaults to 0, so
                    // expandedPlaylist stays null and the job ends in ERROR_EXPANDING.
                    if (expander != null &&
                            filesArrayResId != 0 && titlesArrayResId != 0 &&
                            descriptionsArrayResId != 0 && trackTypesArrayResId != 0) {
                        String[] filenames =
                                res.getStringArray(filesArrayResId);
                        String[] titles =
                                res.getStringArray(titlesArrayResId);
                        String[] descriptions =
                                res.getStringArray(descriptionsArrayResId);
                        String[] trackTypes =
                                res.getStringArray(trackTypesArrayResId);
                        // Metadata is copied from the source playlist so the expanded one keeps
                        // it.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.expand(
                                filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel arriving while expand or build runs wins over a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // and the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // tell listeners the playlist has been expanded
                    Intent intent2 = new Intent();
                    intent2.setAction(PLAYLIST_EXPANDED_NOTIFICATION_ACTION);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    intent2.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(intent2);
                }
                if (saveAfterExpanding) {
                    // The save runs in the same worker call, so status moves from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING, and the saved broadcast follows the
                    // expanded one.
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // SAVING is stored before the input check in savePlaylist, which overwrites it with
            // ERROR_SAVING when there is no playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be inside a job, so the
        // flags set here reach that job; the cancel intent is still passed to super and queued,
        // where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf is called after the cancel marks are set, and stopping the service leads to
            // onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
