/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, in onHandleIntent. Each step records a PlaylistStatus in the instance field
 * and in private SharedPreferences, so static helpers such as readStatus and isExpanding can
 * report progress to other components. The resulting playlist sits in a static field that expand
 * and save both read, so a load or setSharedPlaylist must come first. Outcomes go out as local
 * broadcasts carrying filename, status or playlist id extras, and cancel requests skip the queue
 * through onStartCommand.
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

public class Audio589040_PlaylistManager extends IntentService {

	private static final String SHARED_PREFS = "com.TorteTro.Audio589040.PlaylistManager";
	/**
	 * Actions and broadcasts use the prefix from getActionPrefix(), while the extras use a
	 * different fixed prefix, so receivers must match these exact strings.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static Playlist sharedPlaylist; // playlist shared with the activities; loaded, expanded and saved by this service
	
	private volatile Playlist.PlaylistFile playlistFile; // reference to class that manages file being loaded or saved
	/**
	 * Written on the worker thread; volatile makes those writes visible to onStartCommand and
	 * onDestroy, which run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander; // expander in progress, kept so that it can be cancelled when ACTION_CANCEL is received
	private volatile boolean cancelled = false; // set when ACTION_CANCEL is received; cancels any expanding in progress
	/**
	 * Set in onCreate, so every broadcast below relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * build an Intent instructing Audio589040_PlaylistManager to load a playlist specified by FILENAME from a playlist file
	 * @param context
	 * @param filename - name of xml playlist file
	 */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent; passing it to startService queues it for onHandleIntent.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio589040_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check in loadPlaylist()
    return intent;
  }

  /**
	 * load a Playlist object from a playlist file
	 * @param filename - name of xml playlist file
	 * @param maxAgeMillisecs - if positive, a playlist file older than this is reported as stale and not read
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
  	// Kept in the field, not a local, so onStartCommand and onDestroy can mark this load cancelled
  	// while it runs.
  	playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long currentTimeMillisecs = System.currentTimeMillis();

	  	playlistFile.load(this, filename);

	  	if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
  			// nothing to read
  			if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		  } else {
        // a playlist file older than maxAgeMillisecs is stale
        long playlistAgeMillisecs = currentTimeMillisecs - playlistFile.timestamp;
  			// With maxAgeMillisecs 86400000 and a file two days old, the age 172800000 exceeds it,
  			// so the status is STALE and the playlist is not read; a negative age, from a
  			// timestamp in the future, is stale too, and a maxAgeMillisecs of 0 turns the check
  			// off.
  			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs<0 || playlistAgeMillisecs>maxAgeMillisecs)) {
  				setStatus(PlaylistStatus.STALE);
  			} else {
          playlist = playlistFile.getPlaylist(this);

  				setStatus(PlaylistStatus.FRESH);
  				AudioService.onPlaylistLoaded(playlist);
        }
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay first to
			// record NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		// Null when the file is stale, missing, unreadable, cancelled or has errors. A cancel leaves
		// the status unchanged, for the caller to report as CANCELLED_LOADING.
		return playlist;
	}

	/**
	 * Reads the name stored by saveStatus and returns UNKNOWN when none is stored; Enum.valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
  /**
   * Called from the static initializers above, so it must stay static.
   */
  static public String getActionPrefix() {
    return "com.TorteTro.Audio589040.PlaylistManager.";
  }

  /**
   * ACTION_EXPAND and ACTION_SAVE work on whatever playlist is held here when their intent runs.
   */
  static void setSharedPlaylist(Playlist aPlaylist) {
		sharedPlaylist = aPlaylist;
	}

	/**
	 * @param playlist
	 * @param filename - name of xml playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING
		// instead.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path calls this directly; while SAVING is set,
		// onDestroy leaves the file operation running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError's status extra, and the preference feeds readStatus in other
	 * components; both must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
  	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(broadcastIntent);
	}

  private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				edit.commit();
			}
		}
	}

  /**
   * The status extra reports the current field, so each caller calls setStatus with the cause
   * before calling this.
   */
  private void broadcastError(String filename, String aPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (aPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);

    broadcaster.sendBroadcast(broadcastIntent);
  }

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Based on the persisted status, so the answer reflects the last setStatus, not whether this
	 * service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
  	boolean expanding = false;
  	PlaylistStatus status = readStatus(context);
  	expanding = (status == PlaylistStatus.EXPANDING);
  	return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
  	boolean loadingOrExpanding = false;
  	PlaylistStatus status = readStatus(context);
  	loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  	return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
  	boolean savingOrExpanding = false;
  	PlaylistStatus status = readStatus(context);
  	savingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  	return savingOrExpanding;
	}

	public Audio589040_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio589040_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving, a pending or running file operation is marked CANCELLED; the expander
		// below is cancelled in every case.
		if (status != PlaylistStatus.SAVING) { // if saving, just continue saving even though instance is going to be destroyed
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		if (theIntent != null) {
			final String action = theIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day, 86400000 ms; createLoadIntent
				// always puts 0, so its intents skip the age check.
				final long maxAgeMillisecs = theIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
  				broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	  				broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					} else {
				    if (playlist != null) {
				    	
							Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  				// The shared playlist is replaced before the broadcast is sent, so
		  				// receivers that call getSharedPlaylist see the new one.
		  				Audio589040_PlaylistManager.setSharedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
	
				    }
				  }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist sharedPlaylist = Audio589040_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sharedPlaylist.id;

				// A missing resource id reads as 0, and any 0 skips expansion, leaving playlist
				// null and reporting ERROR_EXPANDING.
				int filesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = theIntent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, but a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // A cancel already received by this instance ends the request before any resources are
        // read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sharedPlaylist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
					// Stored in the field before expanding, so onStartCommand or onDestroy can
					// cancel it mid-expansion.
					expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
					if (expander != null &&
							filesResId != 0 && titlesResId != 0 &&
							descriptionsResId != 0 && trackTypesResId != 0) {
						// copy the playlist's fields to the expander
						String[] arrFiles = resources.getStringArray(filesResId);
						String[] arrTitles = resources.getStringArray(titlesResId);
						String[] arrDescriptions = resources.getStringArray(descriptionsResId);
						String[] arrTrackTypes = resources.getStringArray(trackTypesResId);
						
						// Metadata comes from the shared playlist; tracks come only from the four
						// resource arrays.
						expander.description = sharedPlaylist.description;
						expander.link = sharedPlaylist.link;
						expander.author = sharedPlaylist.author;
						expander.artwork = sharedPlaylist.artwork;

						playlist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
					}
          }
				}
        // Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING even
        // if a playlist was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	  			broadcastError(null, playlistId);
				} else {
					// EXPANDED is recorded first; a following save then moves the status to SAVING
					// and to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (playlist != null) {
						Audio589040_PlaylistManager.setSharedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist as it stands, whether it came from a load, an
				// expansion or setSharedPlaylist.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio589040_PlaylistManager.getSharedPlaylist();
				String filename = theIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

  // handles a cancel request at once, before the queued intents are processed
  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every startService call before the intent is queued, so a
		// cancel takes effect while earlier intents are still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marks the load in progress as cancelled; loadPlaylist and onHandleIntent check
				// this through isCancelled().
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
