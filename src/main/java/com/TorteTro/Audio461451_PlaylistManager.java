/*
 * Runs playlist load, expand and save jobs as queued intents on the IntentService worker thread,
 * one at a time. Each phase is written as a PlaylistStatus both to a field and to a private
 * SharedPreferences file, so other components can poll it through the static readers, and each
 * outcome is announced by local broadcast. The last loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read. Cancel intents are caught in onStartCommand on the main thread,
 * where they flag the running loader or expander, and the worker checks those flags after each
 * blocking step.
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

public class Audio461451_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.TorteTro.Audio461451.PlaylistManager.";
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance while the process lives; replaced on a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the cancel path on the main
	 * thread read it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, so once a cancel arrives every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can mark the in-flight job cancelled from
	 * another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio461451_PlaylistManager() {
		super("Audio461451_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
	 * that extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent i = new Intent(
				ACTION_PREFIX +
					"action.LOAD",
				null,
				context,
				Audio461451_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS,
				(long)0);
		return i;
	}
	
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		// Assigned to the field before load starts so a cancel arriving mid-load can reach it.
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before the load, so age is measured from when loading began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return null;
			}
			if (loader.hasFailed()) {
				return null;
			}
			// Example: timestamp 1000 ms before now with maxAgeMillis 500 gives age 1000, which is
			// over the limit, so the result is STALE; a timestamp in the future gives a negative
			// age and is stale as well.
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0 &&
					(age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// AudioService hears of the playlist here, before onHandleIntent stores it and
			// broadcasts.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the same file and key that saveStatus writes and gives UNKNOWN while nothing is
	 * stored; a stored string that names no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.TorteTro.Audio461451.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(
					Audio461451_PlaylistManager.PREF_STATUS)) {
				String statusStr =
						prefs.getString(
								Audio461451_PlaylistManager.PREF_STATUS,
								PlaylistStatus.UNKNOWN.name());
				result = 
				PlaylistStatus.valueOf(
						statusStr);
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets callers seed the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While status is SAVING, onDestroy leaves the loader alone, so a write in progress is not
		// marked cancelled on shutdown.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the field before persisting, and callers set status before broadcastError, whose STATUS
	 * extra is taken from this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(
				BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(
						"com.TorteTro.Audio461451.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must cope with either
	 * extra being absent.
	 */
	private void broadcastError(String filename,
					String playlistId) {
		Intent i = new Intent();
		i.setAction(
				BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) ==
				PlaylistStatus.EXPANDING);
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
		// Every broadcast goes through this instance, so it has to exist before onHandleIntent
		// runs.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				loader != null) {
			if (loader.isPending() ||
				loader.isRunning()) {
				loader.state = 
						Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() ||
				expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so isLoadingOrExpanding already reports true
			// while the intent is validated.
			setStatus(PlaylistStatus.LOADING);
			String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null ||
					"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = 
					loadPlaylist(filename, maxAgeMillis);
			// A cancelled expander left over from an earlier EXPAND in this instance also turns
			// this load into CANCELLED_LOADING.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING
			// when the loader failed without throwing, because that path sets no status.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(
						BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local snapshot of the static field that shadows it, so the whole expansion works on
			// one playlist even if setCurrentPlaylist is called meanwhile.
			Playlist currentPlaylist =
					Audio461451_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String playlistId = 
						currentPlaylist.id;
				// Each resource id defaults to 0, and unless all four are non-zero no expansion
				// runs and the intent ends as ERROR_EXPANDING.
				int filesResId =
						intent.getIntExtra(
								EXTRA_FILES_RES_ID,
								0);
				int titlesResId =
						intent.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0);
				int descriptionsResId =
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);
				int trackTypesResId =
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
								0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, and !"".equals(null) is true, so the flag then rests
				// only on the extra and savePlaylist later reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// Stored in the field before expand runs so a cancel can reach it during
						// expansion.
						expander = 
								new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.title);
						if (expander != null &&
								filesResId != 0 && titlesResId != 0 &&
								descriptionsResId != 0 && trackTypesResId != 0) {
							String[] filesArray =
									r.getStringArray(
										filesResId);
							String[] titlesArray =
									r.getStringArray(
										titlesResId);
							String[] descriptionsArray =
									r.getStringArray(
										descriptionsResId);
							String[] trackTypesArray =
									r.getStringArray(
										trackTypesResId);
							// Carries the current playlist's metadata over to the expanded one.
							expander.description = currentPlaylist.description;
							expander.title = currentPlaylist.title;
							expander.author = currentPlaylist.author;
							expander.link = currentPlaylist.link;
							expandedPlaylist =
							expander.expand(filesArray, 
											titlesArray, 
											descriptionsArray,
											trackTypesArray).build();
						}
					}
				}
				// Checked after expand returns, because a cancel can arrive during expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static field is replaced and the
					// broadcast sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio461451_PlaylistManager.currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					// Runs after the EXPANDED broadcast, so status moves on to SAVING, then SAVED
					// or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// EXPAND with no current playlist broadcasts an error with neither filename nor
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist turns this into ERROR_SAVING plus an error
			// broadcast.
			setStatus(PlaylistStatus.SAVING);
			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the job on the worker; the cancel intent is still passed on and queued, and
	 * reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = 
							Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent,
				flags, startId);
	}
	
	/**
	 * Extra keys use a different prefix from the action and broadcast names built on
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME =
			"com.TorteTro.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.TorteTro.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX +
				"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX +
				"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX +
				"broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Key within the preferences file that both saveStatus and readStatus use.
	 */
	private static final String PREF_STATUS =
			"STATUS";
	private static final String EXTRA_FILES_RES_ID =
			"com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ACTION_LOAD =
			ACTION_PREFIX +
				"action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX +
				"action.EXPAND";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX +
				"action.CANCEL";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX +
				"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX +
				"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SAVE =
			ACTION_PREFIX +
				"action.SAVE";

}
