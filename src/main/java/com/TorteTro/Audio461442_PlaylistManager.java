/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll progress through the static readStatus
 * helpers. A successful load or expansion is stored in the static currentPlaylist, which the
 * expand and save actions read as their input. A cancel request is caught in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or expanding.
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

public class Audio461442_PlaylistManager extends IntentService 
{
	/**
	 * Written by the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * which is why this field and playlistExpander are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static final String actionPrefix = "com.TorteTro.Audio461442.PlaylistManager.";	
	private static final String extraPrefix = "com.TorteTro.PlaylistManager.";
	private static final String actionLoadPlaylist = actionPrefix + "action.LOAD";
	private static final String actionSavePlaylist = actionPrefix + "action.SAVE";
	private static final String actionCancelPlaylistLoad = actionPrefix + "action.CANCEL";
	private static final String actionExpandPlaylist = actionPrefix + "action.EXPAND";
	private static final String broadcastError = actionPrefix + "broadcast.ERROR";
	private static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String extraPlaylistFilename = extraPrefix + "extra.FILENAME";
	private static final String extraExpectedPlaylistMaxAgeMillis = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String extraSaveAfterExpansion = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String extraPlaylistResIdFiles = extraPrefix + "extra.FILES_RES_ID";  
	private static final String extraPlaylistResIdTitles = extraPrefix + "extra.TITLES_RES_ID";  
	private static final String extraPlaylistResIdDescriptions = extraPrefix + "extra.DESCRIPTIONS_RES_ID";  
	private static final String extraPlaylistResIdTrackTypes = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
	private static final String extraPlaylistStatus = extraPrefix + "extra.STATUS";
	private static final String preferenceFileName = "com.TorteTro.Audio461442.PlaylistManager";
	private static final String preferenceStatus = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it before
	 * they broadcast a result.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives each service instance; it holds the last loaded or expanded
     * playlist, which later expand and save intents use as their input.
     */
    private static Playlist currentPlaylist = null;
		
	public Audio461442_PlaylistManager() {
		super("Audio461442_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the age limit is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio461442_PlaylistManager.actionLoadPlaylist, null, context, 
				Audio461442_PlaylistManager.class);
		intent.putExtra(Audio461442_PlaylistManager.extraPlaylistFilename, filename); 
		intent.putExtra(Audio461442_PlaylistManager.extraExpectedPlaylistMaxAgeMillis, (long)0); 
		return intent;
	}
	/**
	 * The clock is read before the file loads, so the load time counts toward the age. For
	 * example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the result is
	 * STALE and null. A negative age, meaning a timestamp in the future, is also stale. If
	 * PlaylistFile reports cancellation or failure without throwing, null is returned and the
	 * status stays at whatever the caller set.
	 */
	private Playlist loadPlaylist(String filename, long expectedMaxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long currentMillis = System.currentTimeMillis();
				playlistFile.load(this, filename); 
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				    long timePassed = currentMillis - playlistFile.timestamp;
				    if (expectedMaxAgeMillis > 0) {
					    if ((timePassed < 0) || (timePassed > expectedMaxAgeMillis)) {
					        setStatus(PlaylistStatus.STALE);
					        return null;
					    }
				    }
					playlist = playlistFile.getPlaylist(this); 
					setStatus(PlaylistStatus.FRESH);
		            // AudioService gets the playlist here, before onHandleIntent updates
		            // currentPlaylist and sends the loaded broadcast.
		            AudioService.onPlaylistLoaded(playlist);			}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// log the error
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input ends in ERROR_SAVING and an error broadcast without touching any
		// file. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
		String errorFilename = filename;  
	    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(errorFilename, null);  
	    	return;
	    }
	    setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				// log the error
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(errorFilename, null); 
			}
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcastPlaylistSaved);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
		broadcast.putExtra(extraPlaylistFilename, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * The current status goes into the broadcast, so callers must call setStatus first for
	 * receivers to see the right failure. The filename and id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcastError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
		broadcast.putExtra(extraPlaylistStatus, status.name());  
		if (filename != null) {
			broadcast.putExtra(extraPlaylistFilename, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(extraPlaylistId, playlistId); 
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Returns the action prefix, not the extra prefix.
	 */
	public static String getPackagePrefix() {
		return actionPrefix;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	/**
	 * A missing key gives UNKNOWN. Enum.valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(preferenceFileName, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(preferenceStatus)) {
				status = PlaylistStatus.valueOf(prefs.getString(preferenceStatus, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * commit writes the value synchronously, so a readStatus call from another component sees the
	 * new status as soon as this returns.
	 */
	private void writeStatusPreference(String preferenceKey, PlaylistStatus preferenceValue) {
		SharedPreferences prefs = getSharedPreferences(preferenceFileName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceKey, preferenceValue.name());
				editor.commit();
			}
		}
	}
	/**
	 * Each status change goes to both the field used by the broadcasts and the preference read by
	 * the static query helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPreference(preferenceStatus, status);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio461442_PlaylistManager.currentPlaylist = playlist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. Otherwise a pending or running file load
		// is marked CANCELLED, and the expander is cancelled below.
		if (status != PlaylistStatus.SAVING) { 
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;  
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoadPlaylist.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraPlaylistFilename);
				// When the extra is absent, the age limit defaults to 86,400,000 ms (one day).
				// createLoadIntent always sends 0 instead.
				long expectedMaxAgeMillis = intent.getLongExtra(extraExpectedPlaylistMaxAgeMillis, 24*60*60*1000); 
				String errorFilename = filename;  
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(errorFilename, null); 
					return;
				}
				// load the file
				Playlist playlist = loadPlaylist(filename, expectedMaxAgeMillis);
				// This check runs after the load returns, so a cancel that arrives mid-load takes
				// precedence over any result, even a loaded playlist.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(errorFilename, null); 
					return;
				}
				// broadcast success or error
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(broadcastPlaylistLoaded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
						// currentPlaylist is set before sending, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(extraPlaylistFilename, filename);
						broadcast.putExtra(extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(broadcastPlaylistNotLoaded);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
					// Receivers learn the reason from the status: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if PlaylistFile failed without throwing.
					broadcast.putExtra(extraPlaylistStatus, status.name());  
					broadcast.putExtra(extraPlaylistFilename, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (actionExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get the current version of the playlist
				Playlist playlist = null;
				// Expansion builds on whatever playlist was last loaded or expanded. If there is
				// none, an error is broadcast with no filename or id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
					return;
				}
				String errorPlaylistId = basePlaylist.id;  
				// retrieve the resource ids from the intent
				int filesResId = intent.getIntExtra(extraPlaylistResIdFiles, 0);
				int titlesResId = intent.getIntExtra(extraPlaylistResIdTitles, 0);
				int descriptionsResId = intent.getIntExtra(extraPlaylistResIdDescriptions, 0);
				int trackTypesResId = intent.getIntExtra(extraPlaylistResIdTrackTypes, 0);
				String savePlaylistFilename = intent.getStringExtra(extraPlaylistFilename);  
				boolean saveAfterExpanding = false;
				// When the filename extra is absent, the save flag is still read. savePlaylist
				// then rejects the null filename with ERROR_SAVING.
				if (!"".equals(savePlaylistFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpansion, false);
				}
				// expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id); 
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the base playlist's id and title and copies its
						// description, category, author and artwork. The resource string arrays
						// supply the tracks.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null &&
								filesResId != 0 && titlesResId != 0 &&
								descriptionsResId != 0 && trackTypesResId != 0) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = basePlaylist.description;
							playlistExpander.category = basePlaylist.category;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.artwork = basePlaylist.artwork;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// broadcast success or error
				if (playlistExpander != null && playlistExpander.isCancelled()) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, errorPlaylistId); 
					return;
				}
				if (playlist != null) {
					// AudioService is notified before currentPlaylist is replaced and before the
					// expanded broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(broadcastPlaylistExpanded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
						currentPlaylist = playlist;
						broadcast.putExtra(extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the expanded broadcast, so the status then moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, errorPlaylistId); 
				}
			} else if (actionSavePlaylist.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(extraPlaylistFilename);
				savePlaylist(playlist, filename);
			} else if (actionCancelPlaylistLoad.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService handles intents one at a time in a queue, so a cancel must act here on
			// the main thread to reach a job that is already running. The intent is still passed
			// to super and later reaches onHandleIntent, where it does nothing.
			if (actionCancelPlaylistLoad.equals(action)) { 
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;  
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
