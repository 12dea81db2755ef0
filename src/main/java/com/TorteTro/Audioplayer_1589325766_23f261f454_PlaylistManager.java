/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding
 * methods can query it from any Context. A playlist that loads or expands successfully is kept in
 * a static field, and EXPAND and SAVE read that field, so they need a prior LOAD or a
 * setLoadedPlaylist call. Cancel requests bypass the queue in onStartCommand and set flags that
 * the running operation checks.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589325766_23f261f454_PlaylistManager extends IntentService
{
	public static final String SHARED_PREFS_FILE =
		"com.TorteTro.Audioplayer_1589325766_23f261f454.PlaylistManager";
	
	/**
	 * Actions and broadcast actions share this prefix, which getActionPrefix exposes.
	 */
	private static final String sActionPrefix = "com.TorteTro.Audioplayer_1589325766_23f261f454.PlaylistManager.";
	
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String sExtraPrefix = "com.TorteTro.PlaylistManager.";
	
	public static final String ACTION_LOAD =
		sActionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND =
		sActionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE =
		sActionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL =
		sActionPrefix + "action.CANCEL";
	
	public static final String EXTRA_FILENAME =
		sExtraPrefix + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		sExtraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		sExtraPrefix + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		sExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Maximum age in milliseconds of a stored playlist for LOAD; a missing extra means one day,
	 * and 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		sExtraPrefix + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * These four resource IDs name string arrays used by EXPAND; if any is 0, nothing is expanded
	 * and the result is ERROR_EXPANDING.
	 */
	public static final String EXTRA_FILES_RES_ID =
		sExtraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		sExtraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		sExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		sExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String ACTION_ERROR =
		sActionPrefix + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED =
		sActionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED =
		sActionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		sActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String SHARED_PREFS_KEY_STATUS =
		"STATUS";
	
	/**
	 * Static, so it outlives each service instance; it is set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and replaces these objects.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by a cancel request, it is never reset on this instance; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1589325766_23f261f454_PlaylistManager()
	{
		super("Audioplayer_1589325766_23f261f454_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this, and onCreate runs before the first onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a load or expand operation that is still running.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// LOAD moves to LOADING, then to ERROR_LOADING, CANCELLED_LOADING or whatever
			// loadPlaylist set, and exactly one broadcast follows.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which accepts a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && ! "".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillis);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins even when a playlist was returned, so a cancel arriving
				// between load() and this check still reports an error.
				if (cancelled ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// A null playlist can mean not found, stale, failed or an I/O error;
					// EXTRA_STATUS carries whichever status loadPlaylist last set, for example
					// STALE or NOT_FOUND.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND rebuilds the loaded playlist from four string-array resources, publishes
				// the result and may then save it.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = getLoadedPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (originalPlaylist != null)
				{
					playlistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even if the extra is true; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						final Resources resources = getResources();
						if (originalPlaylist != null && resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null &&
									filesResId != 0 && titlesResId != 0 &&
									descriptionsResId != 0 && trackTypesResId != 0)
							{
								final String[] audioFiles = resources.getStringArray(filesResId);
								final String[] audioTitles = resources.getStringArray(titlesResId);
								final String[] audioDescrs = resources.getStringArray(descriptionsResId);
								final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = originalPlaylist.title;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.artwork = originalPlaylist.artwork;
								// expand() runs on this worker thread and can be cancelled from
								// onStartCommand or onDestroy through the playlistExpander field.
								expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescrs, audioTrackTypes).build();
							}
						}
					}
					// Checked after build(), so a cancel that arrives during expand() discards
					// the expanded result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						// broadcastPlaylistExpanded also replaces loadedPlaylist with the expanded
						// playlist, so later SAVE requests write that one.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// The save sends its own PLAYLIST_SAVED or ERROR broadcast after the
						// EXPANDED one.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist is loaded, so playlistId is still null and the error broadcast
					// carries no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever loadedPlaylist holds; if it holds nothing, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Handles a cancel request as soon as it arrives, before it is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each Intent arrives, so a cancel reaches the operation
		// running on the worker thread instead of waiting behind it. Calling stopSelf() without a
		// start ID asks for the whole service to stop.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// Stop the playlist file operation, if applicable.
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			// Stop the expand operation, if applicable.
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still handed to the superclass for queueing, and onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Responsible for creating an Intent with the given params.
	 * @param ctx The Context (cannot be <code>null</code>, but will not be checked).
	 * @param filename The filename of the playlist to load (cannot be <code>null</code>, but will not be checked).
	 * @return The Intent with the given params.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
		final Intent loadIntent =
			new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589325766_23f261f454_PlaylistManager.class);
		loadIntent
			.putExtra(EXTRA_FILENAME, filename);

		// 0 disables the age check in loadPlaylist, so a playlist of any age is accepted.
		loadIntent
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Loads the playlist from the given file, unless it is older than maxAgeMillis.
	 * 
	 * @param filename
	 * @param maxAgeMillis Not checked if 0 or less.
	 * @return The loaded playlist, or <code>null</code>.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can cancel this load while it
		// runs.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before load(), so time spent opening does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null without changing the status, so it stays
				// LOADING unless onHandleIntent then sees the cancellation.
				if (! (playlistStore.isCancelled() || playlistStore.hasFailed()))
				{
					final long age = now - playlistStore.timestamp;
					// Example: with maxAgeMillis of 86,400,000 (one day) and a timestamp
					// 90,000,000 ms before now, age exceeds the limit and the result is STALE; a
					// timestamp in the future gives a negative age and is STALE too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param ctx Cannot be <code>null</code>.
	 * @return the <b>PlaylistStatus</b> last saved to SharedPreferences, or UNKNOWN if there is none.
	 */
	static PlaylistStatus readStatus (final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			ctx.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
			status = PlaylistStatus
				.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix()
	{
		return sActionPrefix;
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist)
	{
		Audioplayer_1589325766_23f261f454_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * @param ctx Cannot be <code>null</code>.
	 * @return Whether an <b>expand</b> operation is *currently* active or not.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx Cannot be <code>null</code>.
	 * @return Whether a <b>load/expand</b> operation is *currently* active or not.
	 */
	static boolean isLoading(final ContextWrapper ctx)
	{
		// EXPANDING counts here and in isSaving alike, because all three checks read the same
		// single stored status.
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctx Cannot be <code>null</code>.
	 * @return Whether a <b>save/expand</b> operation is *currently* active or not.
	 */
	static boolean isSaving(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null ||
			filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in the field like a load: onDestroy leaves it alone while the status is SAVING,
			// but a CANCEL request still marks it cancelled.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
				return;
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Writes the field and the preference together, so the static queries see the same value as
	 * broadcastError and broadcastPlaylistNotLoaded.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(SHARED_PREFS_KEY_STATUS, status);
	}

	private void saveStatusPref (final String key,
		final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously on this worker thread, so the new status is stored
				// before the next broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent playlistLoadedIntent =
			new Intent();
		playlistLoadedIntent.setAction(ACTION_PLAYLIST_SAVED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoadedIntent
			.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist)
	{
		final Intent playlistLoadedIntent =
			new Intent();
		playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers can already read the playlist through
		// getLoadedPlaylist; callers pass only non-null playlists here.
		loadedPlaylist = playlist;
		playlistLoadedIntent
			.putExtra(EXTRA_FILENAME, filename);
		playlistLoadedIntent
			.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}

	/**
	 * @param filename If <code>null</code>, will be omitted.
	 * @param playlistid If <code>null</code>, will be omitted.
	 */
	private void broadcastError(String filename, String playlistid)
	{
		final Intent playlistLoadedIntent =
			new Intent();
		playlistLoadedIntent.setAction(ACTION_ERROR);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, for example CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell the cause.
		playlistLoadedIntent
			.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistLoadedIntent
				.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null)
			playlistLoadedIntent
				.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}
	
	private void broadcastPlaylistNotLoaded (final String filename)
	{
		final Intent playlistLoadedIntent =
			new Intent();
		playlistLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoadedIntent
			.putExtra(EXTRA_STATUS, status.name());
		playlistLoadedIntent
			.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}

	private void broadcastPlaylistExpanded (final Playlist expandedPlaylist)
	{
		final Intent playlistLoadedIntent =
			new Intent();
		playlistLoadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (expandedPlaylist != null)
		{
			// The loaded playlist is replaced only when one is given; the broadcast is sent either
			// way, without an ID if the playlist is null.
			loadedPlaylist = expandedPlaylist;
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		}
		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}
	
}
