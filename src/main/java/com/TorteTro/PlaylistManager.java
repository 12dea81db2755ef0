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
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Status is written to shared preferences so the static queries can read it without a
 * service instance. Results go out as local broadcasts. The loaded playlist is static, so every
 * instance in the process shares it.
 */
public class PlaylistManager extends IntentService {
    private static final String PRIVATE_ACTION_PREFIX = "com.TorteTro.Audioplayer_1589315094_1782275895.PlaylistManager.";
    
    /* Name of the shared preferences holding the manager status */
    private static final String PREFS_NAME = "com.TorteTro.Audioplayer_1589315094_1782275895.PlaylistManager";
    
    /* The {@link Intent} action sent to start loading a playlist in this service */
    private static final String ACTION_LOAD = PRIVATE_ACTION_PREFIX + "action.LOAD";
    
    /* The {@link Intent} action send to have the service expand (resolve contents
     * of) a playlist
     */
    private static final String ACTION_EXPAND = PRIVATE_ACTION_PREFIX + "action.EXPAND";
    
    /* The {@link Intent} action send to cancel the service */
    private static final String ACTION_CANCEL = PRIVATE_ACTION_PREFIX + "action.CANCEL";
    
    /* The {@link Intent} action send to have the service save a list as a playlist */
    private static final String ACTION_SAVE = PRIVATE_ACTION_PREFIX + "action.SAVE";
    
    /*
     * {@link Intent} extra key for the string resource array id for the playlist files
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    
    /*
     * {@link Intent} extra key for the string resource array id for the playlist title values
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    
    /*
     * {@link Intent} extra key for the string resource array id for the playlist description values
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    
    /*
     * {@link Intent} extra key for the string resource array id for the playlist track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    
    /* {@link Intent} extra key for the file (or pseudofile URI */
    private static final String EXTRA_FILENAME =
            "com.TorteTro.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    
    /* {@link Intent} extra key for the maximum age of a saved playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    
    /* {@link Intent} extra key for indicating a list should be saved after
       expansion
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    
    /* Preferences key under which the manager status is stored */
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

    /* The {@link Intent} action for a broadcast when a playlist is loaded */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    
    /*
     * The {@link Intent} action for a broadcast when a playlist is not loaded.
     * Note that "not loaded" does not mean "not found"--a playlist might be
     * there, but not be available for other (non-error) reasons, and this
     * broadcast will still be made.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    
    /* The {@link Intent} action for a broadcast when expansion is completed */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    
    /* The {@link Intent} action for a broadcast a playlist has been saved */
    private static final String BROADCAST_PLAYLIST_SAVED =
            PRIVATE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    
    /* The {@link Intent} action for a broadcast of any other error */
    private static final String BROADCAST_ERROR =
            PRIVATE_ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
    
    /* The {@link Intent} extra key for indicating the status of the playlist
     * manager.
     */
    private static final String EXTRA_STATUS =
            "com.TorteTro.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    
    /*
     * The {@link Intent} extra key for the ID of a playlist to be broadcast.
     * The value is a string, the playlist's ID.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in int arithmetic (below 2,147,483,647)
     * before widening to long. It applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // one day
    
    /*
     * The playlist object for the loaded (or expanded) playlist loaded into
     * the playlist manager.
     */
    private static Playlist mLoadedPlaylist = null;
    
    /*
     * The playlist loader, used to load playlists from files and to save them.
     */
    private volatile Playlist.PlaylistFile mLoader = null;
    
    /*
     * The playlist expander, used to expand a playlist with the contents of
     * string resource arrays.
     */
    private volatile Playlist.PlaylistExpander mExpander = null;
    
    /*
     * The broadcaster, which sends intents tagged with the BROADCAST_* actions
     * above when one of the longer-running maneger methods finishes.
     */
    private LocalBroadcastManager mBroadcaster;
    
    /*
     * Flag used to indicate an active operation should be cancelled.
     */
    private volatile boolean mCancelled = false;
    
    /* The current playlist manager status */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    
    /**
     * Creates a PlaylistManager, meant to be used to load an existing playlist
     * from a file (or pseudo-file URI).
     */
    public PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audioplayer_1589315094_1782275895_PlaylistManager");
    }
    
    /**
     * Returns an Intent to be sent to this IntentService, which causes it to
     * load a playlist from the specified URI into the manager.
     * 
     * @param context A Context to use to in creating the return Intent.
     * @param filename The file (or pseudo-file URI) to load the playlist from.
     * @return An Intent that can be passed to  {@link android.app.Activity#startService }.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
        // old it is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load from file
        return result;
    }
    
    /**
     * Loads and returns the playlist at the specified URI.
     * 
     * @param filenamePseudoFileURI The URI for the playlist to load.
     * @return The loaded list, or null if the list was not loaded for any
     * reason.
     */
    private Playlist loadPlaylist(String filenamePseudoFileURI, long maxAgeInMilliseconds) {
        Playlist result = null;
        
        mLoader = new Playlist.PlaylistFile();
        if (mLoader != null) {
            try {
                // The clock is read before loading, so the file's age is measured from the start
                // of the request.
                long currentWallClockTime = System.currentTimeMillis();
                
                mLoader.load(this, filenamePseudoFileURI);
                
                // A cancelled or failed load with no exception returns null and leaves the status
                // as the caller set it (LOADING).
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    long fileAgeInMilliseconds = currentWallClockTime - mLoader.timestamp;
                    
                    // Example with the one-day default: a file modified 2 hours ago has age
                    // 7,200,000 and is accepted. At 25 hours the age is 90,000,000, which is
                    // STALE. A negative age (timestamp in the future) is also STALE unless
                    // maxAge <= 0.
                    if (maxAgeInMilliseconds <= 0l ||
                            (fileAgeInMilliseconds >= 0 && fileAgeInMilliseconds <= maxAgeInMilliseconds))
                    {
                        result = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch. FileNotFoundException is a
                // subclass, so Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Reads the last-recorded status of the Playlist manager, from
     * SharedPreferences
     * 
     * @param context A Context to use to get the manager preferences
     * @return A PlaylistStatus describing the last-recorded status of the manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text no longer matches a
            // PlaylistStatus constant name, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }
    
    /**
     * Replaces the process-wide playlist that EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        mLoadedPlaylist = playlist;
    }
    
    /*
     * Saves playlist to filenamePseudoFileURI, and sets status and broadcasts if applicable.
     */
    private void savePlaylist(Playlist playlist, String filenamePseudoFileURI) {
        // A null playlist, or a null or empty target, falls through to ERROR_SAVING and an error
        // broadcast, the same as an IOException.
        if (playlist != null && filenamePseudoFileURI != null && !"".equals(filenamePseudoFileURI)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                
                mLoader = new Playlist.PlaylistFile(playlist);
                if (mLoader != null) {
                    mLoader.save(this, filenamePseudoFileURI);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filenamePseudoFileURI);
                }
                
                // Reached only when save did not throw, skipping the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves out the filename extra.
        broadcastError(filenamePseudoFileURI, null);
    }
    
    /*
     * Sets the playlist manager status to newStatus, and saves it in
     * Preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        mStatus = newStatus;
        // Every change is persisted, so the static status queries see it from other components.
        writeStatus(PREF_STATUS, newStatus);
    }
    
    /* Returns true if the playlist manager is actively expanding a playlist */
    static boolean isExpanding(ContextWrapper context) {
        // Reads preferences, not mStatus. The value outlives the process, so a status written
        // mid-operation stays until the next write.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /* Returns true if the playlist manager is actively loading or expanding a playlist */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /* Returns true if the playlist manager is actively saving or expanding a playlist */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // LOADING does not count as busy; only SAVING and EXPANDING do.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /* Returns the playlist loaded into this object's playlist object */
    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }
    
    /* Returns the private playlist manager action prefix */
    public static String getActionPrefix() {
        return PRIVATE_ACTION_PREFIX;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before any broadcast. onCreate runs before the worker handles the first
        // intent.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load is marked cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
            if (mLoader.isPending() || mLoader.isRunning()) {
                mLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        
        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                mExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /*
     * Called by the IntentServer base class to handle incoming intents that
     * cause the service to do work on the list.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load the given filename to the playlist
                
                setStatus(PlaylistStatus.LOADING);
                
                String listToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0; the one-day
                // default applies only to intents built elsewhere.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                
                Playlist playlist = null;
                
                // A null or empty filename is rejected before any loader is created.
                if (listToLoad == null || "".equals(listToLoad)) { //$NON-NLS-1$
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(listToLoad, null);
                } else {
                    playlist = loadPlaylist(listToLoad, maxAgeInMilliseconds);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (mCancelled ||
                            ((mLoader != null && mLoader.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(listToLoad, null);
                    } else if (playlist != null) {
                        // broadcast that we've loaded the list
                        if (playlist != null) {
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_LOADED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // see the new list.
                            mLoadedPlaylist = playlist; // playlist is never null at this point
                            
                            // indicate which filename was loaded
                            message.putExtra(EXTRA_FILENAME, listToLoad);
                            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcaster.sendBroadcast(message);
                        }
                    } else {
                        // The status extra distinguishes STALE, NOT_FOUND, ERROR_LOADING, and
                        // LOADING (loader error without an exception).
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        message.putExtra(EXTRA_STATUS, mStatus.name());
                        message.putExtra(EXTRA_FILENAME, listToLoad);
                        
                        mBroadcaster.sendBroadcast(message);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // Expansion works on the shared loaded playlist. Without one the result is
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist originalPlaylist = mLoadedPlaylist;
                
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    
                    // All four array ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for an unknown id, including the default 0.
                    int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String saveListTo = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not empty. A missing
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(saveListTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false); //$NON-NLS-1$
                    
                    // The cancel flag is checked once before expanding. A cancel arriving during
                    // expansion is caught through the expander's state below.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander =
                                    new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name);
                            if (mExpander != null &&
                                    filesResID != 0 && titlesResID != 0 &&
                                    descriptionsResID != 0 && trackTypesResID != 0) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                
                                // The expander constructor takes only id and name, so the
                                // remaining metadata is copied here.
                                mExpander.title = originalPlaylist.title;
                                mExpander.author = originalPlaylist.author;
                                mExpander.description = originalPlaylist.description;
                                mExpander.artwork = originalPlaylist.artwork;

                                playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // did cancelling change our status?
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called while mLoadedPlaylist still holds the pre-expansion list; it
                            // is replaced just below.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null) {
                                // broadcast that we've loaded the list
                                Intent message = new Intent();
                                message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                mLoadedPlaylist = playlist;
                                message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                
                                mBroadcaster.sendBroadcast(message);
                            }
                            
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED before SAVING and SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, saveListTo);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String saveListTo = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(mLoadedPlaylist, saveListTo);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * Broadcasts an intent indicating a playlist save completed successfully.
     */
    private void broadcastSaved(String listToLoad) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, listToLoad);
        mBroadcaster.sendBroadcast(message);
    }
    
    /*
     * Broadcasts an intent indicating a general playlist or expansion error.
     */
    private void broadcastError(String listToLoad, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from mStatus, so callers must call setStatus before broadcasting.
        message.putExtra(EXTRA_STATUS, mStatus.name());
        
        if (listToLoad != null) {
            message.putExtra(EXTRA_FILENAME, listToLoad);
        }
        
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        mBroadcaster.sendBroadcast(message);
    }
    
    /*
     * Write the playlist status in the app's shared preferences.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns.
                edit.commit();
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent handles queued intents
     * one at a time. This lets a cancel reach an operation that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before dispatching to the IntentService handler
        // method, see if this is a cancel command, and if it
        // is, set the cancelled flag
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                
                if (mExpander != null) {
                    mExpander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The cancel intent is still queued through the base class; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
