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

/*******************************************************************************
 * This IntentService runs in a separate thread in order to handle playlist
 * loading, expanding and saving in the background, so that long-running
 * playlist operations don't ANR the user-interface.
 * 
 *******************************************************************************
 */
public class Audio461427_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * when its queue is empty. It is set by a load, replaced by an expansion, and read by expand
	 * and save.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PREFIX = "com.TorteTro.Audio461427.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	/**
	 * Extras use their own prefix, which lacks the Audio461427 part that the action names carry.
	 */
	private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.TorteTro.Audio461427.PlaylistManager";
	public static final String STATUS = "STATUS";
	/**
	 * These four fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL in onStartCommand sets this, and it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A public no-argument constructor is required so that the system can
	 * instantiate this service.
	 */
	public Audio461427_PlaylistManager() {
		/**
		 * The name is used for the worker thread of this IntentService.
		 */
		super("Audio461427_PlaylistManager");
	}

	/**
	 * A static method that creates an Intent for loading a saved playlist. The
	 * Intent has ACTION_LOAD as action and a maximum age of 0, so the loaded
	 * playlist is always considered fresh.
	 * 
	 * @param context
	 * 
	 * @param filename
	 * 
	 * @return an appropriately configured Intent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio461427_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check and overrides the 24-hour default in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file having the specified filename. {@code 
	 * maxAgeMillis <= 0 } indicates that the playlist is always fresh, no
	 * matter how old it may be. The status of the operation can be determined
	 * by calling {@link #readStatus(ContextWrapper) readStatus}.
	 * 
	 * @param filename
	 *            Filename of the playlist to load.
	 * @param maxAgeMillis
	 *            Maximum age in milliseconds for the playlist.
	 * 
	 * @return The playlist loaded from the saved playlist file with the
	 *         specified filename, or null.
	 * 
	 * @see {@link #readStatus(ContextWrapper)}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// The loader is kept in a field before loading starts, so a cancel from onStartCommand or
		// onDestroy can reach it mid-load.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from the start of the
				// request.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);

				// On failure the status becomes ERROR_LOADING; on cancel it is left unchanged here.
				// Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) { /*
											 * not cancelled and no error
											 * occurred
											 */
					long age = currentTimeMillis - loader.timestamp;

					// A negative age means the timestamp lies in the future, and that also counts
					// as stale. For example, with a max age of 86,400,000 ms and a file saved 25
					// hours earlier, the age is 90,000,000, which is over the limit, so the result
					// is STALE and null.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must stay before IOException because it is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status of the PlaylistManager from persistent storage.
	 * 
	 * @param context
	 *            The context having access to the shared preferences.
	 * 
	 * @return An enum value representing the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is kept in shared preferences so that other components can read it through
		// the static helpers, and so it survives the destruction of the service.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
			// The stored value is an enum name written by writeStatus. Renaming a PlaylistStatus
			// constant makes valueOf throw for a value stored earlier.
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * This is the shared start of every action and broadcast name, followed by a dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		return;
	}

	/**
	 * Saves the given playlist to a file having the specified filename.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            Filename of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// When the filename is null, the error broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); // passing null means no playlist id
		} else {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		return;
	}

	/**
	 * Sets and persists the status of the PlaylistManager.
	 * 
	 * @param status
	 *            The value representing this PlaylistManager's status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// broadcastError reads the field, so call setStatus before broadcasting.
		writeStatus(STATUS, status);
		return;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		return;
	}

	/**
	 * Persists a {@code PlaylistStatus} value to the shared preferences.
	 * 
	 * @param key
	 * @param value
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// This runs on the worker thread, so blocking here does not stall the UI.
				editor.commit(); // block until the preference is persisted
			}
		}
		return;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reported status is whatever setStatus stored last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
		return;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns {@code true} if the static method {@code readStatus} returns
	 * {@code PlaylistStatus.EXPANDING}.
	 * 
	 * @param context
	 *            Context used for getting the shared preferences which contains
	 *            the status of the playlist manager.
	 * 
	 * @return {@code true} if the status of the playlist manager is
	 *         {@code PlaylistStatus.EXPANDING}, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns {@code true} if the static method {@code readStatus} returns
	 * either {@code PlaylistStatus.LOADING} or
	 * {@code PlaylistStatus.EXPANDING}.
	 * 
	 * @param context
	 *            Context used for getting the shared preferences which contains
	 *            the status of the playlist manager.
	 * 
	 * @return {@code true} if the status of the playlist manager is
	 *         {@code PlaylistStatus.LOADING} or
	 *         {@code PlaylistStatus.EXPANDING}, {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns {@code true} if the static method {@code readStatus} returns
	 * either {@code PlaylistStatus.SAVING} or
	 * {@code PlaylistStatus.EXPANDING}.
	 * 
	 * @param context
	 *            Context used for getting the shared preferences which contains
	 *            the status of the playlist manager.
	 * 
	 * @return {@code true} if the status of the playlist manager is
	 *         {@code PlaylistStatus.SAVING} or
	 *         {@code PlaylistStatus.EXPANDING}, {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Cancels a pending load (unless a playlist is being saved) or expansion
	 * when this service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running save is allowed to finish. Only loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A necessary override because this class extends from IntentService. The
	 * work has to be done on a separate thread to prevent the caller from being
	 * ANR'd by this Service. Sends a broadcast with the result when finished.
	 * 
	 * @param intent
	 *            The Intent for starting this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so readers can briefly see
				// LOADING even for a request that is then rejected.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				/*
				 * By default a playlist older than 24 hours is considered
				 * stale.
				 */
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
								* 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // passing null means no
													// playlist id
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// This is checked after the load returns because a cancel can arrive during it. A
				// cancelled expander left in this instance also makes the result
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) // cancelled
						|| (expander != null && expander.isCancelled())) { // cancelled
					/*
					 * Don't report the playlist as loaded; report the
					 * cancellation instead.
					 */
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); // passing null means no
													// playlist id
					return;
				}

				// Stale, not found and I/O errors all end here, and EXTRA_STATUS tells them apart.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						// send a broadcast to notify those listening that we're done
						// loading the playlist
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so that receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from a completed load. Without one, it fails
				// with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // passing null means no playlist id
					return;
				}
				
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// get the array of file values that we need to add to this
				// playlist
				int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set it reaches savePlaylist,
				// which rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = null;
					if (playlist != null) {
						res = getResources();
						if (res != null) {
							// The expander copies the id, title and metadata of the current
							// playlist. It is kept in a field so that a cancel can reach it.
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (expander != null &&
									fileResourceId != 0 && titleResourceId != 0 &&
									descriptionResourceId != 0 && trackTypeResourceId != 0) {
								String[] files = res
										.getStringArray(fileResourceId);
								String[] titles = res
										.getStringArray(titleResourceId);
								String[] descriptions = res
										.getStringArray(descriptionResourceId);
								String[] trackTypes = res
										.getStringArray(trackTypeResourceId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;

								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				if (expander != null && expander.isCancelled()) { // cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// send a broadcast to notify those listening that we're done
							// expanding the playlist
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so listeners and any later SAVE see
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						/*
						 * Handle the case when the caller wants to save the
						 * playlist after it's expanded.
						 */
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread after the EXPANDED broadcast.
							// The status then moves on to SAVED or ERROR_SAVING, and a separate
							// broadcast follows.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * The onStartCommand method handles what must be done when
				 * receiving an explicit request to cancel an operation.
				 */
			}
		}
		return;
	}

	/**
	 * Cancels an ongoing load or expand operation when requested.
	 * 
	 * @param intent
	 *            An Intent with ACTION_CANCEL as action for cancelling a load
	 *            or expand operation.
	 * 
	 * @param flags
	 *            Additional data about this start request.
	 * 
	 * @param startId
	 *            A unique integer representing this specific request to start
	 *            (use with stopSelfResult(int)).
	 * 
	 * @return The return value indicates what semantics the system should use
	 *         for the service's current started state. See
	 *         {@code Service.START_STICKY} for more information.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because the IntentService queues intents.
			// A queued cancel would only reach onHandleIntent after the work it should stop had
			// finished. The intent is still passed to super and later ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
