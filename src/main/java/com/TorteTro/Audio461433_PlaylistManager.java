/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * started by an intent with one of the action constants. Each job records its progress through
 * setStatus, which keeps the status in a field and in SharedPreferences so the static queries can
 * read it from other components. Each job reports its outcome as a local broadcast. Loaded and
 * expanded playlists are kept in the static currentPlaylist, which the expand and save jobs read.
 * Cancellation arrives through onStartCommand on the main thread and reaches the running job
 * through volatile fields.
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

public class Audio461433_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.TorteTro.Audio461433.PlaylistManager.";
	private static final String OBJ_NAME = "com.TorteTro.Audio461433.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.TorteTro.Audio461433.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TorteTro.Audio461433.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TorteTro.Audio461433.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.TorteTro.Audio461433.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
		"com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.TorteTro.Audio461433.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by all instances and by the static accessors; set on a successful load or expand just
	 * before the broadcast, and read by the expand and save jobs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcasts copy its
	 * name, so it is set before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced at the start of every load and save; onStartCommand and onDestroy set its state to
	 * CANCELLED from the main thread to stop the job in flight.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent, and checked by the load job after its work and by the expand
	 * job before it.
	 */
	private volatile boolean cancelled;

	public Audio461433_PlaylistManager() {
		// Name of worker thread that's useful for debugging.
		super("Audio461433_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job still running
	 * on the worker thread instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		// While saving, the file object is left alone so a write in progress is not marked
		// cancelled; an active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit; createLoadIntent sends 0, which turns the
				// staleness check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// Cancellation by any route takes precedence over the load result and is
					// reported as an error with status CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource id reads as 0, which makes expandPlaylist skip the work
					// and return null, ending in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving after expansion needs a non-empty filename as well as the flag.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = expandPlaylist(playlist, filesResId,
						titlesResId, descriptionsResId, trackTypesResId);
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported as cancelled by expandPlaylist
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// The expanded playlist goes to AudioService, then replaces
						// currentPlaylist inside broadcastPlaylistExpanded; the optional save runs
						// last and sends its own status and broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);

						broadcastPlaylistExpanded(expanded);
						if (save)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path. STALE, NOT_FOUND and ERROR_LOADING return null.
	 * If the file is cancelled or invalid after load, it also returns null and status stays
	 * LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with a one-day limit of 86400000 ms and a file written 25 hours
					// earlier, age is 90000000, above the limit, so the status is STALE and the
					// result null. A negative age, from a timestamp later than now, is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService is told here; currentPlaylist is replaced only later, when
					// onHandleIntent broadcasts the loaded result.
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException fnfe) {
				// A missing file is its own NOT_FOUND outcome, kept apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input is rejected with an error broadcast before any file object is made, so the
		// previous playlistFile stays in the field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Published in the volatile field so onDestroy can see it; onDestroy leaves it alone while
		// status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist expandPlaylist(Playlist collapsed, int filesResId, int titlesResId,
		int descriptionsResId, int trackTypesResId) {
		Playlist expanded = null;
		// A CANCEL that arrived before this job started stops it here; onHandleIntent then sees
		// CANCELLED_EXPANDING and sends nothing more.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, collapsed.id);
		} else if (collapsed != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field before expanding so a CANCEL on the main thread can call
				// cancel on it while it runs.
				expander = new Playlist.PlaylistExpander(collapsed.id,
					collapsed.name);
				if (expander != null &&
						filesResId != 0 && titlesResId != 0 &&
						descriptionsResId != 0 && trackTypesResId != 0) {
					// All four arrays are read from app resources and passed to expand together;
					// the collapsed playlist's title, author, link and description carry over to
					// the result.
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.title = collapsed.title;
					expander.author = collapsed.author;
					expander.link = collapsed.link;
					expander.description = collapsed.description;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expanded;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so receivers calling getCurrentPlaylist already see the new
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the outcome, such as STALE or NOT_FOUND, so receivers can tell why nothing
		// loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers call setStatus first; filename and id
		// are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expanded;
		intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Static methods for querying status

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the status that setStatus stored, so other components can poll progress without
		// binding. With nothing stored the result is UNKNOWN; a stored value must be a
		// PlaylistStatus constant name for valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(OBJ_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS)) {
			String statusStr = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(OBJ_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker goes
				// on.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		// Every status change goes through here, keeping the field and the stored copy equal.
		this.status = status;
		saveStatus(STATUS, status);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Static helper methods for creating intents.

	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service class explicitly, so the intent is delivered here.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461433_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of zero disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// This prefix begins every action and broadcast name above, so callers can match any of
		// them by prefix.
		return ACTION_PREFIX;
	}
}
