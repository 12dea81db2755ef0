/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts that carry the
 * filename, playlist id or status as extras. The working playlist lives in the static
 * loadedPlaylist: a successful load or expand replaces it, and expand and save read it, so they
 * only have something to work on after a load or a setLoadedPlaylist call. Every status change
 * goes through setStatus, which also writes the status name to shared preferences, so the static
 * is...() helpers can answer from other components without a reference to the service. A cancel
 * request is caught in onStartCommand on the main thread, while other work may still be running,
 * and sets flags on the shared playlistStore and playlistExpander that the worker checks after
 * loading or expanding.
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
 * Background service that handles saving, loading, and expanding playlists.
 */
public class Audio461439_PlaylistManager extends IntentService
{
    /**
     * Also used as the shared-preferences file name and as the start of every action and broadcast
     * name.
     */
    private static final String ACTION_PREFIX = "com.TorteTro.Audio461439.PlaylistManager";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Extra keys use this shorter prefix, so they do not start with the value getActionPrefix()
     * returns; senders should use the EXTRA_ constants.
     */
    private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * 1*24*60*60*1000 = 86,400,000, which fits in an int and is widened to long where it is used
     * as the default for EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MAX_STALENESS = 1*24*60*60*1000; // 1 day in milliseconds

    private static final String SHARED_PREF_NAME = ACTION_PREFIX;

    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread after a load and
     * before an expansion; volatile makes the write visible across those threads.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name
     * as EXTRA_STATUS, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and the expander for each expansion; onStartCommand and
     * onDestroy reach them from the main thread to cancel.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Builds an intent that loads filename whatever its age.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero fails the maxAgeMilliSecs > 0 test in loadPlaylist, so the staleness check is
        // skipped; leaving the extra out would instead give MAX_STALENESS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Loads the playlist saved in filename.  Returns null if the file
    // is older than maxAgeMilliSecs (when that is positive), or if it
    // can't be loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if(playlistStore != null)
        {
            try
            {
                // The time is taken before load(), so staleness is measured from the start of the
                // load.
                long currentTime = System.currentTimeMillis();
                // load() runs on the worker thread; a cancel from onStartCommand sets
                // playlistStore.state to CANCELLED, which isCancelled() then reports.
                playlistStore.load(Audio461439_PlaylistManager.this, filename);
                // If load() was cancelled or failed, playlist stays null and the status is left as
                // LOADING.
                if(!playlistStore.isCancelled() &&
                   !playlistStore.hasFailed())
                {
                    // Example: a file stamped at 1,000 and loaded at 172,801,000 gives staleness
                    // 172,800,000, above a max age of 86,400,000, so it is STALE; a negative
                    // staleness, a timestamp later than the clock, is also treated as STALE.
                    long staleness = currentTime - playlistStore.timestamp;
                    if((maxAgeMilliSecs > 0) && ((staleness < 0) || (staleness > maxAgeMilliSecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        // Returning null here leaves loadedPlaylist unchanged, and onHandleIntent
                        // then sends the not-loaded broadcast carrying STALE.
                        return null;
                    }
                    playlist = playlistStore.getPlaylist(Audio461439_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // Let the audio service know the playlist was loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the last status saved to shared preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preference file and key that saveStatusPref writes, so any component with
        // a Context sees the service's last status, even after the service has stopped.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if((sharedPreferences != null) &&
           sharedPreferences.contains(SHARED_PREF_STATUS))
        {
            // Enum.valueOf throws IllegalArgumentException for a string that names no constant;
            // the only writer shown stores status.name(), which always matches.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns the prefix of this service's actions and broadcasts.
    public static String getActionPrefix()
    {
        // Action and broadcast names begin with this string; the EXTRA_ keys do not.
        return ACTION_PREFIX + ".";
    }

    // Sets the playlist that expanding and saving work on.
    static void setLoadedPlaylist(Playlist playlist)
    {
        // Not synchronized; an expand or save uses whatever playlist is set here when its intent
        // is handled.
        loadedPlaylist = playlist;
    }

    // Saves playlist to filename.
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean failed = false;
        // Invalid input skips the SAVING status and goes straight to ERROR_SAVING and an error
        // broadcast.
        if((playlist == null) ||
           (filename == null) ||
           ("".equals(filename)))
        {
            failed = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistStore so onDestroy can see it, but onDestroy does not cancel while
            // the status is SAVING.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if(playlistStore != null)
            {
                try
                {
                    playlistStore.save(Audio461439_PlaylistManager.this,
                            filename);
                    // SAVED is written before the broadcast, so a receiver that calls readStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }
        if(failed)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null or empty here; only a non-null one is added to the broadcast,
            // which carries no playlist id.
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used by broadcasts and the persisted copy used by the static is...()
     * helpers, keeping the two the same.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref(SHARED_PREF_STATUS, status);
    }

    // Broadcasts a message indicating the playlist has been saved to
    // filename.
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Saves a status.
    private void saveStatusPref(String prefName, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString(prefName, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name together with whichever of filename and playlistId are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    // Returns true if we are currently expanding a playlist.
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so it reflects the last status written, not whether a thread
        // is actually busy.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // Returns true if we are currently either loading or expanding a
    // playlist.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // Example: after an expansion that ends with a save, the stored status is SAVED, so this
        // returns false.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    // Returns true if we are currently either saving or expanding a
    // playlist.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // SAVING is written both by ACTION_SAVE and by an expansion with saving turned on.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public Audio461439_PlaylistManager()
    {
        // Names the worker thread that IntentService uses to run onHandleIntent.
        super("Audio461439_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the broadcast helpers use it and IntentService calls onHandleIntent
        // only after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we're in the middle of any long-running operations,
        // cancel them.
        if((status != PlaylistStatus.SAVING) &&
           (playlistStore != null) &&
           (playlistStore.isPending() ||
            playlistStore.isRunning()))
        {
            // Cancel loading the playlist, but not saving it.
            playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Cancel expanding the playlist if that's what we're doing.
        if((playlistExpander != null) &&
           (playlistExpander.isPending() ||
            playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = null;
        if(intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to MAX_STALENESS, one day, when the extra is absent; createLoadIntent
                // passes 0 to turn the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_STALENESS);
                if((filename == null) ||
                   "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel flag set before or during the load turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if(cancelled ||
                       ((playlistStore != null) && playlistStore.isCancelled()) ||
                       ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            // Broadcast that the playlist has been
                            // loaded.
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Broadcast that the playlist has not been
                            // loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when load() reported failure without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a setLoadedPlaylist call during the expansion does not change
                // the playlist being expanded.
                Playlist playlist = loadedPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    String filename = null;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    // Get the string array resource IDs from the intent.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get the filename to save the expanded playlist
                    // to.  If it is empty, don't save.
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this test, so saveAfterExpanding
                    // can be true with a null filename; savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before the resources are read, so a cancel that arrived before this
                    // request skips the expansion.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Expand the playlist with the tracks listed
                            // in the resource string arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(playlistExpander != null &&
                                    filenamesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0)
                            {
                                // Read the string arrays specified in the intent.
                                String[] trackURLs = resources.getStringArray(filenamesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Expand the playlist.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies the source playlist's link, artwork, description and
                                // title to the expander before expand(), so build() can carry them
                                // into the expanded playlist.
                                expander.link = playlist.link;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expandedPlaylist = expander.expand(trackURLs, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion is reported
                    // as CANCELLED_EXPANDING even if build() returned a playlist.
                    if((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the audio service know the playlist was
                        // expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast that the playlist has been
                        // expanded.
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE saves the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            // Save the expanded playlist.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist was loaded, so the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist writes SAVING again for valid input, or ERROR_SAVING if
                // loadedPlaylist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, not after queued work, so it
        // can stop a load or expansion that is already running.
        if((intent != null) &&
           ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stops the service, so onDestroy runs and applies its own cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed on and queued like any other; onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
