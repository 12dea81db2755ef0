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
<p>
"IntentService" to manage loading & saving of playlists (asynchronous to the GUI), and
to manage expansion of a playlist from string-array resources of the app.
</p>
<p>
As "IntentService", this class receives its requests as Intents. An Intent to load the
playlist takes the name of a playlist file, an Intent to expand the playlist takes the
resource ids of the string arrays to expand it with, and an Intent to save the playlist
takes the name of the file to write.
</p>
<p>
The status of the manager is kept as a preference, and the results and errors of each
request are sent as local broadcasts.
</p>
*/
public class Audio461430_PlaylistManager extends IntentService  {
	
	/**
	 * Actions and broadcasts are named under this prefix, and getPreferencesPrefix() exposes it to
	 * receivers that match on those names.
	 */
	private static final String PREFERENCES_PREFIX = "com.TorteTro.Audio461430.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.TorteTro.Audio461430.PlaylistManager";

	/**
	 * Extras use this different prefix. The request filename extra and the broadcast filename
	 * extra share the same key string.
	 */
	private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.";

	/*
	 * Intents received by the playlist manager...
	 */
	private static final String PLAYLIST_LOAD_ACTION = PREFERENCES_PREFIX + "action.LOAD";
	
	private static final String MAX_PLAYLIST_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";

	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_EXPAND_ACTION = PREFERENCES_PREFIX + "action.EXPAND";
	
	private static final String PLAYLIST_SAVE_ACTION = PREFERENCES_PREFIX + "action.SAVE";
	
	private static final String PLAYLIST_CANCEL_ACTION = PREFERENCES_PREFIX + "action.CANCEL";
	
	/*
	 * Broadcasts sent by the playlist manager...
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = PREFERENCES_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFERENCES_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED_BROADCAST = PREFERENCES_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_BROADCAST = PREFERENCES_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String PLAYLIST_ERROR_BROADCAST = PREFERENCES_PREFIX + "broadcast.ERROR";
	
	private static final String PLAYLIST_FILENAME_BROADCAST_EXTRA = EXTRA_PREFIX + "extra.FILENAME";

	private static final String PLAYLIST_STATUS_BROADCAST_EXTRA = EXTRA_PREFIX + "extra.STATUS";

	private static final String PLAYLIST_ID_BROADCAST_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static public String getPreferencesPrefix() {
		return (PREFERENCES_PREFIX);
	}
	
	private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * This is static, so the current playlist outlives any one service instance and is shared with
     * callers of getCurrentPlaylist() for as long as the process lives.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * onStartCommand() writes these on the main thread while onHandleIntent() reads them on the
	 * worker thread. Volatile makes a cancel visible to the running request.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistFile loader; // allows loading to be cancelled
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Constructor
	 */
	public Audio461430_PlaylistManager() {
		super("Audio461430_PlaylistManager");
	}
	
	/**
	 * builds a playlist load Intent...
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, context, Audio461430_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		// Zero turns the age check off, since loadPlaylist only checks a positive limit. A load
		// Intent without this extra gets 86,400,000 ms (24 hours) instead.
		intent.putExtra(MAX_PLAYLIST_AGE_EXTRA, 0L); // no age limit for the playlist file...
		return (intent);
	}

	/**
	 * loads the playlist file into a playlist object. Returns a non-null playlist object if successful; returns
	 * null otherwise. When maxAgeMilliSecs is positive, a playlist file older than that is reported as stale and
	 * not converted...
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long timeStart = System.currentTimeMillis();
				
				/*
				 * Read the playlist file...
				 */
				loader.load(this, filename);
				// A cancelled or failed read returns null. A failed read sets ERROR_LOADING; a
				// cancelled read leaves the status to the caller's cancel check.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return (playlist);
				}

				if (maxAgeMilliSecs > 0) {
					// A negative elapsed time means the file's timestamp is later than the start
					// of the read; that also counts as stale. Example: with a limit of 86,400,000
					// and a timestamp 25 hours before the start, elapsed is 90,000,000, so the
					// result is STALE.
					final long elapsed = timeStart - loader.timestamp;
					if (elapsed < 0 || elapsed > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return (playlist);
					}
				}
				
				/*
				 * Convert the contents of the file to a playlist object...
				 */
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent makes this the current playlist, so
				// at this point getCurrentPlaylist() still returns the previous one.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}
	
	/**
	 * Static utility routine to read the current status of the playlist manager from the caller's (application)
	 * Preferences File...
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This is the same preferences file and "STATUS" key that putStatusPreference writes. A
		// missing key yields UNKNOWN. A stored name must match a PlaylistStatus constant, or
		// valueOf throws.
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return (status);
	}
	
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only a load or an expansion is cancelled.
		if (status != PlaylistStatus.SAVING) { // cancel a load in progress, unless saving
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// This default only applies when the extra is absent. createLoadIntent always
				// passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra(MAX_PLAYLIST_AGE_EXTRA, 86400000L);
				if (filename == null || "".equals(filename)) { // no filename given? Error!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;	
				}

				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// A cancel from any source reports CANCELLED_LOADING, even when a playlist was
				// read. The check also covers a cancelled expander.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // loading/expansion cancelled? Error!
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					/*
					 * Loading complete; the loaded playlist becomes the current playlist...
					 */
					if (playlist != null) {
						final Intent intentLoaded = new Intent();
						intentLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intentLoaded.putExtra(PLAYLIST_FILENAME_BROADCAST_EXTRA, filename);
						intentLoaded.putExtra(PLAYLIST_ID_BROADCAST_EXTRA, playlist.id);
						broadcaster.sendBroadcast(intentLoaded);
					}
				}
				else { // There was an error loading/checking-freshness of the playlist...
					final Intent intentLoaded = new Intent();
					intentLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Depending on where the load stopped, the status sent is NOT_FOUND, STALE,
					// or ERROR_LOADING.
					intentLoaded.putExtra(PLAYLIST_STATUS_BROADCAST_EXTRA, status.name());
					intentLoaded.putExtra(PLAYLIST_FILENAME_BROADCAST_EXTRA, filename);
					broadcaster.sendBroadcast(intentLoaded);
				}
			} 
			else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist; // playlist to expand
				if (source != null) { // expand the loaded playlist?
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					final String playlistId = source.id;
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					// An empty filename disables saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					
					// This handles a cancel that arrived before expansion started.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); // cancelled?
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name); // so expander is cancelable
							if (expander != null &&
									filesResId != 0 && titlesResId != 0 &&
									descriptionsResId != 0 && trackTypesResId != 0) {
								/*
								 * Read the string arrays named by the Intent...
								 */
								files = resources.getStringArray(filesResId); 
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId); 
								trackTypes = resources.getStringArray(trackTypesResId);
								
								/*
								 * Expand the current playlist with the contents of the string arrays...
								 */
								playlist = expander.expand(files, titles, descriptions, trackTypes).build(); // "expand" playlist
							}
						}
					}

					if (expander != null && expander.isCancelled()) { // expansion cancelled?
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentExpanded.putExtra(PLAYLIST_ID_BROADCAST_EXTRA, playlist.id);
							broadcaster.sendBroadcast(intentExpanded);
						}
						
						// Saving runs on the same worker thread after the broadcast. Status then
						// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);							
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
			}
			else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				// By the time this queued Intent arrives, the flags have already been set in
				// onStartCommand().
				; // handled in onStartCommand()
			}
		}
	}
	
	/**
	 * saves the given playlist to a file & stores the status of the save in preferences; errors are
	 * broadcast...
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The save reuses the loader field, so a cancel during a save also marks this writer
		// cancelled. onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;

		try {
			/*
			 * Write the playlist to the file...
			 */
			loader.save(this, filename); 
            setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * sets the internal and preferences status of the manager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS_PREFERENCE, status);
	}

	/**
	 * broadcasts the name of the file saved by the manager
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intentLoaded = new Intent();
		intentLoaded.setAction(PLAYLIST_SAVED_BROADCAST);
		intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentLoaded.putExtra(PLAYLIST_FILENAME_BROADCAST_EXTRA, filename);
		broadcaster.sendBroadcast(intentLoaded);
	}

	/**
	 * broadcasts the current status of the manager
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(PLAYLIST_ERROR_BROADCAST);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reads the status field, so every caller must set the status before calling
		// this.
		intentError.putExtra(PLAYLIST_STATUS_BROADCAST_EXTRA, status.name());
		if (filename != null)
			intentError.putExtra(PLAYLIST_FILENAME_BROADCAST_EXTRA, filename);
		if (playlistId != null)
			intentError.putExtra(PLAYLIST_ID_BROADCAST_EXTRA, playlistId);
		broadcaster.sendBroadcast(intentError);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel flags are set here on the main thread, because the Intent itself would
			// wait in the queue behind the request it is meant to cancel.
			if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                cancelled = true;
				if (loader != null) // "cancel" the loader
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null) // "cancel" the expander
					expander.cancel();
				stopSelf();
			}
		}

		// The cancel Intent is still queued here and later reaches the no-op branch in
		// onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatusPreference(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus() called elsewhere sees the new
				// status as soon as setStatus() returns.
				editor.commit();
			}
		}
	}
}
