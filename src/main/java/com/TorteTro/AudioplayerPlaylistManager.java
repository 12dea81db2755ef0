/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load reads a playlist file, can reject it as
 * stale by age, and stores it in the static currentPlaylist. Expand builds a new playlist from
 * four string-array resources plus the metadata of currentPlaylist and can then save it; save
 * writes currentPlaylist to a file. Every status change goes through setStatus, which also commits
 * it to private SharedPreferences so the static helpers can query it from any ContextWrapper.
 * Cancel is intercepted in onStartCommand on the main thread, where it sets cancelRequested and
 * marks the active loader and expander as cancelled.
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

public class AudioplayerPlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.TorteTro.Audioplayer_1589322352_d569a54d49";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

	/**
	 * Extras use a prefix without PACKAGE_NAME, unlike actions and the preferences file name.
	 */
	private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.";
	
	/**
	 * Request actions for onHandleIntent; CANCEL is also intercepted in onStartCommand before it
	 * is queued.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this app's process
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name() at send time; receivers can turn it back into the enum with
	 * valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	

	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	
	/**
	 * volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives a single request and service instance; load and expand replace it,
	 * and save reads it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status set; the same value is persisted under PREFS_KEY_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context caller, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, caller, AudioplayerPlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
    	// Kept in the field rather than a local so that a cancel or onDestroy can reach the
    	// running load.
    	fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			fileLoader.load(this, fileName);
			// A cancelled or failed load returns null without changing status, so the status stays
			// LOADING unless the caller detects cancellation.
			if (fileLoader.isCancelled()
					|| fileLoader.hasFailed()) {
				return playlist;
			}
			long age = now - fileLoader.timestamp;
			// Example: with a max age of 86400000 ms and a file stamped 90000000 ms before now,
			// age exceeds the limit and the result is STALE; a negative age, meaning a timestamp
			// after now, is stale too.
			if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = fileLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller broadcasts ACTION_PLAYLIST_LOADED.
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
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences savedPlaylists = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedPlaylists != null) {
            if (savedPlaylists.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(savedPlaylists.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
    	}
        return status;
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty file name writes nothing and ends in ERROR_SAVING with an
	 * ACTION_ERROR broadcast; success ends in SAVED and ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {

		boolean error = false;
		if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so a cancel can mark it; onDestroy leaves it running while
			// status is SAVING.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			} else try {
				fileLoader.save(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFileName);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
	}
	
	
	private void broadcastPlaylistSaved(String saveFileName) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, saveFileName);
		broadcastManager.sendBroadcast(i);
	}
	
	
	/**
	 * commit() writes synchronously, so the status is stored before the caller moves on to its
	 * next step or broadcast.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences savedPlaylists = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedPlaylists != null) {
            SharedPreferences.Editor editor = savedPlaylists.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
    	}
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * A constructor is required, and must call the super {@link IntentService#IntentService(String)}
	 * constructor with a name for the worker thread.
	 */
	public AudioplayerPlaylistManager () {
		super("Audioplayer_1589322352_d569a54d49_PlaylistManager");
	}

	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance but report whatever status was last written.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast in this class depends on this being set before onHandleIntent runs.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING
				&& fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * @param intent the value passed to the {@link #startService(Intent)} method. This may be null
	 * if the service is being restarted after its process has gone away and
	 * it had previously returned anything except {@link android.app.Service#START_STICKY_COMPATIBILITY} or
	 * {@link android.app.Service#START_STICKY}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation, so later early returns that leave status untouched report
			// LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day, 24*60*60*1000 = 86400000 ms, when the extra is absent.
			final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24*60*60*1000);
			Playlist playlist;
			playlist = null;
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			} else {
				playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
				// The flag is checked as well as loader state because loadPlaylist creates a new
				// loader, so a cancel that came earlier may only show in cancelRequested.
				if (cancelRequested ||
						(fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
			}
			
			// The NOT_LOADED broadcast carries the status, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can tell why.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(i);
				return;
			}
			
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, fileName);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist, resultPlaylist;
			// Expansion starts from the playlist left by an earlier load, expansion or
			// setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING.
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currentPlaylistId = playlist.id;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test and is then rejected by savePlaylist; an empty one
			// turns saving off.
			final boolean saveAfterExpanding =
					!"".equals(saveFileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			resultPlaylist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					// If any of the four resource ids is left at its default of 0, expansion is
					// skipped, resultPlaylist stays null and ERROR_EXPANDING follows.
					if (expander != null &&
							filesResId != 0 && titlesResId != 0 &&
							descriptionsResId != 0 && trackTypesResId != 0) {
						String[] playlistUrls = r.getStringArray(filesResId);
						String[] playlistTitles = r.getStringArray(titlesResId);
						String[] playlistDescriptions = r.getStringArray(descriptionsResId);
						String[] playlistTrackTypes = r.getStringArray(trackTypesResId);
						// The expander constructor takes only id and name, so the rest of the
						// source playlist's metadata is copied here.
						expander.description = playlist.description;
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.category = playlist.category;
						resultPlaylist = expander.expand(playlistUrls, playlistTitles, playlistDescriptions, playlistTrackTypes)
								.build();
					}
				}
			}
			
			// Cancellation is checked before the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else if (resultPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(resultPlaylist);
			}
			
			if (resultPlaylist != null) {
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = resultPlaylist;
				i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
				broadcastManager.sendBroadcast(i);

				// The save runs in the same request after the EXPANDED broadcast, moving status on
				// through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(resultPlaylist, saveFileName);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// This local shadows the static field but holds the same value.
			Playlist currentPlaylist = getCurrentPlaylist();
			savePlaylist(currentPlaylist, saveFileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			//nothing
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread right away, while queued
			// intents wait behind the one now running.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional; the status is always present.
	 */
	private void broadcastError(String fileName, String currentPlaylistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (currentPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
}
