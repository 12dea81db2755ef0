/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status helpers
 * can answer from any Context without a running service. A static current playlist links the
 * actions: a successful load or expansion replaces it, while expand and save read it. An expand or
 * save therefore needs an earlier load or setCurrentPlaylist call. Cancel requests are acted on in
 * onStartCommand on the main thread, which flags the running loader or expander instead of waiting
 * in the queue.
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

public class Audio461446_PlaylistManager extends IntentService 
{
	/**
	 * The status is kept in this preferences file under PREFS_PROPERTY_STATUS as the enum
	 * constant's name, so it outlives any one service instance.
	 */
	private static final String PREFS_NAME = "com.TorteTro.Audio461446.PlaylistManager";
	private static final String PREFS_PROPERTY_STATUS = "STATUS";
	/**
	 * Default maximum playlist age when a load intent has no age extra: 24*60*60*1000 = 86,400,000
	 * ms, one day.
	 */
	private static final long EXPIRATION_DATE_MILLISECS = 24*60*60*1000;
	
	/**
	 * Every action and broadcast name below starts with this prefix, which getActionPrefix hands
	 * out.
	 */
	private static final String ACTION_PREFIX = "com.TorteTro.Audio461446.PlaylistManager.";
	private static final String ACTION_LOAD = "com.TorteTro.Audio461446.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TorteTro.Audio461446.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TorteTro.Audio461446.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.TorteTro.Audio461446.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.TorteTro.Audio461446.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra keys use a namespace apart from the actions; the four *_RES_ID extras carry
	 * string-array resource ids, with 0 read as absent.
	 */
	private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError reports this value, so it must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by all instances and callers; replaced after a successful load or expansion and read
	 * by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Used for both loading and saving; onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker may be running it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so once set it holds for the life of
	 * this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate; broadcasts sent through it stay inside the app's process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio461446_PlaylistManager() 
	{
		super("Audio461446_PlaylistManager");
	}
	
	/**
	 * Returns an Intent that loads the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String plsFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461446_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, plsFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the age check
		return intent;
	}
	
	/**
	 * Load the specified playlist, given the amount of information supplied by the client.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stays null unless the file loads, is neither cancelled nor failed, and passes the age
		// check; a cancelled or failed load leaves the status as the caller set it.
		Playlist pls = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from when the load began.
				long currTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					//load attempt canceled or unloadable; do nothing
					;
				}
				else
				{
					long age = currTime - loader.timestamp;
					// With maxAgeMillisecs = 86,400,000 and a timestamp 100,000,000 ms old, the
					// age exceeds the limit and the result is STALE; a negative age, meaning a
					// future timestamp, is also STALE, while a limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pls = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service receives the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(pls);
					}
				}
			}
			catch (FileNotFoundException fnfEx)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pls;
	}
	
	/**
	 * Reads the persisted status, so it works without a service instance; an absent key gives
	 * UNKNOWN, and a stored value must be a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PROPERTY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	

	/**
	 * Lets callers supply the playlist that expand and save operate on without loading a file.
	 */
	static void setCurrentPlaylist(Playlist pls) 
	{
		currentPlaylist = pls;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException; success returns early so the error path is not
	 * reached.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for saving, which is why onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Callers set the status before any broadcast that reports it, since broadcasts read this
	 * field.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREFS_PROPERTY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) 
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit blocks until the write is done, which runs on the worker thread here
				// since setStatus is called only from onHandleIntent and its helpers.
				editor.commit();
			}
		}
	}

	/**
	 * Always sends the current status name; filename and playlist id are added only when non-null,
	 * so receivers must cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last step recorded by any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast finds this set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A save in progress is left running; otherwise a pending or running load is marked
		// CANCELLED, and a pending or running expansion is cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				//cancel the loading process:
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			//cancel the process:
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle an intent request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra falls back to one day; createLoadIntent sends 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRATION_DATE_MILLISECS);
				Playlist pls = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					pls = loadPlaylist(filename, maxAgeMillisecs);
					// A cancellation from the flag, the loader or an expander takes precedence
					// over the load result and is reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (pls != null)
						{
							//finish loading playlist:
								if (pls != null)
								{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The loaded playlist becomes current only when no
									// cancellation was seen.
									currentPlaylist = pls;
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist; with none, it fails at once with
				// ERROR_EXPANDING and no id.
				Playlist pls = currentPlaylist;
				if (pls != null)
				{
					String playlistId = pls.id;
					Playlist expandedPlaylist = null;
					
					// Any of these four ids being 0 leaves expandedPlaylist null, which ends in
					// ERROR_EXPANDING.
					int filesArrResIdFromIntent = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrResIdFromIntent = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrResIdFromIntent = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrResIdFromIntent = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String defaultFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = true;
					// An empty filename disables saving whatever the extra says; a null one defers
					// to the extra, and savePlaylist then records ERROR_SAVING.
					if ("".equals(defaultFilename))
					{
						saveAfterExpanding = false;
					}
					else
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pls.id);
						return;
					}
					else if (pls != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expand runs, so a cancel from
							// onStartCommand can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(pls.id, pls.name);
							if (expander != null &&
									filesArrResIdFromIntent != 0 && titlesArrResIdFromIntent != 0 &&
									descriptionsArrResIdFromIntent != 0 && typesArrResIdFromIntent != 0)
							{
								String[] filesArr = res.getStringArray(filesArrResIdFromIntent);
								String[] titlesArr = res.getStringArray(titlesArrResIdFromIntent);
								String[] descriptionsArr = res.getStringArray(descriptionsArrResIdFromIntent);
								String[] typesArr = res.getStringArray(typesArrResIdFromIntent);
								//carry the playlist's settings over to the expander:
								expander.link = pls.link;
								expander.description = pls.description;
								expander.author = pls.author;
								expander.category = pls.category;
								expandedPlaylist = expander.expand(filesArr, titlesArr, descriptionsArr, typesArr).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// as cancelled even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Order is status, audio service, current playlist and broadcast, then the
						// optional save, which moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, defaultFilename);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no playlist loaded or set, this save ends in ERROR_SAVING.
				Playlist pls = currentPlaylist;
				savePlaylist(pls, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before super queues the intent, so a cancel
			// reaches a load or expansion already running on the worker.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					//cancel the loading process:
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					//cancel the process:
					expander.cancel();
				}
				// Ending the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
