/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker
 * thread, recording each step as a PlaylistStatus in both a volatile field and SharedPreferences,
 * and reporting results as local broadcasts. A LOAD reads a playlist file, rejects it if older
 * than the allowed age, and stores it in the static loadedPlaylist. An EXPAND then builds a new
 * playlist from four string-array resources plus that playlist's metadata, replaces loadedPlaylist
 * with it and can save it. A SAVE writes loadedPlaylist. CANCEL is caught in onStartCommand on the
 * main thread, before queued work reaches it, and cancels the active loader or expander.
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

public class Audio589033_PlaylistManager extends IntentService {
	// last loaded or expanded playlist, used when expanding and saving
	private static Playlist loadedPlaylist;

	/**
	 * Expander of the current EXPAND request; volatile because onStartCommand and onDestroy cancel
	 * it from the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Current file helper, reused for both loading and saving, and cancelled from the main thread
	 * like playlistExpander.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	// lets other threads (UI thread) read status
	private volatile PlaylistStatus status;

	/**
	 * Set by a CANCEL intent and checked after a load and before an expand; nothing here resets
	 * it.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio589033_PlaylistManager() {
		super("Audio589033_PlaylistManager");

		// Held only in memory; preferences keep their previous value until setStatus first runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old; an intent without the extra gets the 24 hour default instead.
	 */
	static Intent createLoadIntent(Context ctx, final String strFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio589033_PlaylistManager.class);

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", strFilename);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws; on cancel or
	 * failure no status is set here, so it stays LOADING and onHandleIntent decides what to
	 * report.
	 */
	private Playlist loadPlaylist(String strFilename, long nMaxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();

		if(playlistLoader != null) {
			try {
				// Read before loading, so the file's age is measured from the start of the load.
				long TimeNow = System.currentTimeMillis();

				playlistLoader.load(this, strFilename);

				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// file too old?
				long TimeElapsed = TimeNow - playlistLoader.timestamp;

				// Example: with nMaxAge 86,400,000 (24 h) and a file stamped 90,000,000 ms ago,
				// the playlist is STALE; a timestamp in the future gives a negative age and is
				// also stale.
				if((nMaxAge > 0) && ((TimeElapsed < 0) || (TimeElapsed > nMaxAge))) {
					setStatus(PlaylistStatus.STALE);

					return playlist;
				}
				else {
					playlist = playlistLoader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// tell AudioService the playlist was loaded from file
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException exc) {
				// Caught before IOException because FileNotFoundException is a subclass, giving a
				// missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException exc) {
				exc.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// read status from preferences
	static PlaylistStatus readStatus(ContextWrapper ctx_wrapper) {
		// Yields UNKNOWN when the service has never stored a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preference file and key that saveStatusPref writes, so other components see the
		// service's latest status.
		SharedPreferences prefs = ctx_wrapper.getSharedPreferences("com.TorteTro.Audio589033.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		// Shared prefix for both the incoming actions and the outgoing broadcast actions.
		return "com.TorteTro.Audio589033.PlaylistManager.";
	}

	/**
	 * Lets other code choose the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String strFilename) {
		// A null playlist or a null or empty name falls through to ERROR_SAVING and an error
		// broadcast, the same as a failed write.
		if((playlist != null) && (strFilename != null) && (!"".equals(strFilename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistLoader; onDestroy leaves it uncancelled while status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);

			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, strFilename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(strFilename);

					return;
				}
				catch(IOException exc) {
					exc.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(strFilename, null);
	}

	/**
	 * Updates memory first, then preferences; broadcastError reads the field, so status must be
	 * set before any error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String strFilename) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", strFilename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(final String strName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.TorteTro.Audio589033.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(strName, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String strFilename, String strPlaylistID) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why the request ended, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());

		if(strFilename != null)
			intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", strFilename);

		if(strPlaylistID != null)
			intent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", strPlaylistID);

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx_wrapper) {
		// Reads preferences rather than the instance field, so it works from any context without a
		// service instance.
		return (readStatus(ctx_wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx_wrapper) {
		PlaylistStatus nStatus = readStatus(ctx_wrapper);

		return ((nStatus == PlaylistStatus.LOADING) || (nStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx_wrapper) {
		PlaylistStatus nStatus = readStatus(ctx_wrapper);

		return ((nStatus == PlaylistStatus.SAVING) || (nStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// local broadcast manager used to send status broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loader and expander are cancelled only while pending or running, and the loader is
		// spared during a save.
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String strAction = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(strAction)) {
				// Set before the filename check, so an empty name moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String strFilename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

				// Default 60*60*24*1000 = 86,400,000 ms applies only when the extra is missing.
				long nMaxAgeInMillis = intent.getLongExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", (60 * 60 * 24 * 1000));	// default = 24 hrs

				if((strFilename != null) && (!"".equals(strFilename))) {
					Playlist playlist = loadPlaylist(strFilename, nMaxAgeInMillis);

					// Cancellation wins even over a playlist that loaded; the expander check also
					// covers one left cancelled by an earlier EXPAND.
					if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(strFilename, null);
					}
					else if(playlist != null) {
						broadcastPlaylistLoaded(strFilename, playlist);
					}
					else {
						// Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
						// the loader failed or was cancelled without setting one.
						Intent i = new Intent();

						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", strFilename);

						localBroadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(strFilename, null);
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(strAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean nErrorExpanding = true;
				Playlist playlistExpanded = null;
				// Snapshot, so a concurrent setLoadedPlaylist cannot swap the source mid-expand.
				final Playlist playlistToExpand = loadedPlaylist;

				if(playlistToExpand != null) {
					Intent i;
					String strPlaylistID = playlistToExpand.id;
					// A missing id reads as 0; any 0 skips expansion and nErrorExpanding stays
					// true, giving ERROR_EXPANDING.
					int fileResID = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int fileTypesResID = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String strFilename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

					// if playlist file name specified and saving requested then expanded playlist
					// will be saved after expanding
					boolean nSaveAfterExpanding = ("".equals(strFilename)) ? false : intent.getBooleanExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistToExpand.id);
					}
					else if(playlistToExpand != null) {
						Resources res = getResources();

						if(res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

							if(playlistExpander != null &&
									fileResID != 0 && titlesResID != 0 &&
									descriptionsResID != 0 && fileTypesResID != 0) {
								String[] entries = res.getStringArray(fileResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] fileTypes = res.getStringArray(fileTypesResID);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;

								// A null result from build is treated as an expansion error.
								playlistExpanded = playlistExpander.expand(entries, titles, descriptions, fileTypes).build();

								if(playlistExpanded == null)
									nErrorExpanding = true;
								else
									nErrorExpanding = false;
							}
						}
					}

					// Checks run in order: an early cancel, then a cancel during expansion, then
					// failure, then success.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported as cancelled above
					}
					else if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, strPlaylistID);
					}
					else if(nErrorExpanding) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, strPlaylistID);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// alert AudioService that the playlist was expanded
						AudioService.onPlaylistExpanded(playlistExpanded);

						if(playlistExpanded != null) {
							i = new Intent();

							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the source so a later SAVE writes the expanded playlist.
							loadedPlaylist = playlistExpanded;

							i.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

							localBroadcastManager.sendBroadcast(i);
						}

						// if requested then save expanded playlist
						if(nSaveAfterExpanding)
							savePlaylist(playlistExpanded, strFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(strAction)) {
				setStatus(PlaylistStatus.SAVING);

				final String strFilename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

				// Saves whatever loadedPlaylist holds; null when nothing was loaded, which yields
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, strFilename);
			}
			else if((getActionPrefix() + "action.CANCEL").equals(strAction)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(final String strFilename, Playlist playlist) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// remember loaded playlist so it can be expanded later
		loadedPlaylist = playlist;

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", strFilename);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if(intent != null) {
			String strAction = intent.getAction();

			// handle cancel immediately instead of waiting for queued work
			if((getActionPrefix() + "action.CANCEL").equals(strAction)) {
				cancelled = true;

				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				if(playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which cancels any pending or running
				// loader and expander again.
				stopSelf();
			}
		}

		// Every intent, CANCEL included, still goes to super and is queued; CANCEL then does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startID);
	}
}
