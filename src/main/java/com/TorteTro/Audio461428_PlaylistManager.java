package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/****************************************************************************************
 * Service for background loading, expanding and saving of playlists. Notifies callers
 * by broadcast when a playlist has been loaded, expanded or saved, or when an error occurs.
 *
 * The primary tasks of this service are:
 *   1) Load a Playlist object from a file.
 *   2) Save a Playlist object to a file.
 *   3) Expand a Playlist with track properties taken from resources.
 *
 * The service also keeps a "current playlist" in a static variable that other
 * components can read or write.
 **************************************************************************************/
public class Audio461428_PlaylistManager extends IntentService
{
	// Current status of the last playlist we tried to load.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The playlist currently in use.
    private static Playlist currentPlaylist = null;
    
    // Task for loading and saving playlist files.
    private volatile Playlist.PlaylistFile fileTask;
    
    // Task for expanding playlist track information taken from resources.
    private volatile Playlist.PlaylistExpander expanderTask;
    
    // Service has been cancelled.
    private volatile boolean cancelled = false;
    
    // Broadcast to let others know about playlist load status, etc.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Constant strings used in event loop.
    private static final String FILES_RES_ID_KEY = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The keys up to STATUS_KEY name intent extras; the service and its callers must agree on them
     * exactly.
     */
    private static final String TITLES_RES_ID_KEY = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILENAME_KEY = "com.TorteTro.PlaylistManager.extra.FILENAME";
    private static final String STATUS_KEY = "com.TorteTro.PlaylistManager.extra.STATUS";
    /**
     * Key inside the PREFS_NAME preferences file where setStatus stores the status and readStatus
     * reads it back.
     */
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    private static final String PLAYLIST_ID_KEY = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = "com.TorteTro.Audio461428.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.TorteTro.Audio461428.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TorteTro.Audio461428.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.TorteTro.Audio461428.PlaylistManager.action.CANCEL";
    /**
     * Every ACTION_ string below starts with this prefix, which getActionPrefix() returns.
     */
    private static final String BASE_ACTION = "com.TorteTro.Audio461428.PlaylistManager.";
    private static final String PREFS_NAME = "com.TorteTro.Audio461428.PlaylistManager";
    private static final String MAX_AGE_KEY = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_LOADED = "com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = "com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = "com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.TorteTro.Audio461428.PlaylistManager.broadcast.ERROR";
    
    public Audio461428_PlaylistManager()
    {
        // IntentService uses this name for its worker thread, which handles one intent at a time,
        // in arrival order.
        super("Audio461428_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        // IntentService starts its worker thread in super.onCreate(). broadcastManager is set here
        // so it is ready before any intent is handled.
        super.onCreate();
        // Initialize the broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && fileTask != null &&
            (fileTask.isRunning() || fileTask.isPending()))
        {
            // This is the same cancellation onStartCommand uses for loads: set the state rather
            // than call a method.
            fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if(expanderTask != null && (expanderTask.isRunning() || expanderTask.isPending()))
        {
            expanderTask.cancel();
        }
        super.onDestroy();
    }
    
    // Event loop handler
    @Override
	protected void onHandleIntent(Intent intent)
    {
        // The intent can be null when the system restarts the service; nothing is done then.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // Load playlist.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // When the extra is absent, the age limit is 86,400,000 ms, which is 24 hours.
                // createLoadIntent passes 0, which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_KEY,
                    86400000L);
                // A null or empty filename is an error. broadcastError leaves out the filename
                // extra when it is null.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {	
                    final Playlist playlist = loadPlaylist(filename,
                        maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, because the read is
                    // not interrupted. The cancelled flag only ever becomes true, so every later
                    // load by this instance reports CANCELLED_LOADING.
                    if(cancelled || (fileTask != null && fileTask.isCancelled()) ||
                        (expanderTask != null && expanderTask.isCancelled()))
                    {
                        // Playlist loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        // Send broadcast with loaded playlist id.
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist() see the new playlist.
                            Audio461428_PlaylistManager.currentPlaylist =
                                playlist;
                            loadedIntent.putExtra(FILENAME_KEY, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_KEY,
                                playlist.id);
                            broadcastManager.sendBroadcast(
                                loadedIntent);
                        }
                    }
                    else
                    {
                        // Playlist was not loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_NOT_LOADED);
                        notLoadedIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // A file task that reports an error without throwing also gives
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(STATUS_KEY, status.name());
                        notLoadedIntent.putExtra(FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(
                            notLoadedIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Caller supplies resource ids of the file names, titles,
                // descriptions and track types used for expanding.
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static into a local once, so a concurrent setCurrentPlaylist cannot
                // swap the playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String oldPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids are needed. A missing extra gives 0, and
                    // getStringArray rejects that with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY,
                        0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY,
                        0);
                    final int descriptionsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    final String filename = intent.getStringExtra(FILENAME_KEY);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    final boolean saveWhenExpanded = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
                    // Checked before any work starts. If set, no expander is created.
                    if(cancelled)
                    {
                        // Expansion was cancelled. Signal cancellation.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        // Update the playlist.
                        final Resources res = getResources();
                        if(res != null)
                        {
                            // The expander takes the id and name. The other playlist properties
                            // are copied onto it below.
                            expanderTask = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                            if(expanderTask != null &&
                                    filesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0)
                            {
                                // Copy the remaining playlist properties.
                                final String[] fileList = res.getStringArray(
                                    filesResId);
                                final String[] titles = res.getStringArray(
                                    titlesResId);
                                final String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                                final String[] trackTypes = res.getStringArray(
                                    trackTypesResId);
                                expanderTask.description = playlist.description;
        
                                expanderTask.artwork = playlist.artwork;
                                expanderTask.author = playlist.author;
        
                                // expand() runs on the worker thread. cancel() may be called from
                                // the main thread meanwhile, through onStartCommand or onDestroy.
                                expandedPlaylist = expanderTask.expand(fileList, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check whether cancelled while expanding here since
                    // loading operations aren't usually interruptible.
                    if(expanderTask != null && expanderTask.isCancelled())
                    {
                        // Cancelled while expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The broadcast carries the id taken before expansion started.
                        broadcastError(null, oldPlaylistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Send broadcast with expanded playlist id.
                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_EXPANDED);
                            expandedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // as in the load path.
                            Audio461428_PlaylistManager.currentPlaylist =
                                expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_KEY,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                expandedIntent);
                        }
                        if(saveWhenExpanded)
                        {
                            // Saving runs after the EXPANDED broadcast. It sends its own SAVED or
                            // ERROR broadcast and moves status on to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Also reached when getResources() returned null and no expansion ran.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // Saves whichever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }

    // Playlist loading, saving and setting methods.
    /**
     * Load a playlist from the specified file. A positive maxAgeMillisecs
     * rejects playlists older than that age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if(fileTask != null)
        {
            try
            {
            	// The time is taken before the read, so a slow read does not add to the age.
            	final long currentTime = System.currentTimeMillis();
                fileTask.load(this, filename);
                // If the task is cancelled or has an error without throwing, the result is null.
                // An error sets ERROR_LOADING; a cancel is reported by the caller.
                if(!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                	// Example: a timestamp 90,000,000 ms old against the default limit of
                	// 86,400,000 gives STALE. A timestamp in the future gives a negative age,
                	// which is also STALE while the limit is positive.
                	final long playlistAge = currentTime - fileTask.timestamp;
                	if(maxAgeMillisecs > 0 && (playlistAge < 0 ||
                		playlistAge > maxAgeMillisecs))
                	{
                		// Playlist is too old.
                		setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
	                    // A playlist object is created only when the age check passes.
	                    playlist = fileTask.getPlaylist(this);
	                    // Playlist loaded fresh.
	                    setStatus(PlaylistStatus.FRESH);
	                    // Notify the audio service.
	                    AudioService.onPlaylistLoaded(playlist);
                	}
                }
                else if(fileTask.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save playlistToSave to the file with the specified filename. A null
     * playlist or an empty filename is reported as a save error.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        // Failure is assumed until the write and the SAVED broadcast both complete, so every
        // failed path sends exactly one error.
        boolean saveError = true;
        if(playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask makes onDestroy and cancel act on this writer. onDestroy skips it
            // while status is SAVING.
            fileTask = new Playlist.PlaylistFile(playlistToSave);
            if(fileTask != null)
            {
                try
                {
                    // If save throws, SAVED is neither set nor broadcast.
                    fileTask.save(this, filename);
                    // Playlist saved to specified filename.
                    setStatus(PlaylistStatus.SAVED);
                    // Indicate that playlist has been saved.
                    broadcastPlaylistSaved(filename);
                    saveError = false;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(saveError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, in which case the extra is left out.
            broadcastError(filename, null);
        }
    }
    
    /**
     * Get the prefix of the action strings used by this service.
     * 
     * @return The action prefix.
     */
    public static String getActionPrefix()
    {
    	return BASE_ACTION;
    }
    
    /**
     * Get the current playlist.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Set static playlist.
     * 
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * @return Returns true if the stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        // Reads the persisted status, which outlives the process. A status left at LOADING or
        // EXPANDING stays until the next setStatus.
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return Returns true if the stored status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return Returns true if the stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Get the status of the last playlist the app tried to load.
     * 
     * @return The playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
    	// Read status.
    	final SharedPreferences prefs = wrapper.getSharedPreferences(
    		PREFS_NAME, Context.MODE_PRIVATE);
    	// Stored strings come only from name() in saveStatus, so valueOf matches them unless enum
    	// constants are renamed.
    	return prefs == null || !prefs.contains(STATUS_PREFERENCE_KEY) ?
    	    PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(
            prefs.getString(STATUS_PREFERENCE_KEY,
            PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Set and store the status of the last playlist the app tried to load.
     * 
     * @param newStatus The new playlist status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// The field feeds this instance's broadcasts. The preference lets other components check
    	// status through the static methods.
    	status = newStatus;
    	saveStatus(STATUS_PREFERENCE_KEY, newStatus);
    }

    // Broadcast methods.
    /**
     * Send broadcast of intent showing that a Playlist has been saved to the
     * specified file.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with the current status and, if given, the filename
     * and playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_ERROR);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(STATUS_KEY, status.name());
        if(filename != null)
        {
            notLoadedIntent.putExtra(FILENAME_KEY, filename);
        }
        if(playlistId != null)
        {
            notLoadedIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Store the playlist status under the given preference key.
     */
    private void saveStatus(String prefName, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(prefName, status.name());
                // commit() writes synchronously and blocks the calling thread, here mostly the
                // worker. Its boolean result is not checked.
                editor.commit();
            }
        }
    }
    
    /**
     * Create Intent to load a playlist without an age limit.
     * 
     * @param context       Context in which to create Intent.
     * @param filename      Playlist filename.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	final Intent intent = new Intent(ACTION_LOAD, null,
    	    context, Audio461428_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        // 0 turns the age check off, since only a positive limit is enforced.
        intent.putExtra(MAX_AGE_KEY, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
        // busy, instead of waiting in the queue behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(fileTask != null)
            {
                fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(expanderTask != null)
            {
                expanderTask.cancel();
            }
            // stopSelf() without a start id stops the service, and onDestroy then cancels the
            // tasks again.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
