/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action and calls loadPlaylist, the expander or savePlaylist. Each step is recorded with
 * setStatus, which keeps the status field and also writes it to shared preferences, so the static
 * isX helpers can read it from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so those actions need a prior LOAD or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the running loader or expander.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461449_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example
	 * "com.TorteTro.Audio461449.PlaylistManager.action.LOAD", so receivers must match the full
	 * string.
	 */
	public static String getActionPrefix() {
		return "com.TorteTro.Audio461449" + ".PlaylistManager.";
	}

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every instance and outlives a stopped service for as long as the
	 * process lives. It is set after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio461449_PlaylistManager() {
		super("Audio461449_PlaylistManager");
	}

	/**
	 * Passes a max age of zero, which loadPlaylist treats as no age limit. A load intent built
	 * without this extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio461449_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * Cancel returns before any status is set, so the status stays LOADING; fail sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a max age of 86,400,000 ms and a file stamped 25 hours earlier,
				// age is 90,000,000, so the playlist is STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				long age = now - loader.timestamp;
				// a max age of zero or less accepts a playlist of any age
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent stores the result in currentPlaylist
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);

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
	 * Reads the value setStatus persisted, so it works from any context without a service
	 * instance. It returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.TorteTro.Audio461449" + ".PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			return PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return unknown;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING. An
	 * IOException from save falls through to the same error status and broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * those broadcasts for them to carry the right status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.TorteTro.Audio461449" + ".PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Each identifier is added only when it is non-null. LOAD errors pass the filename and EXPAND
	 * errors pass the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast sent from the worker thread goes through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				// Published before validation so that isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						"com.TorteTro.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancellation takes priority over any result, even a loaded playlist, and is
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.TorteTro.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(
								"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.TorteTro.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}

			if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = Audio461449_PlaylistManager
						.getCurrentPlaylist();
				// Expansion works on the playlist that a LOAD or setCurrentPlaylist left in
				// currentPlaylist, and fails at once without one.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist newPlaylist = null;
				String albumId = currentPlaylist.id;
				// A missing resource id reads as 0. If any of the four ids is 0, expansion is
				// skipped, newPlaylist stays null and the request ends in ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(
						"com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.TorteTro.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which passes the empty-string test. A save requested
				// without a filename therefore still reaches savePlaylist and ends in
				// ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Catches a cancel that arrived before expansion started. A cancel arriving during
				// expand is caught by the expander.isCancelled check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {

					Resources resources = getResources();

					if (resources != null) {

						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (expander != null &&
								filesResId != 0 && titlesResId != 0 &&
								descriptionsResId != 0 && trackTypesResId != 0) {

							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// Copies the source playlist's metadata so the built playlist keeps
							// it.
							expander.name = currentPlaylist.name;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;

							newPlaylist = expander.expand(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, albumId);
					return;
				}

				if (newPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, which replaces currentPlaylist only below.
					AudioService
							.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio461449_PlaylistManager
								.setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(
								"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// When saving is requested, the final status is SAVED or ERROR_SAVING rather
					// than EXPANDED.
					if (save) {
						savePlaylist(newPlaylist, filename);
						return;
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, albumId);
				}
				return;
			}

			if ((getActionPrefix() + "action.SAVE").equals(action)) {

				Playlist playlist = Audio461449_PlaylistManager
						.getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.TorteTro.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds, and a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
				return;
			}

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy, which is why these fields
			// are volatile. The cancel intent is then passed to super like any other intent, and
			// onHandleIntent does nothing with it.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
