/*
 * An IntentService that carries out load, expand and save requests for a playlist one intent at a
 * time on its worker thread, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the action. Load reads a file and may reject it as stale, expand builds a larger
 * playlist from four string-array resources on top of the current one, and save writes the current
 * playlist to a file. Each status change is kept in a field and also written to shared
 * preferences, so the static getStatus helpers can answer without a service instance. The static
 * currentPlaylist is shared: a successful load or expand replaces it, and expand and save read it,
 * so both need a load (or setCurrentPlaylist) first.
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
 * The service responsible for loading, expanding and saving the {@link Playlist}, and for
 * broadcasting the outcome of each of these operations.
 *
 * @see Playlist
 */

public class Audio461438_PlaylistManager extends IntentService {

	/** Prefix of the actions and broadcasts handled by this service. */
	public static String getActionPrefix() {
		// Every action and broadcast string is this prefix plus a suffix such as "action.LOAD", so
		// changing it renames all of them together.
		return "com.TorteTro.Audio461438.PlaylistManager" + '.';
	}

	/**
	 * Static, so it outlives a single service instance; the next request may be handled by a new
	 * instance.
	 */
	private static Playlist currentPlaylist;

/**
     * Default max age of a saved playlist before it is treated as stale.
     */
    private final static long maxLocalPlayListAgeMilliSecs = 1000L * 60L * 60L * 24L;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private
	volatile boolean cancelled;
	/**
	 * In-memory copy of the latest status; setStatus also persists it, and the error broadcasts
	 * read it.
	 */
	private
	volatile
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Points at the loader of the current load, or at the saver during a save, so cancel and
	 * onDestroy reach whichever is active.
	 */
	private
	volatile Playlist.PlaylistFile playlistLoader;
	private
	volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent to send to {@link #onHandleIntent(android.content.Intent)} that identifies
	 * the action to load the playlist, and the file where the playlist resides. The loaded
	 * playlist is not checked for its age.
	 * 
	 * @param context
	 *            The context for the intent.
	 * @param filename
	 *            The file where the playlist resides.
	 * @return the load intent.
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// The age extra of 0 turns the staleness check off, because loadPlaylist applies the limit
		// only when it is positive.
		Intent intent = new Intent(Audio461438_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
				Audio461438_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Creates the service.
	 */
	public Audio461438_PlaylistManager() {
		super("Audio461438_PlaylistManager");
	}

	/**
	 * Reads the {@link Playlist} from the given file.
	 *
	 * @param location
	 *            the file where the playlist resides.
	 * @param maxCachedAgeMillis
	 *            the maximum age of the file's contents; no limit if not positive.
	 * @return the playlist, or <b>null</b> if it could not be read, the read was cancelled or
	 *         the contents are too old.
	 */
	private Playlist loadPlaylist(String location, long maxCachedAgeMillis) {
		// Published in the field before reading, so a cancel arriving mid-read can mark this
		// loader.
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader == null)
			return null;

		Playlist playlist = null;
		try {
			// Taken before the read, so the age is measured from when the request started.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, location);

			// Returns null; a failed read sets ERROR_LOADING, and the caller reports a cancelled
			// read as CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Example: with the default limit of 86,400,000 ms (24 hours), a file stamped 25 hours
			// ago has age 90,000,000 ms and is STALE. A negative age, from a timestamp in the
			// future, also counts as stale.
			long playlistAgeMilliSecs = now - playlistLoader.timestamp;
			if (maxCachedAgeMillis > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxCachedAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the new playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {

			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null here means NOT_FOUND or ERROR_LOADING has already been set.
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a ContextWrapper can query it. The stored
	 * string must be a PlaylistStatus constant name, as putStatusPreference writes it;
	 * Enum.valueOf throws IllegalArgumentException on any other string.
	 */
	static
	PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.TorteTro.Audio461438.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static
	void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static
	boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static
	boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static
	boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; otherwise a loader that is still running or pending is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist = null;

		Resources r = null;

		if (intent == null)
			return;

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String location = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

			// Without the extra, the 24-hour default applies; intents from createLoadIntent always
			// carry 0, which means no limit.
			long maxCachedAgeMillis = intent.getLongExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxLocalPlayListAgeMilliSecs);

			if (location == null || "".equals(location)) {

				setStatus(PlaylistStatus.ERROR_LOADING);

				sendErrorBroadcast(location,null);

				return;
			}

			playlist = loadPlaylist(location, maxCachedAgeMillis);

			// Cancellation wins over the result: even a playlist that did load is reported as
			// CANCELLED_LOADING. The expander is checked too, since one cancel flags both.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				sendErrorBroadcast(location,null) ;

			} else if (playlist != null) {

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load, so expand and save keep
					// working on the previous playlist after any failure.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", location);
					broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", location);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			boolean saveAfterExpanding = false;

			// Works on a snapshot of the shared playlist, so a setCurrentPlaylist call during
			// expansion does not change the base.
			Playlist basePlaylist = currentPlaylist;

			if (basePlaylist != null) {

				String playlistId = basePlaylist.id;

				// 0 stands for a missing extra. All four IDs must be nonzero, otherwise no
				// playlist is built and the request ends in ERROR_EXPANDING.
				int trackPathsRId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitlesRId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptionsRId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

				// A null filename still reads the flag; savePlaylist then rejects it with
				// ERROR_SAVING after the expanded broadcast.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					sendErrorBroadcast(null, playlistId);

				} else if (basePlaylist != null) {

					r = getResources();

					if (r != null) {

						// The expander takes the base playlist's id and title, and the other
						// metadata is copied onto it below.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

						if (playlistExpander != null &&
								trackPathsRId != 0 && trackTitlesRId != 0 &&
								trackDescriptionsRId != 0 && trackTypesRId != 0) {

							String[] trackPaths = r.getStringArray(trackPathsRId);
							String[] trackTitles = r.getStringArray(trackTitlesRId);
							String[] trackDescriptions = r.getStringArray(trackDescriptionsRId);
							String[] trackTypes = r.getStringArray(trackTypesRId);

							playlistExpander.description = basePlaylist.description;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.category = basePlaylist.category;
							playlistExpander.artwork = basePlaylist.artwork;

							playlist = playlistExpander.expand(trackPaths,
									trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}

				// The status check keeps a cancel already reported above from being broadcast a
				// second time.
				if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					sendErrorBroadcast(null, playlistId);

				} else if (playlist != null) {

					// Order is status, AudioService, broadcast, then the optional save, so with
					// saving enabled the final status is SAVED or ERROR_SAVING rather than
					// EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
						savePlaylist(playlist, filename);

				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendErrorBroadcast(null, playlistId);
				}
			} else {

				// With no current playlist there is no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				sendErrorBroadcast(null, null);
			}

		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

			// Saves whatever is current; a null playlist or an empty filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread rather than in onHandleIntent, so it takes effect at
			// once instead of waiting behind the running request. The intent still goes to super
			// and is queued, where onHandleIntent matches no action and ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the specified {@link Playlist} to the given file.
	 *
	 * @param filename
	 *            the name of the file where the playlist will be saved.
	 */

	private void savePlaylist(Playlist playlist, String filename) {

		// Both a playlist and a non-empty filename are required; otherwise the error broadcast
		// carries the filename as given.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			sendErrorBroadcast(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a cancel during the save targets this saver instead of an earlier
		// loader.
		playlistLoader = new Playlist.PlaylistFile(playlist);

		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			// SAVED is set only once save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
	}

	/**
	 * Every status change writes preferences, so the static helpers see it as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference("STATUS", status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio461438_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio461438_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the failure status before calling this.
		broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatusPreference(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.TorteTro.Audio461438.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new value is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
}
