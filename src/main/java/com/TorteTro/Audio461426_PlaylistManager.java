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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.
 * The current status is kept in shared preferences so that it can be read
 * from another {@link ContextWrapper}.
 */
public class Audio461426_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true; once cancelled, every later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it is shared by all instances and outlives a single run of the service while the
	 * process lives.
	 */
	private static Playlist loadedPlaylist;
	
    public Audio461426_PlaylistManager()
    {
        super("Audio461426_PlaylistManager");
    }

    /**
     * ACTION_LOAD: handle action loadPlaylist
     */
    private static final String ACTION_LOAD = "com.TorteTro.Audio461426.PlaylistManager.action.LOAD";
    
    /**
     * ACTION_EXPAND: handle action expandPlaylist
     */
    private static final String ACTION_EXPAND = "com.TorteTro.Audio461426.PlaylistManager.action.EXPAND";
    
    /**
     * ACTION_SAVE: handle action savePlaylist
     */
    private static final String ACTION_SAVE = "com.TorteTro.Audio461426.PlaylistManager.action.SAVE";

    /**
     * ACTION_CANCEL: handle action cancel
     */
    private static final String ACTION_CANCEL = "com.TorteTro.Audio461426.PlaylistManager.action.CANCEL";

    /**
     * ACTION_PLAYLIST_LOADED: broadcast when a playlist is loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * ACTION_PLAYLIST_SAVED: broadcast when a playlist is saved.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * ACTION_PLAYLIST_EXPANDED: broadcast when a playlist is expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * ACTION_PLAYLIST_NOT_LOADED: broadcast when a playlist could not be loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * ACTION_ERROR: broadcast on error.
     */
    private static final String ACTION_ERROR = "com.TorteTro.Audio461426.PlaylistManager.broadcast.ERROR";
    
    /**
     * Stored with MODE_PRIVATE so only this app can read the status written here.
     */
    private static final String SHARED_PREFS_NAME = "com.TorteTro.Audio461426.PlaylistManager";
    
    /**
     * READ_STATUS_PREFS_KEY: use to read playlist status from preferences in a static call.
     */
    private static final String READ_STATUS_PREFS_KEY = "STATUS";
    
    /**
     * SAVE_STATUS_PREFS_KEY: use to save playlist status to preferences in an instance call.
     */
    private static final String SAVE_STATUS_PREFS_KEY = READ_STATUS_PREFS_KEY;
    
    /**
     * Every ACTION_* string above starts with this prefix; the EXTRA_* keys use a different prefix
     * and do not.
     */
    public static String getActionPrefix()
    {
    	return "com.TorteTro.Audio461426.PlaylistManager.";
    }

    /**
     * EXTRA_FILENAME: playlist filename
     */
    private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
    
    /**
     * EXTRA_MAX_LOAD_AGE: cached playlist maximum age for refresh
     */
    private static final String EXTRA_MAX_LOAD_AGE = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
    
    /**
     * EXTRA_FILES_RES_ID: when expanding the playlist, pass resource ID for an array of files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * EXTRA_TITLES_RES_ID: when expanding the playlist, pass resource ID for an array of titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * EXTRA_DESCRIPTIONS_RES_ID: when expanding the playlist, pass resource ID for an array of descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * EXTRA_TRACK_TYPES_RES_ID: when expanding the playlist, pass resource ID for an array of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * EXTRA_SAVE_AFTER_EXPANDING: when expanding the playlist, save it to EXTRA_FILENAME afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Also persists the status, because other contexts read it from preferences, not from this
     * field.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus(SAVE_STATUS_PREFS_KEY, status);
    }
    
    /**
     * Helper method to provide the correct intent to handle loading of a playlist
     * from file.
     * @param context - context
     * @param filename - playlist filename
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio461426_PlaylistManager.class);
    	//Initiate a playlist load.
    	result.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check in loadPlaylist.
    	result.putExtra(EXTRA_MAX_LOAD_AGE, (long)0); //No age limit.
    	return result;
    }
    
    static void setLoadedPlaylist(Playlist p)
    {
    	loadedPlaylist = p;
    }
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (null != sharedPrefs)
    	{
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (null != editor)
    		{
    			editor.putString(key, status.name());
	    		// commit() writes synchronously, so a readStatus call made right after sees the
	    		// new value.
	    		editor.commit();
    		}
    	}
    }
    
    /**
     * Static helper method for reading playlist status in a ContextWrapper other than
     * that used for the service.
     * @param contextWrapper - ContextWrapper for which to read status.
     * @return status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	// valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
    	// constant breaks previously stored values.
    	return ((null != sharedPrefs) && sharedPrefs.contains(READ_STATUS_PREFS_KEY))
    			? PlaylistStatus.valueOf(sharedPrefs.getString(READ_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()))
    			: result;
    }
    
    /**
     * Static helper method for detecting expanding playlist status.
     * @param contextWrapper - ContextWrapper for which to check status.
     * @return true if expanding is in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * Static helper method for detecting if loading or expanding playlist status.
     * @param contextWrapper - ContextWrapper for which to check status.
     * @return true if loading or expanding is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }
    
    /**
     * Static helper method for detecting if saving or expanding playlist status.
     * @param contextWrapper - ContextWrapper for which to check status.
     * @return true if saving or expanding is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
    	
    	intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Requires onCreate to have run, since broadcaster is set there.
		broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
    	
    	intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
    }
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (null != intent)
    	{
            String action = intent.getAction();
    		// Cancel is handled here, on the main thread, because onHandleIntent would only reach
    		// it after the queued work finished.
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;

    			//Attempt to cancel the current task.
    			if (null != loader)
    				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    			if (null != expander)
    				expander.cancel();
    			
    			// Stopping leads to onDestroy, which cancels whatever is still pending or running.
    			stopSelf();
    		}
    	}
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	// A save in progress is not marked cancelled when the service is destroyed.
    	if ((PlaylistStatus.SAVING != status) && (null != loader) && (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	if ((null != expander) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

	/**
	 * Returns null on cancel, failure, staleness or a file error. Only failure, staleness and a
	 * file error change status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
    {
			loader = new Playlist.PlaylistFile();
			if (loader == null) return null;
			try
			{
				// Time is taken before loading, so the age check does not count the load itself.
				long now = System.currentTimeMillis();
			    loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else if ((maxAge > 0) && (now - loader.timestamp < 0 || now - loader.timestamp > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else
				{
					Playlist p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before loadedPlaylist is replaced in
					// onHandleIntent.
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return null;
    }
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
        	String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action))
            {
        		setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default applies only when the extra is absent: 1000*60*60*24 = 86,400,000
            	// ms, which fits in an int before widening to long.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_LOAD_AGE, 1000*60*60*24); //24 hours.
        	    if ((null != filename) && (!"".equals(filename))) 
        	    {
        	    	Playlist p = loadPlaylist(filename, maxAge);
        			// Cancellation is checked after the load returns, so a cancelled load is
        			// reported as CANCELLED_LOADING even if it produced a playlist.
        			if ((!cancelled) && ((null == loader) || (!loader.isCancelled())) && ((null == expander) || (!expander.isCancelled())))
        			{
    					if (null != p)
    					{
    						//Inform that the new loadedPlaylist is active.
    						Intent intent2 = new Intent();
    						
    						intent2.setAction(ACTION_PLAYLIST_LOADED);
    						intent2.addCategory(Intent.CATEGORY_DEFAULT);
    							
    						// Set before broadcasting, so receivers calling getLoadedPlaylist get
    						// the new playlist.
    						loadedPlaylist = p;
    						intent2.putExtra(EXTRA_FILENAME, filename);
    						intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
    						
    						broadcaster.sendBroadcast(intent2);
    					}
    					else
    					{
    						//Inform that load was unsuccessful.
    						Intent intent2 = new Intent();
    						
    						intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
    						intent2.addCategory(Intent.CATEGORY_DEFAULT);
    						// The status tells receivers why the load failed, for example STALE or
    						// NOT_FOUND.
    						intent2.putExtra(EXTRA_STATUS, status.name());
    						intent2.putExtra(EXTRA_FILENAME, filename);
    						
    						broadcaster.sendBroadcast(intent2);
    					}
        			}
        			else
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			}
        	    }
        	    else //missing filename parameter, must error.
        	    {
        	    	setStatus(PlaylistStatus.ERROR_LOADING);
        	    	broadcastError(filename, null);
        	    }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = loadedPlaylist;
            	if (null != p)
            	{
            		String playlistId = p.id;
	            	// All four resource ids must be supplied; 0 is not a valid resource id, and
	            	// getStringArray throws for an unknown id.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// Only an empty filename turns the save off here; a null filename leaves it
	            	// on, and savePlaylist then reports ERROR_SAVING.
	            	if ("".equals(filenameToSave))
	            		saveAfterExpanding = false;
	            	
	            	Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (null != p)
					{
						Resources res = getResources();
						if (null != res)
						{				
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (null != expander &&
									0 != filesResId && 0 != titlesResId &&
									0 != descsResId && 0 != trackTypesResId)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = p.title;
								expander.description = p.description;
								expander.author = p.author;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built result, so a playlist expanded
					// before the cancel arrived is discarded.
					if ((null != expander) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService receives the expanded playlist;
		            	// loadedPlaylist switches to expandedPlaylist just below.
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	if (null != expandedPlaylist)
		            	{
		    				//Inform that the new loadedPlaylist is active.
							Intent intent2 = new Intent();
							
							intent2.setAction(ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
								
							loadedPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcaster.sendBroadcast(intent2);
		            	}
		            	
						// Saving moves the status from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filenameToSave);
		            }
		            else
		            {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
            	}
            	else //no playlist to expand.
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The playlist is read from the static field at the time this intent is handled,
            	// not when it was sent.
            	savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//Cancellation is handled in onStartCommand().
            }
    	}
    }

    /**
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if ((null != p) && (null != filename) && (!"".equals(filename)))
        {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Replacing loader makes a cancel request target this save.
        	loader = new Playlist.PlaylistFile(p);
			if (loader == null) return;
			try
			{
			    loader.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            	return;
			}
			catch (IOException e)
			{
	    		e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
