package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service to load, expand and save playlists.
 */
public class Audio461448_PlaylistManager extends IntentService {
	/** Root for all intent actions broadcast or received */
	private static final String ACTION_PREFIX =
		"com.TorteTro.Audio461448.PlaylistManager.";
	
	/** Root for all intent extras */
	private static final String EXTRA_PREFIX =
		"com.TorteTro.PlaylistManager.";
	
	/**
	 * Intent action to load a playlist
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Intent action to expand a loaded playlist
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Intent action to save a playlist
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Intent action to cancel loading or expanding
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Intent action broadcast when a playlist is loaded successfully
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Intent action broadcast when a playlist is not loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Intent action broadcast when a playlist is expanded successfully
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Intent action broadcast when a playlist is saved successfully
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Intent action broadcast if an error occurs and could not be recovered from
	 */
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra for ACTION_LOAD and BROADCAST_ERROR intents, indicating the playlist filename
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Extra for ACTION_LOAD intents, indicating the maximum age of the playlist file
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra for ACTION_EXPAND intents, indicating the resource ID of the list of pathnames
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * Extra for ACTION_EXPAND intents, indicating the resource ID of the list of titles
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * Extra for ACTION_EXPAND intents, indicating the resource ID of the list of descriptions
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra for ACTION_EXPAND intents, indicating the resource ID of the list of track types
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra for ACTION_EXPAND intents, indicating whether to save the expanded playlist
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra for BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED intents, indicating the
	 * manager's status
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Extra for BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED and BROADCAST_PLAYLIST_EXPANDED
	 * intents, indicating the playlist identifier
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** Where the current status is stored */
	private static final String STATUS_SHARED_PREF_NAME =
		"com.TorteTro.Audio461448.PlaylistManager";
	
	/** Status storage key */
	private static final String STATUS_KEY = "STATUS";
	/** Most recently loaded or expanded playlist */
	private static Playlist loadedPlaylist;
	/** Playlist loader */
	private volatile Playlist.PlaylistFile fileStore;
	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;
	/** Broadcasts a message that a playlist has been processed */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/** Status of the manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Cancellation flag */
	private volatile boolean cancelled;
	
	/**
	 * Get an "load playlist" intent
	 * 
	 * @param context The creator of the intent
	 * @param filename Name of a JSON file
	 * @return An intent which generates a BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED
	 *         or BROADCAST_ERROR broadcast
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent naming this service, so only this class receives it. The max age is
		// fixed at zero, which turns the staleness check off.
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio461448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist file
	 * 
	 * @param name Name of a JSON file
	 * @param maxAgeMillisecs Maximum age of the file, in milliseconds; zero means do not check
	 *        age of file
	 * @return The loaded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
		Playlist pl = null;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore == null) {
			return pl;
		}
		try {
			// Read the clock before opening, so time spent opening the file does not count toward
			// its age.
			long timeNow = System.currentTimeMillis();
			fileStore.load(this, name);
			// Returns null here. A failure sets ERROR_LOADING; a cancel leaves the status to the
			// caller's own cancellation check.
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				// Cancelled or failed
				if (!fileStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pl;
			}
			// See if the file is too old
			boolean stale = false;
			// A negative age means the file timestamp is after the current time. That case counts
			// as stale too.
			long age = timeNow - fileStore.timestamp;
			// Zero or negative maxAgeMillisecs skips the check. Example: a maximum of 86400000 (24
			// hours) and an age of 90000000 give STALE.
			if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
				stale = true;
			}
			if (stale) {
				setStatus(PlaylistStatus.STALE);
				return pl;
			}
			// Now try to load the playlist
			pl = fileStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told before onHandleIntent stores the result in loadedPlaylist.
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null on cancel, failure, stale, not found or read error. All but cancel set a
		// status here.
		return pl;
	}
	
	/**
	 * Read the current status from its storage location
	 * 
	 * @param context Source of shared preferences
	 * @return The status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		// Get status if it has been stored
		SharedPreferences sp =
			context.getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS_KEY)) {
			String s = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, as putStatus writes it.
			// valueOf throws for anything else.
			stat = PlaylistStatus.valueOf(s);
		}
		return stat;
	}
	
	/**
	 * Get the root for all intent actions broadcast or received
	 * 
	 * @return The action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Stores the loaded playlist where the service can access it
	 * 
	 * @param pl The loaded playlist
	 */
	static void setLoadedPlaylist(Playlist pl) {
		// The field is static, so it outlives this service instance and is shared with whoever
		// calls the static accessors.
		Audio461448_PlaylistManager.loadedPlaylist = pl;
	}
	
	/**
	 * Saves the specified playlist
	 * 
	 * @param pl Playlist to save
	 * @param filename Name to save it to
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty name, or a null playlist, goes straight to ERROR_SAVING. The error
		// broadcast then carries whatever filename was given, possibly none.
		if ((pl != null) && (filename != null) && !("".equals(filename))) {
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFile(pl);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Store the specified status in a safe location
	 * 
	 * @param stat The status
	 */
	private void setStatus(PlaylistStatus stat) {
		// The field is kept for broadcasts, and shared preferences for the static
		// isExpanding-style queries made from other components.
		status = stat;
		putStatus(STATUS_KEY, status);
	}
	
	/**
	 * Broadcast a message that the playlist has been saved
	 * 
	 * @param filename File where playlist has been saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Store a status value
	 * 
	 * @param key Storage key
	 * @param value Value to store
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp =
			getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit() writes synchronously, so a status read right after this call sees the
				// new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message
	 * 
	 * @param filename Filename associated with error, or null if none
	 * @param id Playlist identifier associated with error, or null if none
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Get the most recently loaded playlist
	 * 
	 * @return The loaded playlist, or null if none
	 */
	static Playlist getLoadedPlaylist() {
		Playlist pl = loadedPlaylist;
		return pl;
	}
	
	/**
	 * Is there a playlist being expanded?
	 * 
	 * @param context Source of status
	 * @return True if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		boolean expanding = (stat == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	/**
	 * Is there a playlist being loaded or expanded?
	 * 
	 * @param context Source of status
	 * @return True if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		boolean loadingOrExpanding = (stat == PlaylistStatus.LOADING) ||
			(stat == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	/**
	 * Is there a playlist being expanded or saved?
	 * 
	 * @param context Source of status
	 * @return True if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		boolean savingOrExpanding = (stat == PlaylistStatus.SAVING) ||
			(stat == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}
	
	public Audio461448_PlaylistManager() {
		super("Audio461448_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy. A loader is only cancelled while
		// started or running.
		if (status != PlaylistStatus.SAVING) {
			if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Processes intents indicating playlist management actions or broadcasts
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. It applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over any result. cancelled is
					// never reset, so every later load in this instance lands here too.
					if (cancelled ||
						((fileStore != null) && fileStore.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Playlist loaded successfully
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getLoadedPlaylist
							// get this playlist.
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast that it's loaded
							broadcaster.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The reason is STALE, NOT_FOUND or ERROR_LOADING, including when the
						// loader failed without throwing.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent2);
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				// Create the complete playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever was last loaded or expanded.
				final Playlist uncombined =
					Audio461448_PlaylistManager.loadedPlaylist;
				if (uncombined == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist combined = null;
				String id = (uncombined != null) ? uncombined.id : null;
				// Get file and title lists
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saving = false;
				// Get options
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. Saving can then be requested and ends in
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// Expand playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uncombined.id);
					return;
				} else if (uncombined != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(uncombined.id,
									uncombined.title);
						if (expander != null &&
								filesResID != 0 && titlesResID != 0 &&
								descResID != 0 && tracktypesResID != 0) {
							String[] fileList = res.getStringArray(filesResID);
							String[] titleList = res.getStringArray(titlesResID);
							String[] descList = res.getStringArray(descResID);
							String[] tracktypesList = res.getStringArray(tracktypesResID);
							expander.description = uncombined.description;
							expander.author = uncombined.author;
							expander.title = uncombined.title;
							expander.link = uncombined.link;
							combined = expander.expand(fileList, titleList, descList,
									tracktypesList).build();
						}
					}
				}
				// Cancellation takes precedence over a built playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uncombined.id);
				} else if (combined != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Update service's playlist, and broadcast if successful
					AudioService.onPlaylistExpanded(combined);
					if (combined != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast. A
						// later ACTION_SAVE or ACTION_EXPAND uses it.
						loadedPlaylist = combined;
						intent2.putExtra(EXTRA_PLAYLIST_ID, combined.id);
						// Broadcast that it's expanded
						broadcaster.sendBroadcast(intent2);
					}
					// Save the playlist if requested
					if (saving) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(combined, filename);
					}
				} else {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} // If expanded playlist is null
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// Save a playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was most recently loaded or expanded, or reports an
				// error if there is none.
				Playlist pl = Audio461448_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
		// Cancel therefore takes effect at once instead of waiting behind the current job, which
		// is why the shared fields are volatile.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel the operation
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
