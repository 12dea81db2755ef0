/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static readStatus, isExpanding and
 * related checks can see progress from any component. A load reads a Playlist.PlaylistFile,
 * rejects it as stale when it is older than the requested age, and stores the result in the static
 * currentPlaylist. An expand builds a fuller playlist from that current one plus four string-array
 * resources and can save it afterwards, so a load or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread, which marks the reader and expander
 * cancelled for the worker to check after its step returns.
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
 * 
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582324044_e5aa3f0a91_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status under the STATUS key;
	 * readStatus and saveStatus must use the same name.
	 */
	private static final String PREFS = "com.TorteTro.Audioplayer_1582324044_e5aa3f0a91.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Request actions are built on this prefix while request extras use the shorter EXTRA_PREFIX,
	 * so senders must use these exact constants rather than rebuild the keys.
	 */
	private static final String ACTION_PREFIX = "com.TorteTro.Audioplayer_1582324044_e5aa3f0a91.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.";

    // Actions this service handles.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * The broadcast extras reuse the request extra keys, so a receiver reads the filename,
     * playlist id and status under the same names a caller uses to send them.
     */
    private static final String BROADCAST_EXTRA_FILENAME = EXTRA_FILENAME;
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST_ID;
    private static final String BROADCAST_EXTRA_STATUS = EXTRA_STATUS;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the reader or writer of the most recent load or save.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    /**
     * Set by each expand request that gets past the cancel check, and cancelled from the main
     * thread the same way as playlistIo.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request in onStartCommand; the worker reads it after a load and before
     * an expand to report a cancelled outcome.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last status passed to setStatus; broadcasts put its name in their status extra,
     * and onDestroy checks it to keep an in-progress save from being cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit start intent for a load; the max age of 0 turns off the staleness check
	 * in loadPlaylist, so any file that is read completely is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582324044_e5aa3f0a91_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist only when the file is read completely and is fresh enough; in
     * every other case it returns null and leaves the reason in status, which the load branch of
     * onHandleIntent forwards in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // A new reader replaces the field on each load so that a cancel from onStartCommand
        // reaches the reader for this request.
        playlistIo = new Playlist.PlaylistFile();

        if (playlistIo != null) {

            try {
                // The clock is read before the file is read, so the time the read itself takes
                // does not count toward the age.
                long now = System.currentTimeMillis();

                playlistIo.load(this, filename);

                // A cancelled or failed read leaves the status unchanged.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long age = now - playlistIo.timestamp;

                    // A positive maxAge rejects both a file older than it and one whose timestamp
                    // lies in the future; for example with maxAge 86400000 and a timestamp
                    // 90000000 ms before now, age is 90000000, which exceeds the limit, so status
                    // becomes STALE and null is returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist before the caller sends its
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than as a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, giving UNKNOWN when nothing has been stored yet;
     * it works from any component's context because the value lives in SharedPreferences rather
     * than in this service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Static so the playlist survives between requests and across service instances; load and
     * expand replace it on success, while save and expand read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    private LocalBroadcastManager broadcastManager;

	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Audioplayer_1582324044_e5aa3f0a91_PlaylistManager() {

		super("Audioplayer_1582324044_e5aa3f0a91_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

        // Obtained here, before any request reaches onHandleIntent, because every result path
        // broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {

        // An in-flight read is marked cancelled on destruction, but not while status is SAVING, so
        // a save in progress is left alone; the expander is cancelled either way.
        if ((status != PlaylistStatus.SAVING)
                && (playlistIo != null)) {

            if (playlistIo.isPending() || playlistIo.isRunning()) {
                playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			// Each of load, expand and save sets an in-progress status first and finishes with at
			// least one broadcast; a cancel intent does nothing here.
			String action = intent.getAction();

            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // An absent or empty filename fails at once with ERROR_LOADING and no file access;
                // broadcastError then omits the filename extra only when it was null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a load cancelled by a cancel
                    // request is reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || ((playlistIo != null) && playlistIo.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {

                        // Reached when the file was stale, missing or unreadable, or the read
                        // failed without an exception; the status extra tells the receiver which,
                        // with LOADING meaning the last case.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes current so later expand and save
                            // requests work on it.
                            currentPlaylist = playlist;

                            broadcast.putExtra(BROADCAST_EXTRA_FILENAME,
                                    filename);
                            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; with none set the request fails with
                // ERROR_EXPANDING and an error broadcast that carries neither filename nor id.
                Playlist pf = currentPlaylist;

                if (pf == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    int titlesResId = 0;// Short titles array.
                    int filesResId = 0;// Files array.
                    int descriptionsResId = 0;// Long descriptions array.
                    int trackTypesResId = 0;// Track type array.

                    boolean save = false;
                    String filename = "";

                    String playlistId = pf.id;

                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the caller sets the save flag and the filename is
                    // not the empty string; a missing filename gives null here, which still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pf.id);
                        return;
                    }
                    else if (pf == null) {
                        playlist = null;
                    }
                    else {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(pf.id, pf.name);
                            // All four array resource ids must be non-zero, 0 being the default
                            // when an extra is missing; if any is 0, playlist stays null and the
                            // request ends with ERROR_EXPANDING.
                            if (expander != null &&
                                    filesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The source playlist's author, description, category and artwork
                                // are copied onto the expander so the expanded playlist keeps
                                // them.
                                expander.author = pf.author;
                                expander.description = pf.description;
                                expander.category = pf.category;
                                expander.artwork = pf.artwork;

                                playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancel that arrived during expansion wins over any result, so nothing is
                    // broadcast as expanded and currentPlaylist is left as it was.
                    if ((expander != null)
                            && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent broadcast = new Intent();
                            if (playlist != null) {
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the source as current, so a later
                                // save request writes the expanded version.
                                currentPlaylist = playlist;

                                broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the expanded broadcast, so receivers get the
                            // expanded broadcast first and then a saved or error broadcast for the
                            // file.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // A save request always writes the current playlist; with none set, or without a
                // filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
		}
	}

    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus(STATUS, status);
    }

    /**
     * Shared by the save request and by expand-then-save; on success status ends at SAVED and a
     * saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistIo with the writer means onDestroy and a cancel now see this
            // writer; onDestroy leaves it alone while status is SAVING, but a cancel request still
            // marks it cancelled.
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo != null) {

                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The error broadcast always carries the current status name, so callers run setStatus first;
     * load and save errors pass a filename and expand errors pass a playlist id, and each extra is
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = this.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any following broadcast is sent and a receiver calling readStatus sees
                // it.
                editor.commit();
            }
        }
    }

    /**
     * Returns the static playlist shared with the load, expand and save paths; it is null until a
     * successful load, an expansion or a setCurrentPlaylist call sets it.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {

        /*
         * Cancel the running work right away instead of waiting
         * for the cancel intent to reach the worker thread.
         */

        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (playlistIo != null) {

                playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // Stopping the service also leads to onDestroy, which runs its own cancellation checks
            // on the reader and expander.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true if the saved status shows a playlist-expanding operation.
     * @param ctxWrapper A ContextWrapper object.
     * @return True if the saved status shows a playlist-expanding operation.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {

        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the saved status shows a playlist-loading or playlist-expanding operation.
     * @param ctxWrapper A ContextWrapper object.
     * @return True if the saved status shows a playlist-loading or playlist-expanding operation.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {

        PlaylistStatus status = readStatus(ctxWrapper);

        // Both this and isSavingOrExpanding read the persisted value, so they reflect the last
        // status written by any instance, including one left behind by a service that stopped
        // mid-operation.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the saved status shows a save-playlist or playlist-expanding operation.
     * @param ctxWrapper A ContextWrapper object.
     * @return True if the saved status shows a save-playlist or playlist-expanding operation.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {

        PlaylistStatus status = readStatus(ctxWrapper);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

}
