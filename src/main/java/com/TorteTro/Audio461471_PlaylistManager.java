/*
 * Runs playlist work in the background, one intent at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. A load reads a file through PlaylistFile, rejects
 * it if it is too old, and keeps the result in a static current playlist. An expand builds a new
 * playlist from four resource string arrays with PlaylistExpander, copying the current playlist's
 * id, title, shuffle and repeat modes, and can then save it. A cancel intent is handled on the
 * main thread in onStartCommand, where it flags the worker's loader or expander and stops the
 * service. Each setStatus call also writes the status to shared preferences, so the static helpers
 * can read it from any context.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.TorteTro.Playlist.PlaylistExpander;
import com.TorteTro.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461471_PlaylistManager extends IntentService {
	/**
	 * Builds the action and broadcast names; the extras below use their own fixed prefix instead.
	 */
	public static String getPrefix(){
		return "com.TorteTro.Audio461471.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";	
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	public static final String EXTRA_FILENAME = 
		"com.TorteTro.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = 
		"com.TorteTro.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 
		"com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = 
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
		getPrefix() + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; onHandleIntent writes it through this.currentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * UNKNOWN until the first setStatus; this initial value is never written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset to false within an instance, so later intents in
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled = false; 
	
	public Audio461471_PlaylistManager() {
		super("Audio461471_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist asynchronously.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio461471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, because it is writing the
		// file; the expander is cancelled only if it is pending or running.
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the current job. super still queues the intent, and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default time period is a full day.
				final long maxAgeMilliSecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				// A null or empty filename reports ERROR_LOADING without trying to read anything.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load and takes precedence over its result, so
				// a loaded playlist is not stored. AudioService has already been told about it
				// inside loadPlaylist.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Broadcast a not loaded intent.
					Intent notFoundIntent = new Intent();
					notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist gives the reason, for example STALE or
					// NOT_FOUND.
					notFoundIntent.putExtra(EXTRA_STATUS, status.name());
					notFoundIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(notFoundIntent);
				} else /* playlist != null */ {
					// Broadcast loaded, must save it to be accessed elsewhere.
					if (playlist != null) {
						Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored statically because ACTION_EXPAND, ACTION_SAVE and
						// getCurrentPlaylist read it; the broadcast carries only the id.
						this.currentPlaylist = playlist;
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      	broadcastManager.sendBroadcast(doneIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null; // New expanded playlist to be created.
				// Taken once, so a later setCurrentPlaylist cannot change the input while
				// expansion runs.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					// Zero marks a missing extra. If any of the four ids is zero, expansion is
					// skipped and ERROR_EXPANDING follows.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test because only "" is excluded; savePlaylist
					// then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					} // else can't save if no filename.
					// Checked before an expander is built, so a cancel that arrived earlier
					// returns without any expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						playlist = null;
						return;
					} else if (inputPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field so onStartCommand and onDestroy can cancel
							// this particular expander.
							playlistExpander = new PlaylistExpander(
									inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null &&
									filesResId != 0 && titlesResId != 0 &&
									descriptionsResId != 0 && trackTypesResId != 0) {

								// Expand the playlist.
								// Get the file list.
								final String[] paths = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = 
									res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								// Copies the shuffle and repeat modes over to the expanded playlist.
								playlistExpander.shuffleMode = inputPlaylist.shuffleMode;
								playlistExpander.repeatMode = inputPlaylist.repeatMode;

								// A null result from build leads to ERROR_EXPANDING below.
								playlist = playlistExpander.
        					expand(paths, titles, descriptions, trackTypes).
        					build();
							}
						} // else can't get resources, 
						// expanding error will result below.
					} // else can't get current playlist, 
					// expanding error will result below.

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else /* playlist != null */ {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast expanded.
						if (playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later expand and save intents now work on the expanded playlist, not
							// the loaded one.
							this.currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			      	broadcastManager.sendBroadcast(doneIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}

				} else {
					// With no current playlist the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore, handled with separate intent.
			}
		}
	}

	/**
	 * Replaces playlistLoader with a loader that wraps the given playlist. Only a successful save
	 * returns early. A null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new PlaylistFile(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Reads the status from the field when it sends, so callers must call setStatus first. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Load the playlist at the specified filename.
	 * If the file was created more than some specified duration ago, 
	 * then return null.
	 * 
	 * @see IntentService
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the load's own duration is not added to the file's
				// age.
				long nowMilliSecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A load that was cancelled or failed without an exception leaves playlist null
				// and leaves the status as it was.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMilliSecs = 
						nowMilliSecs - playlistLoader.timestamp;
					// Example: with a one-day maximum, a timestamp 90,000,000 ms in the past
					// exceeds 86,400,000 and gives STALE. A timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAgeMilliSecs > 0 && 
							(ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						// The file was not created soon enough.
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Updates both the field used in broadcasts and the stored "STATUS" key; commit writes
	 * synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Also save to the persistent store.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = 
			getSharedPreferences(
					"com.TorteTro.Audio461471.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Lets any context read the last persisted status; returns UNKNOWN when the key has never been
	 * written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
			contextWrapper.getSharedPreferences(
					"com.TorteTro.Audio461471.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String valString = 
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				val = PlaylistStatus.valueOf(valString);
			}
		}
		return val;
	}
	
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Based on the persisted status, so the answer reflects the last setStatus even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The next expand or save intent will use this playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
}
