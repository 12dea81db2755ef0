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

/** A service that saves, loads and expands playlists.
 * <p>Data retrieved by this service is kept in a static field that can
 * be accessed by objects in the same process as the service.
 */
public class Audio461450_PlaylistManager extends IntentService {

	/**
	 * Shared by every action string below, so a receiver can match this service's intents by
	 * prefix alone.
	 */
	static final String ACTION_PREFIX = "com.TorteTro.Audio461450.PlaylistManager.";
	static final String ACTION_LOAD_PLAYLIST = "com.TorteTro.Audio461450.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.TorteTro.Audio461450.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.TorteTro.Audio461450.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.TorteTro.Audio461450.PlaylistManager.action.CANCEL";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.TorteTro.Audio461450.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String KEY_GROUP = "com.TorteTro.Audio461450.PlaylistManager";
	static final String KEY_STATUS = "STATUS";

	/**
	 * Mirrors the value persisted under KEY_STATUS. The static is... checks read the persisted
	 * copy, since they have no service instance to read this field from.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistFile playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/** A flag used to prematurely stop a potentially long-running task if the user
	 * issues a cancellation command.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every object in the process. It is set only after a load or expand succeeds, so it
	 * keeps the last good playlist when a later request fails.
	 */
	private static Playlist currentPlaylist;


	public Audio461450_PlaylistManager () {
		super(Audio461450_PlaylistManager.class.getSimpleName());
	}


	/** Creates an intent that can be used to request that a playlist be loaded.
	 * @param context used to create the intent
	 * @param filename to load
	 * @return intent to send to this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio461450_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}


	/** Tries to load and return a saved playlist file. Note that this method is not run on a UI
	 * thread.
	 * @param filename to load
	 * @param maxAgeMillis of saved playlist or zero if this check is not required
	 * @return saved playlist or null if not found
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null; // assume not loaded yet
		playlistIo = new Playlist.PlaylistFile();
		if (null != playlistIo) {
			try {
				// Taken before load() so that the time spent opening the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);

				if (!playlistIo.isCancelled() &&
						!playlistIo.hasFailed()) {
					// A negative age, from a timestamp later than now, is treated as too old. For
					// example, with a one-day limit of 86,400,000 ms, a file saved 25 hours
					// earlier has an age of 90,000,000 and is reported STALE.
					long age = now - playlistIo.timestamp;
					boolean notTooOld = (age >= 0 && age <= maxAgeMillis);
					// A maxAgeMillis of zero skips the age check entirely. A stale file is never
					// read, and the method returns null.
					if (maxAgeMillis > 0 && !notTooOld) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// Without this separate catch, a missing file would fall into the IOException
				// branch below, since FileNotFoundException is a subclass of IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/** Reads the status stored in shared preferences. 
	 * @return status or, if not found, UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				KEY_GROUP, Context.MODE_PRIVATE);
		if (null != sharedPref &&
				sharedPref.contains(KEY_STATUS)) {
			// If the stored name matches no PlaylistStatus constant, valueOf throws
			// IllegalArgumentException.
			String statusStr = sharedPref.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}


	/** Gets the prefix shared by the actions of this service.
	 * @return action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/** Saves the static reference to the playlist. This method allows other classes in the same
	 * process to access the playlist without the overhead of serialization work that makes
	 * transferring the playlist data via intents less practical.
	 * 
	 * @param playlist to save
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/** Saves playlist to the file with the specified name. Note that this method is not run
	 * a UI thread.
	 * @param playlist to save. If equal to null an error is reported.
	 * @param filename to save playlist into. If null or empty an error is reported.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the error path below.
		if (null != playlist && null != filename && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistFile(playlist);
			if (null == playlistIo) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from also reporting ERROR_SAVING.
				return;
			} catch (IOException ex) {
				// Dump info about the stack trace to the log cat.
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here. broadcastError then leaves out the filename extra.
		broadcastError(filename, null);
	}


	/** Updates the status and persists it.
	 * @param newStatus
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the status is already stored before any broadcast that
		// follows. Receivers that call readStatus after a broadcast therefore see the new value.
		saveStatus(KEY_STATUS, newStatus);
	}


	private void broadcastPlaylistSaved(String extraFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, extraFilename);
		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				KEY_GROUP, Context.MODE_PRIVATE);

		if (null != sharedPref) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String extraFilename, String extraPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always send the status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != extraFilename) {
			intent.putExtra(EXTRA_FILENAME, extraFilename);
		}
		if (null != extraPlaylistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/** Allows other classes in the same process to retrieve the loaded playlist without
	 * the overhead of serializing the playlist information via an intent.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/** Reads the status that should have been previous persisted with saveStatus()
	 * and checks if it indicates the an expanding action is active.
	 * @param contextWrapper wrapper of parent activity or service
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	/** Reads the status that should have been previous persisted with saveStatus()
	 * and checks if it indicates the a loading or expanding action is active.
	 * @param contextWrapper wrapper of parent activity or service
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}


	/** Reads the status that should have been previous persisted with saveStatus()
	 * and checks if it indicates the a saving or expanding action is active.
	 * @param contextWrapper wrapper of parent activity or service
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// While the status is SAVING, the file object is not flagged as cancelled, so a save that
		// is under way is not cut short when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistIo &&
					(playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (null != expander &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, handling one queued intent at a time.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				Playlist playlist = null;
				// Files older than one day old are considered stale.
				final long defaultMaxAgeMillis = 1000 * 60 * 60 * 24;
				// The one-day default of 86,400,000 ms applies only when the intent has no max-age
				// extra.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);

				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancellation flags are set from onStartCommand on another thread. They
					// are checked before the result, so a load cancelled midway is reported as
					// cancelled even if it produced a playlist.
					if (cancelled ||
							(null != playlistIo && playlistIo.isCancelled()) ||
							(null !=expander && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// Save the playlist in a static field that can be accessed by
						// objects in the same process.
						if (null != playlist) {
							Intent bIntent = new Intent();
							bIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before the broadcast, so receivers that call
							// getCurrentPlaylist on receipt get this playlist.
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Always send the status.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, which is why the result is stored through
				// the class name further down.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (null != currentPlaylist) {
					String currentPlaylistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;

					// If an id extra is missing, it defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistToFile = false;
					// A null filename passes this test, so saving may still be requested. In that
					// case savePlaylist reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylistToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (null != expander &&
									0 != filesResId && 0 != titlesResId &&
									0 != descriptionsResId && 0 != trackTypesResId) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesStr = resources.getStringArray(trackTypesResId);

								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypesStr).build();
							}
						}
					}

					if (null != expander && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (null != expandedPlaylist) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent bIntent = new Intent();
							bIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This replaces the shared playlist with the expanded one.
							Audio461450_PlaylistManager.currentPlaylist = expandedPlaylist;
							bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
						if (savePlaylistToFile) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static playlist. If nothing was loaded or expanded yet, it is
				// null and an error is broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Does nothing.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, rather than after the queued
		// work. That lets it flag a task that is still running.
		if (null != intent &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistIo) {
				playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued after this. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
