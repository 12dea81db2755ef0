/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every status change is also written to SharedPreferences, so
 * the static helpers such as isBusy can read it from any context without a service instance. A
 * load reads a file through Playlist.PlaylistFile, checks its age and on success stores the result
 * in the static lastPlaylist. An expand builds a new playlist from lastPlaylist plus four
 * string-array resources, and can then save it; a save writes lastPlaylist to a file, so both need
 * an earlier load or setLastPlaylist. A cancel is acted on in onStartCommand on the main thread,
 * through volatile fields that the worker checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio461443_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the value last persisted by setStatus; volatile because the worker writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The reader or writer of the current request, reused by both load and save; a cancel marks
	 * its state CANCELLED so the worker sees it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Only ever set to true, so once set, every later load and expand handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a stopped service while the process lives and is shared with
	 * setLastPlaylist callers; EXPAND and SAVE read it, and it changes only on a successful load
	 * or expand.
	 */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	public static final String ACTION_PREFIX = "com.TorteTro.Audio461443.PlaylistManager.";

	public static final String 
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String 
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String 
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String 
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String 
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String 
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String 
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String 
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String 
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String 
		EXTRA_PREFIX = "com.TorteTro.PlaylistManager.extra.";

	public static final String 
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // String

	public static final String 
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // String

	public static final String 
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // String

	public static final String 
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // int

	public static final String 
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // int

	public static final String 
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // int

	public static final String 
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // int
	
	/**
	 * Zero or negative accepts a file of any age; when the extra is absent, a load uses a one-day
	 * limit.
	 */
	public static final String 
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // long
	
	/**
	 * Read only by EXPAND; the save then writes to that request's EXTRA_FILENAME.
	 */
	public static final String
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // boolean

	// files to save preferences
	private final static String PLAYLIST_MANAGER_PERFS = 
		"com.TorteTro.Audio461443.PlaylistManager"; // String

	// keys to save preferences
	private final static String PLAYLIST_MANAGER_PERF_STATUS = "STATUS"; // String

	
	public Audio461443_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio461443_PlaylistManager");
	}

	// Builds a load request that accepts a saved playlist of any age
	static Intent newLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero makes loadPlaylist skip the age check, because it accepts any maxAge <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * True only while SAVING or EXPANDING; LOADING is not busy, while EXPANDING also counts as
	 * loading.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean busy = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return busy;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loading;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A stored name that no longer matches a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PERFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_MANAGER_PERF_STATUS))
		{
			String statusName = preferences.getString(PLAYLIST_MANAGER_PERF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still inside
	 * onHandleIntent; the cancel intent is then queued by super and matches no branch there.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// When the service stops, onDestroy also quits the worker's looper, so requests
				// still queued behind the current one are not handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy()
	{
		// A loader busy with a save (status SAVING) is left running; only a pending or running
		// load is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
		{
			this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening
				// to long.
				long len = 1000 * 60 * 60 * 24; // 1 day
				len = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, len);
				
				// A null or empty name reports ERROR_LOADING; a null name is then left out of the
				// error broadcast.
				boolean validParams = fileName != null && !"".equals(fileName);
				if (validParams)
				{
					Playlist playlist = loadPlaylist(fileName, len);
					// The expander checked here may be left over from an earlier expand in this
					// instance; if it was cancelled, this load also reports as cancelled.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set only on success, so a failed or stale load keeps the
								// previous playlist for EXPAND and SAVE.
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Persisted first, so isBusy, isLoading and isExpanding report true for the whole
				// expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getLastPlaylist();
				if (basePlaylist != null)
				{
					String basePlaylistId = basePlaylist.id;
					Playlist playlist = null;
					Resources resources = null;
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] type = null;
					// A missing extra yields 0; unless all four ids are nonzero, nothing is built
					// and the request ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// True for any value other than exactly "", so a null name still asks for the
					// save, which savePlaylist then reports as ERROR_SAVING.
					boolean expandingWithFilenames = !"".equals(fileName);
					boolean saveAfterExpanding = expandingWithFilenames && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null && (resources = getResources()) != null)
					{
						// Stored in the field before building, so a cancel arriving on the main
						// thread can reach it during expand and build.
						this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (this.playlistExpander != null &&
								filesResId != 0 && titlesResId != 0 &&
								descriptionsResId != 0 && typeResId != 0)
						{
							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							type = resources.getStringArray(typeResId);
							
							// set properties to the builder
							this.playlistExpander.name = basePlaylist.name;
							this.playlistExpander.category = basePlaylist.category;
							this.playlistExpander.description = basePlaylist.description;
							this.playlistExpander.artwork = basePlaylist.artwork;
							
							// The expander carries the base playlist's id, name, category,
							// description and artwork, then expands the four arrays and builds the
							// new playlist.
							playlist = this.playlistExpander
								.expand(filenames, titles, descriptions, type)
								.build();
						}
					}
					
					// A cancel seen before building has already been broadcast; this branch keeps
					// it from being reported twice.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancel that skipped the build has been reported already.
					}
					else if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before lastPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
				else
				{
					// No base playlist, so the error carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or a null or empty name ends as ERROR_SAVING.
				Playlist playlist = getLastPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE work on without loading a file.
	 */
	static void setLastPlaylist(Playlist value)
	{
		lastPlaylist = value;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; STALE, NOT_FOUND and ERROR_LOADING
	 * return null, and a cancelled load returns null with the status left at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
        	try
        	{
        		// Taken before load, so time spent opening does not count toward the file's age.
        		final long now = System.currentTimeMillis();
                
        		playlistLoader.load(this, fileName);
        		if (playlistLoader.hasFailed())
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
        			return playlist;
        		
        		// Example with maxAge 86,400,000: timestamp 1,000,000 and now 1,500,000 give age
        		// 500,000, which is FRESH; a timestamp later than now gives a negative age, which
        		// is STALE unless maxAge <= 0.
        		long age = now - playlistLoader.timestamp;
        		if (maxAge <= 0 || (age >= 0 && age <= maxAge))
        		{
        			playlist = playlistLoader.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			// AudioService is told before onHandleIntent sends the LOADED broadcast.
        			AudioService.onPlaylistLoaded(playlist);
        		}
        		else
        		{
        			 setStatus(PlaylistStatus.STALE);
        		}
        	}
        	catch (FileNotFoundException e)
        	{
        		// Caught ahead of IOException because it is a subclass, so a missing file reports
        		// NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
    			playlist = null;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			playlist = null;
        	}
        }
        return playlist;
	}

	/**
	 * Each call ends in exactly one broadcast: SAVED with the file name, or an error carrying
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean savedPlaylist = true;
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			savedPlaylist = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from a load; while the status is SAVING, onDestroy leaves it
			// running.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			else
			{
	        	try
	        	{
	        		playlistLoader.save(this, fileName);
	        		// Set before the broadcast, so a receiver calling readStatus already sees
	        		// SAVED.
	        		setStatus(PlaylistStatus.SAVED);
	        		broadcastPlaylistSaved(fileName);
	        	}
	        	catch (IOException e)
	        	{
	        		e.printStackTrace();
	    			savedPlaylist = false;
	        	}
			}
		}
		
		if (!savedPlaylist)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * The status name sent is whatever the field holds at this moment, so callers set the status
	 * first; null arguments are left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void saveStatus(String statusFeatureName, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PERFS, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(statusFeatureName, value.name());
				// commit writes synchronously, so once setStatus returns, readStatus in any
				// component sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus value)
	{
		this.status = value;
		saveStatus(PLAYLIST_MANAGER_PERF_STATUS, value);
	}
}
