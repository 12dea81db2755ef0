/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It writes each step's status to private shared preferences, where the static getStatus
 * helpers read it, and reports outcomes as local broadcasts. A load reads a playlist file, rejects
 * it if it is too old, and stores it in the static currentPlaylist. An expand builds a new
 * playlist from that current one plus four string-array resources, then may save it. Cancel
 * intents are caught on the main thread in onStartCommand, which sets flags that the worker checks
 * after each step.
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

public class Audio461444_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to preferences; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and by callers through getCurrentPlaylist/setCurrentPlaylist;
     * expand and save read it, while a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the reader or writer of the current load or save, so that main-thread cancel paths can
     * mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status is kept in this preferences file so that other components can read it with getStatus
     * without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
        "com.TorteTro.Audio461444.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.TorteTro.Audio461444.PlaylistManager.";
    /**
     * Extras use a different prefix from actions; receivers must match these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, a load uses a 24-hour limit; a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    public Audio461444_PlaylistManager() {
        super("Audio461444_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which disables the staleness check, so any file that is read
     * successfully is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
            Audio461444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For the last
     * two no status is set here, so it stays LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand or onDestroy can cancel
        // the read while load() runs.
        loader = new Playlist.PlaylistFile();
        if(null != loader) {
            try {
                // The time is taken before the read. The age is now minus loader.timestamp.
                long modTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // A playlist older than maxAgeMillis (when positive) is stale and not used.
                    long ageMillis = modTime - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and an age of 90,000,000 the playlist
                    // is STALE and null is returned. A negative age, where loader.timestamp is later
                    // than now, is also stale.
                    if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent makes this playlist
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // Caught before IOException because it is a subclass; only a missing file maps to
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED; an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a writer. onDestroy does not cancel it while the status
        // is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error lines below.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory copy and the preferences, so static readers in other components
     * see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Yields UNKNOWN when no status has been stored yet. The stored string is always a name()
     * written by putStatus, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if((null != prefs) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return(Audio461444_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio461444_PlaylistManager.getStatus(cw);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Saving and expanding are grouped because an expand with the save option moves straight from
     * EXPANDING to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio461444_PlaylistManager.getStatus(cw);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier request. The cancel intent is still queued by super, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((null != intent) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if(null != loader) {
                // The state is set directly, so the load loop and the cancelled checks in
                // onHandleIntent see it.
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the load or expand if it is in progress.
        if(status != PlaylistStatus.SAVING
           && (null != loader)
           && (loader.isPending() || loader.isRunning())
        ) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void putStatus(String statusPref, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
            MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(statusPref, status.name());
                // commit() writes synchronously, so the status is on disk before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so that receivers can tell which failure happened; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio461444_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String playlistId = null;
        if(null == intent) {
            return;
        }
        final String action = intent.getAction();
        if(ACTION_LOAD_PLAYLIST.equals(action)) {
            // Set before anything else so that isLoadingOrExpanding reports true for the whole
            // read.
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The default limit is 24 × 3600 × 1000 = 86,400,000 ms when the intent has no max-age
            // extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
            if((null == playlistFilename) || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            playlist = loadPlaylist(playlistFilename, maxAgeMillis);
            // Cancellation wins over any result: a playlist read before the cancel arrived is
            // dropped here and does not become currentPlaylist.
            if(cancelled
               || (null != loader && loader.isCancelled())
               || ((null != expander) && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if(null != playlist) {
                if(null != playlist) {
                    Intent intentPlaylistLoaded = new Intent();
                    intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast goes out, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    intentPlaylistLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
                    intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentPlaylistLoaded);
                }
            }
            else {
                // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                // failed without throwing.
                Intent intentPlaylistNotLoaded = new Intent();
                intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
            }
        }
        else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if(null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured now because playlist may be set to null below, and the error broadcasts
            // still need the id.
            playlistId = playlist.id;
            // Missing extras default to 0, and any 0 resource id makes expansion yield null and
            // end in ERROR_EXPANDING.
            int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so a save can be requested anyway;
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                !"".equals(playlistFilename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Expand the current playlist from the given string array resources.
            if(cancelled) {
                // The cancel arrived before expansion began, so no resources are read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            }
            else if(null != playlist) {
                Resources res = getResources();
                if(null != res) {
                    // Kept in the field so onStartCommand or onDestroy can cancel it while
                    // expand() runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if(null != expander &&
                            0 != filesResid && 0 != titlesResid &&
                            0 != descriptionsResid && 0 != trackTypesResid) {
                        // The four arrays are read in full and passed to expand() in parallel.
                        String[] files = res.getStringArray(filesResid);
                        String[] titles = res.getStringArray(titlesResid);
                        String[] descriptions = res.getStringArray(descriptionsResid);
                        String[] trackTypes = res.getStringArray(trackTypesResid);
                        // Metadata the constructor does not take is copied so that the expanded
                        // playlist keeps it.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            // The expander can be cancelled from the main thread while expand() runs.
            if((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(null != playlist) {
                // Order matters: the status becomes EXPANDED, the audio service is told,
                // currentPlaylist is replaced and the broadcast is sent before any save changes
                // the status again.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the newly built playlist, the one that replaces currentPlaylist below.
                AudioService.onPlaylistExpanded(playlist);
                if(null != playlist) {
                    Intent intentPlaylistExpanded = new Intent();
                    intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentPlaylistExpanded);
                }
                if(saveAfterExpanding) {
                    // Writes the new playlist, so the status then moves through SAVING to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, playlistFilename);
                }
            }
            else {
                // Reached when the current playlist is null, resources are unavailable, or a
                // resource id is 0.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(ACTION_SAVE_PLAYLIST.equals(action)) {
            // A null currentPlaylist or filename makes savePlaylist change this to ERROR_SAVING
            // and broadcast an error.
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, playlistFilename);
        }
        else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }
}
