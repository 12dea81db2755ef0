/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from string-array resources, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and its helpers. Results go back as local broadcasts,
 * and the loaded or expanded playlist is kept in a static field that later EXPAND and SAVE intents
 * read. A CANCEL intent is caught in onStartCommand on the main thread, ahead of the queue, and
 * flags the loader and expander the worker thread is using.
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
 * As an IntentService, intents are handled one at a time on a single worker thread, and the
 * service stops itself once the queue is empty.
 */
public class Audioplayer_1589319704_5fa2016ea1_PlaylistManager extends IntentService {
    
    /**
     * Shared root for the request actions and, through PLAYLIST_BROADCAST_ACTION_PREFIX, the reply
     * actions; getActionPrefix exposes it so receivers can match on it.
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.TorteTro.Audioplayer_1589319704_5fa2016ea1.PlaylistManager.";
    
    /**
     * Extra keys are shared by request intents and reply broadcasts, so a receiver reads
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS with these same names.
     */
    private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted in onStartCommand.
     */
    private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";

    /**
     * Reply actions sent through LocalBroadcastManager, so only receivers inside this app process
     * see them.
     */
    private static final String PLAYLIST_BROADCAST_ACTION_PREFIX = PLAYLIST_ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_BROADCAST_ACTION_PLAYLIST_LOADED = PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_BROADCAST_ACTION_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_BROADCAST_ACTION_PLAYLIST_SAVED = PLAYLIST_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String PLAYLIST_BROADCAST_ACTION_ERROR = PLAYLIST_BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Preferences file that holds the last status under SHARED_PREF_STATUS_KEY as the enum
     * constant's name.
     */
    private static final String SHARED_PREF_NAME = "com.TorteTro.Audioplayer_1589319704_5fa2016ea1.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int; it is the default maximum
     * playlist age when a LOAD intent carries no age extra.
     */
    private static final int MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
    
    /**
     * Static so the playlist outlives a single service instance: a LOAD or EXPAND in one run can
     * be read by a SAVE or EXPAND in a later run, and by callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589319704_5fa2016ea1_PlaylistManager() {
        super(Audioplayer_1589319704_5fa2016ea1_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Builds a LOAD request aimed explicitly at this service.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, 
                null,
                ctx, Audioplayer_1589319704_5fa2016ea1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist, so a file from this intent is
        // accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside loadPlaylist,
     * savePlaylist or expand.
     */
    @Override
    public void onDestroy() {
        
        // While SAVING, loader holds the save in progress, so it is left unflagged; during LOAD it
        // is marked CANCELLED so the load can see it. The expander is cancelled in every status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each branch sets a status first, so a poller sees LOADING,
     * EXPANDING or SAVING before the slow work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (PLAYLIST_ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // puts 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                
                if (filename != null && !"".equals(filename)) {
                    
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation wins over any result: even a playlist that loaded fully is
                    // dropped and an error broadcast carries CANCELLED_LOADING.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load, so a
                            // failed or stale load leaves the previous one in place.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // A null playlist with no cancellation means loadPlaylist left STALE,
                        // NOT_FOUND or ERROR_LOADING (or LOADING if the loader was cancelled on
                        // its own); that status is sent so the receiver can tell which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (PLAYLIST_ACTION_EXPAND.equals(action)) {

                // EXPAND works on whatever currentPlaylist holds, usually from an earlier LOAD;
                // with none, it fails at once with ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                
                Playlist expandedPlaylist = null;

                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    // Captured before expansion so the error broadcasts below can still name the
                    // playlist.
                    final String playlistId = playlist.id;
                
                    // A missing resource id reads as 0; any zero id skips expansion below, leaving
                    // expandedPlaylist null and ending in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Only an empty string is excluded here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {

                        Resources res = this.getResources();
                        
                        if (res != null) {
                            
                            // Stored in the field before expand() runs so a CANCEL arriving on the
                            // main thread can reach it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        
                            // The four arrays are passed to expand() side by side, as parallel
                            // lists of files, titles, descriptions and track types.
                            if (this.expander != null &&
                                    filesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0) {
                                
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
    
                                // Playlist-level details are copied from the source playlist; only
                                // the track list comes from the resources.
                                this.expander.artwork = playlist.artwork;
                                this.expander.description = playlist.description;
                                this.expander.link = playlist.link;
                                this.expander.author = playlist.author;
                                
                                expandedPlaylist = this.expander.expand(files, titles, 
                                        descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is told before receivers get the broadcast and before the
                        // optional save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
        
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving after expanding runs in the same worker call, so status moves
                        // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else if (PLAYLIST_ACTION_SAVE.equals(action)) {

                // Saves the static playlist; with no playlist or no filename, savePlaylist ends in
                // ERROR_SAVING and an error broadcast.
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Intercepting CANCEL here matters because onHandleIntent would see it only after every
     * earlier queued intent had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent is still passed on to the queue below, where onHandleIntent
                // ignores it.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled, has not failed and is fresh
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Time is taken before load() so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long fileAge = currentTime - this.loader.timestamp;
                    // Example: max age 86,400,000 and a file timestamp 90,000,000 ms before now
                    // gives age 90,000,000, above the limit, so STALE. A negative age (timestamp
                    // in the future) is also STALE, and max age 0 skips the test.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set only after getPlaylist returns, and AudioService is told
                        // about the loaded playlist before any broadcast goes out.
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed()) {
                    // A cancelled loader that did not fail sets no status here, so it stays
                    // LOADING until onHandleIntent reports the cancellation.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Success sends a SAVED broadcast and returns early; every other path, including null or empty
     * input and an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets onDestroy see the SAVING status and leave this save
            // unflagged.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Each status change is written to preferences at once, so readStatus in another component
     * sees the latest step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        
        this.status = newStatus;
        
        this.saveStatus(SHARED_PREF_STATUS_KEY, newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the calling thread, so the status is stored
                // before the worker goes on.
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Filename and playlist id are added only when present, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that was set just before this call, such as CANCELLED_LOADING or
        // ERROR_SAVING, so receivers can tell why it failed.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }
    
    /**
     * Access to the playlist shared across service runs; callers may also seed it before sending
     * EXPAND or SAVE.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored name goes through
     * valueOf, which throws if it names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREF_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    /**
     * Each helper reads preferences afresh, so the answer reflects the last status committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
