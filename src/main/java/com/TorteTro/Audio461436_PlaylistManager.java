/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through local broadcasts. Every step writes a
 * PlaylistStatus name into a private SharedPreferences file, so other components can poll progress
 * through the static readStatus helpers without binding to the service. A successful load or
 * expand stores the playlist in a static field that later SAVE and EXPAND requests read. CANCEL
 * intents are acted on in onStartCommand on the calling thread, so they can flag work that is
 * already running instead of waiting in the queue behind it.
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

public class Audio461436_PlaylistManager extends IntentService {
	public Audio461436_PlaylistManager() {
		super("Audio461436_PlaylistManager");
	}
	
	/**
	 * Callers append action and broadcast names to this prefix, and the preferences file name is
	 * the prefix without its trailing dot.
	 */
	public static String getPrefix() {
    	return "com.TorteTro.Audio461436.PlaylistManager.";
    }
	
	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
	        context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
	        		Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
    	return result;
    }
	
	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because one EXPAND request can also save
	 * its result.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static, so it outlives the service instance between requests; set after a successful load or
	 * expand and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only the CANCEL branch sets this, and nothing here clears it, so it affects every later
	 * request handled by the same instance.
	 */
	private volatile boolean cancelled;	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A non-positive maxAgeMillis accepts a file of any age; otherwise the age must fall in
	 * 0..maxAgeMillis, e.g. with one day (86400000) a file stamped two hours earlier has age
	 * 7200000 and is FRESH, while a future timestamp gives a negative age and STALE. Returns null
	 * when stale, missing, unreadable, cancelled or failed; the last two leave the status at
	 * LOADING for the caller to sort out.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Read before loading, so the time the load takes does not add to the playlist's
				// age.
				long currentTime = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAge = currentTime - playlistFile.timestamp;
					if (maxAgeMillis <= 0) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
					}
					else if ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else { // the playlist is stale
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Reached only for a fresh playlist, since the stale branch returns early.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// A missing or empty filename is reported as ERROR_SAVING with a possibly null filename,
		// and nothing is written.
		if ((playlist == null) || (filename == null) || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted value in step, so broadcasts and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);		
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs =
    	        this.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously, so the new status is readable by the time the next
	    		// step or broadcast happens.
	    		editor.commit();
	        }
	    }
    }
	
	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");      
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.ERROR");      
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so setStatus must run before each broadcastError call.
        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
        	localIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(localIntent);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
        // A file operation is left alone while saving, so a save in progress is not cut short;
        // pending or running loads are marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
        		(playlistFile.isPending() || playlistFile.isRunning())) {
        	playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
		
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued; the CANCEL intent is still passed
		// to super, so it later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();      
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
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
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
				// Without this extra a playlist older than one day counts as stale;
				// createLoadIntent sends 0 instead, which accepts any age.
				long maxAgeMillis = intent.getLongExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if ((filename != null) && !filename.equals("")) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null test, because a cancelled load also returns null and
					// would otherwise be broadcast as not loaded.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
					        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");      
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        setCurrentPlaylist(playlist);
					        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
					        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        broadcastManager.sendBroadcast(localIntent);
				        }
					}
					else {
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the file failed without an exception.
						Intent localIntent = new Intent();
				        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");      
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
				        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
				        broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action)) {
				// Expands the current playlist using four string-array resource ids from the
				// intent; 0 is the default for a missing extra.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = getCurrentPlaylist();
				String sourcePlaylistId = null;
				boolean saveAfterExpanding = false;
				
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					
					int filesResId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, e.g. SAVE_AFTER_EXPANDING true with no
					// FILENAME extra leads savePlaylist to report ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							"com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							// If any of the four ids is 0, expansion is skipped and playlist stays
							// null, which ends in ERROR_EXPANDING.
							if (playlistExpander != null &&
									filesResId != 0 && titlesResId != 0 &&
									descriptionsResId != 0 && trackTypesResId != 0) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.artwork = sourcePlaylist.artwork;
								
								playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypeNames).build();
						    }
						}
					}
			    }
				
				if ((sourcePlaylist != null) && (playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Given the expanded playlist, while broadcast receivers get the expanded
					// playlist's id.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent localIntent = new Intent();
				        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");      
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        setCurrentPlaylist(playlist);
				        localIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        broadcastManager.sendBroadcast(localIntent);
			        }
					// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
					// with its own broadcast.
					if (saveAfterExpanding) {
						final String filename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action)) {
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
				             intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME"));
			}
			else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// do nothing; this is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null,
				context, Audio461436_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
