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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists asynchronously. This service keeps a shared playlist that
 * can be passed to other activities and/or services in the application.
 * <p>
 * To use this class, start it using Intents with the following
 * actions:
 *
 * <ul>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.action.LOAD</code>, using the
 * PlaylistManager.FILENAME extra and optionally the PlaylistManager.MAX_AGE_MILLISECS extra.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.action.SAVE</code>, which will save the shared
 * playlist, using the PlaylistManager.FILENAME extra.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.action.EXPAND</code>, which expands the shared
 * playlist from the string array resources given in the PlaylistManager.FILES_RES_ID,
 * PlaylistManager.TITLES_RES_ID, PlaylistManager.DESCRIPTIONS_RES_ID and
 * PlaylistManager.TRACK_TYPES_RES_ID extras, optionally using the
 * PlaylistManager.SAVE_AFTER_EXPANDING extra and the PlaylistManager.FILENAME
 * extra.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.action.CANCEL</code>.</li>
 * </ul>
 *
 * This class is an IntentService and so only one Intent at a time
 * can be processed.
 *
 * When this is running, it will send the following broadcasts:
 *
 * <ul>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_LOADED</code>, after a
 * playlist has been successfully loaded.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>, after
 * being asked to load a playlist but unable to load that playlist. The
 * PlaylistManager.STATUS extra tells why.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_SAVED</code>, after a
 * playlist has been successfully saved.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code>, with the
 * PlaylistManager.PLAYLIST_ID extra of the newly expanded playlist.</li>
 * <li><code>com.TorteTro.Audio482476.PlaylistManager.broadcast.ERROR</code>, with the
 * PlaylistManager.STATUS extra, and the PlaylistManager.FILENAME extra perhaps set
 * to the filename of a playlist that had an error occur when being loaded or saved.
 * The PlaylistManager.PLAYLIST_ID extra may be provided if it is relevant to a
 * playlist being expanded. This is also sent when an action was cancelled.</li>
 * </ul>
 */
public class Audio482476_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Every change goes through setStatus, which also stores it in shared preferences so
	 * readStatus can report it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and checked on the worker thread between steps.
	 */
	private volatile boolean cancelRequested = false;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFIX = "com.TorteTro.Audio482476.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// This is where the master copy of the current playlist is
	// maintained.
	private static Playlist sharedPlaylist = null;

	/**
	 * Default constructor, required because of IntentService class.
	 */
	public Audio482476_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio482476_PlaylistManager");
	}

	/**
	 * Builds an Intent for this service to perform action LOAD for the
	 * given file, without any limit on the age of the playlist. The
	 * loaded playlist will be placed on the sharedPlaylist.
	 *
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would apply its one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482476_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Loads the playlist from the given file. This refuses to load the
	 * playlist if it is older than maxAgeMillisecs milliseconds, to avoid
	 * accidentally using very old data which may be dead links.
	 *
	 * If maxAgeMillisecs is 0 or less then don't check the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		// Kept in a field so a CANCEL handled on the main thread can mark this load as cancelled.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// Taken before loading, so time spent reading the file doesn't add to the
				// playlist's age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled or failed load returns null without changing the status here,
				// leaving whatever the caller set.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long loadTimeMillisecs = playlistFile.timestamp;
					// Example: saved 25 hours ago with a one-day limit gives 90,000,000 >
					// 86,400,000 ms, so it is STALE. A negative age means the timestamp is in the
					// future and is also rejected.
					final long playlistAgeMillisecs = now - loadTimeMillisecs;

					// Don't load stale playlist.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					loadedPlaylist = playlistFile.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist as
					// sharedPlaylist.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above IOException: FileNotFoundException is a subclass, and
				// the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preference file name and the "STATUS" key must match the ones used in saveStatus and
		// setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.TorteTro.Audio482476.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String readStatusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(readStatusString);
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the current shared playlist to be the given playlist.
	 */
	static void setSharedPlaylist(Playlist p) {
		// Static, so it outlives any single service instance and is what SAVE and EXPAND read.
		sharedPlaylist = p;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Don't handle the save if we don't have a playlist or
		// filename provided.

		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// Also reached from EXPAND with saveAfterExpanding, moving the status from EXPANDED to
			// SAVING.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlistToSave);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when the playlist or filename is missing or the save threw. The filename may be
		// null here, and broadcastError then omits it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every transition is persisted immediately, so readers in other components see LOADING,
		// EXPANDING or SAVING while the work runs.
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.TorteTro.Audio482476.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gets the playlist we've loaded or expanded and which is stored
	 * in this shared reference.
	 * */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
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
		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this
		// process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A PlaylistFile being used for saving is left alone. Only a load that has started or is
		// running is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to
	 * process. Only one Intent is processed at a time, but the
	 * processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long
	 * time, it will hold up other requests to do work, but will not
	 * block the client to do work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is sufficiently fresh.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				// The default above is 24*60*60*1000 = 86,400,000 ms. It applies only when the
				// extra is absent, and buildLoadIntent always sets it to 0.
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					// A null or empty filename fails straight away with an ERROR broadcast and no
					// NOT_LOADED broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Don't tell anybody we're done if we were 
				// cancelled.
				if (cancelRequested || 
					(playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Tell anybody listening we were
					// cancelled if they care to know.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					// Tell anybody listening we are
					// done. And put this playlist
					// where everybody can see it.
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast so receivers calling getSharedPlaylist
						// get this playlist.
						sharedPlaylist = loadedPlaylist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Tell anybody listening that
					// we weren't able to load that
					// playlist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylist, e.g. STALE or NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so a concurrent setSharedPlaylist doesn't change the playlist
				// mid-expansion.
				final Playlist playlistToExpand = sharedPlaylist;

				if (playlistToExpand != null) {
					final String id = playlistToExpand.id;
					// Missing resource-id extras default to 0, which is not a valid resource id,
					// so all four must be supplied or getStringArray throws.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test here, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// A CANCEL that arrived before expansion started skips the expansion entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in a field before expanding so a CANCEL on the main thread
							// can reach it.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null &&
									filesResId != 0 && titlesResId != 0 &&
									descriptionsResId != 0 && trackTypesResId != 0) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The playlist-level settings are carried over so the expanded
								// playlist keeps them.
								expander.description = playlistToExpand.description;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Don't tell anybody we're
					// done if we were cancelled.
					if (expander != null && expander.isCancelled()) {
						// Tell anybody listening we were
						// cancelled if they care to know.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Uses the id captured before expanding, since no expanded playlist
						// exists.
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							// Tell anybody listening we are
							// done. And put this playlist
							// where everybody can see it.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							sharedPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so listeners see EXPANDED before
							// any SAVED or ERROR result.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// Without a shared playlist the ERROR broadcast has neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread, so this reaches a load or expansion that the
			// worker thread is still running.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel immediately without waiting
				// for onHandleIntent to queue up and go.
				cancelRequested = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Ends the service, and onDestroy then cancels any load or expansion still marked
				// as running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
