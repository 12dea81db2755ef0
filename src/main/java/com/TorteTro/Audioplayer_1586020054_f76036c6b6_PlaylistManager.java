/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. onStartCommand sees every intent first on the main
 * thread, so a cancel request can flag the running loader or expander at once. onHandleIntent then
 * handles load, expand and save requests one at a time. The last loaded or expanded playlist lives
 * in a static field, so an expand or save acts on whatever an earlier load or setCurrentPlaylist
 * left there. Each status change is also committed to shared preferences, which lets the static
 * query methods report progress without a reference to the service.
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

public class Audioplayer_1586020054_f76036c6b6_PlaylistManager extends IntentService 
{

	/**
	 * Request actions; cancel is acted on in onStartCommand rather than onHandleIntent, since a
	 * cancel queued behind running work would only be seen after that work ended.
	 */
	private static final String ACTION_LOAD = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives a service instance; replaced by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread; cancelled is never reset, so once set every
	 * later request in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the PlaylistFile of the latest load or the latest save; onDestroy checks status to
	 * tell which.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private static final String PREFS_NAME = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager";
	private static final String PREFIX = "com.TorteTro.Audioplayer_1586020054_f76036c6b6.PlaylistManager.";

	private static final String PL_STATUS = "STATUS";

	public Audioplayer_1586020054_f76036c6b6_PlaylistManager() 
	{
		super("Audioplayer_1586020054_f76036c6b6_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{   
		// A maximum age of 0 turns off the staleness test in loadPlaylist; intents built without
		// this extra get the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586020054_f76036c6b6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the enum name here to tell which kind of failure occurred; it is whatever
		// status was set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored string is not a constant name; saveStatus only ever writes
		// enum names.
		if ((settings != null) && settings.contains(PL_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PL_STATUS, PlaylistStatus.UNKNOWN.name()));		 
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads preferences rather than the field, so any context sees the last status committed;
		// nothing here resets the stored value when the service starts.
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING counts as loading here and as saving-or-expanding below, so it satisfies all
		// three queries.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns null when the file is missing, unreadable or too old, with the reason left in
	 * status. If the loader reports cancelled, status stays as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{	
		Playlist playlist = null;
		// Stored in the field before load starts so onStartCommand can cancel it mid-load.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{   
			try 
			{
				//try to load playlist
				long timeStamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					//determine if playlist is too old to use
					long elapsedTime = timeStamp - loader.timestamp;
					// Example: with a one-day limit of 86400000 and a file stamped 90000000 ms
					// ago, elapsed exceeds the limit and status becomes STALE with null returned.
					// A future timestamp gives a negative elapsed time and also counts as too old;
					// a limit of 0 or less skips the test.
					boolean isTooOld = maxAgeMilliSecs > 0 && ((elapsedTime < 0) 
							|| (elapsedTime > maxAgeMilliSecs));
					if (!isTooOld)
					{   
						//convert to playlist object
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist before onHandleIntent sets
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);             
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//do not cancel while saving
		if (status != PlaylistStatus.SAVING)
		{
			//cancel file load
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{   
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{   
				// Set before validating the name so that even a rejected request overwrites the
				// status left by an earlier one.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				//default maximum age is one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				//load playlist from file
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

				// Cancellation can come from the flag, the loader, or an expander left cancelled
				// by an earlier expand in this instance; any one of them turns the result into
				// CANCELLED_LOADING.
				boolean isCancelled = cancelled || ((loader != null) && loader.isCancelled())
				||  ((expander != null) && expander.isCancelled());

				//if load was cancelled then notify caller
				if (isCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A null result means loadPlaylist left NOT_FOUND, STALE or ERROR_LOADING in
				// status, which the not-loaded broadcast carries.
				if (playlist != null)
				{
					//notify caller that playlist has been loaded
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load; failures keep the
						// previous playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					//notify caller that playlist was not loaded
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured now because a successful expand replaces currentPlaylist before the
				// broadcasts that use this id.
				String playlistId = currentPlaylist.id;
				// Zero means the extra was absent; all four resource ids must be nonzero or
				// nothing is expanded and ERROR_EXPANDING is reported.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name disables autosave, but a null name with the flag set still calls
				// savePlaylist, which then reports ERROR_SAVING.
				boolean autoSave = (("").equals(fileName)) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				//get reference to resources for caller
				Resources resources = null;
				// After a cancel, no expansion runs and only the cancellation is reported.
				if (cancelled)
				{
					//notify caller of cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
					resources = currentPlaylist != null ? getResources() : null;

				Playlist playlist = null;
				if (resources != null)
				{
					//expand playlist
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
							currentPlaylist.folder);

					if (expander != null &&
							filesId != 0 && titlesId != 0 && descrsId != 0 && typesId != 0)
					{
						// The four arrays are handed to expand side by side; how their entries are
						// paired is left to expand.
						String[] fileNames = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descrsId);
						String[] trackTypes = resources.getStringArray(typesId);
						expander.link = currentPlaylist.link;
						expander.description = currentPlaylist.description;
						expander.name = currentPlaylist.name;
						expander.author = currentPlaylist.author;
						playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}

				// A cancel from onStartCommand during expand shows up here as the expander's
				// cancelled state.
				if (((expander != null) && expander.isCancelled()))
				{
					//notify caller of cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}  

				if (playlist != null)
				{
					//notify caller that playlist has been expanded                               
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the newly built playlist; currentPlaylist is
					// replaced just below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}

					//autosave
					if (autoSave)
						savePlaylist(playlist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if no load, expand or setCurrentPlaylist
				// has set it, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				//handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		//validate file name & playlist
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			// Validation failure is reported before any file work, with the file name attached
			// when there is one.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		//set status
		setStatus(PlaylistStatus.SAVING);

		//save playlist to disk file
		loader = new Playlist.PlaylistFile(playlist);
		// The save-mode PlaylistFile now sits in loader, so a cancel during the save also sets its
		// state.
		if (loader != null)
		{
			try 
			{
				loader.save(this, fileName);
				// SAVED is set only when save returns without throwing; any IOException falls
				// through to ERROR_SAVING below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		//error if we can get here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so the static query methods see the new status as soon as
		// this returns.
		this.status = status;
		saveStatus(PL_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		//save playlist status
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{    
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that a later expand or save will use without loading
		// a file first.
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag covers work that has not yet created a loader or expander; those that
				// exist are cancelled directly.
				cancelled = true;

				//cancel file load
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				//cancel expansion
				if (expander != null)
					expander.cancel();

				// Destroying an IntentService quits its worker looper, so intents still queued
				// behind the current one are not handled.
				stopSelf(); 
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}    
}
