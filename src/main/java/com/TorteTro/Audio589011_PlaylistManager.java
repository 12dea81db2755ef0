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
 * Loads, saves and expands {@link Playlist}s.
 */
public class Audio589011_PlaylistManager extends IntentService {

    /**
     * volatile because onStartCommand() runs on the main thread and sets this loader's state to
     * CANCELLED while onHandleIntent() may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL in onStartCommand() and never cleared, so any request still queued on
     * this service instance sees it as true.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every change goes through setStatus(), which also writes it to shared preferences so other
     * components can read it with readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist(); only one Playlist is held at a time.
     */
    private static Playlist currentPlaylist;


    public Audio589011_PlaylistManager() {
        super("Audio589011_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} that asks this service to load the Playlist
     * from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589011_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist(), so the file loads however old
        // it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called before the service is being destroyed, to allow for cleanup before
     * the service is exited completely.
     */
    @Override
    public void onDestroy() {

        // An ongoing save is not cancelled when the service is destroyed; only a load, or a save
        // while status is not SAVING, is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Load a Playlist from disk.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the saved Playlist may be at most 86400000 ms (24 hours) old.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Check for bad parameters.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                // Cancellation is checked only after the load returns, so a cancelled request
                // reports CANCELLED_LOADING even if a Playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastLoaded(fileName, playlist);
                } else {
                    // The status that loadPlaylist() left (STALE, NOT_FOUND, ERROR_LOADING) is
                    // sent in EXTRA_STATUS.
                    broadcastNotLoaded(fileName);
                }

            }

            // Expand a Playlist.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current Playlist, which is to be expanded.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Get the parameters from the Intent, so the expansion can be
                // performed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test; savePlaylist() then reports ERROR_SAVING.
                boolean shouldSave = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If the user has already cancelled, don't even perform the
                // potentially lengthy operation of expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // Expand this Playlist. Whether the user requested to cancel is
                // checked at the end.
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so ACTION_CANCEL and onDestroy() can cancel it while
                        // expand() runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null &&
                                filesResId != 0 && titlesResId != 0 &&
                                descriptionsResId != 0 && trackTypesResId != 0) {
                            // All four resource IDs must be given: the default 0 is not a valid
                            // resource ID, so getStringArray() throws Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the playback settings so the expanded Playlist keeps them.
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand() discards the result here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded Playlist; currentPlaylist still refers to the old one
                    // until broadcastExpanded() replaces it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (shouldSave) {
                        // Runs after the EXPANDED broadcast, so receivers see the expansion before
                        // the SAVED or ERROR broadcast.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // Save a Playlist to disk.
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null current Playlist or missing file name is
                // reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            }

            // Cancel expansion, save or load of the Playlist.
            else {
                if (ACTION_CANCEL.equals(action)) {
                    // Nothing to do here: cancelling is handled in onStartCommand(),
                    // which sets the cancel flags and stops this service.
                }
            }
        }
    }

    /**
     * Used to stop expansion, save or load before the operation has completed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Sanity check.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() runs before the intent reaches the worker queue, so this takes
                // effect while another request is still being handled.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy(), which cancels whatever is still
                // running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued to onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The shared-preferences file name is derived from this, so changing it loses the stored
     * status.
     */
    private static final String PREFIX = "com.TorteTro.Audio589011.PlaylistManager.";

    /**
     * Prefix of the extras used with this service's actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.";

    /**
     * Send a request to Load the Playlist that is currently being used, to this
     * service.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Send a request to Expand the Playlist that is currently being used, to
     * this service.
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Send a request to Save the Playlist that is currently being used, to this
     * service.
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Send a request to Cancel any operation currently being performed by this
     * service, to this service.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Actions of the broadcasts sent by this service.
     */
    static final class Broadcast {

        static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

        static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

        static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

        static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

        static final String ERROR = PREFIX + "broadcast.ERROR";
    }

    /**
     * Used with {@link #ACTION_LOAD}: Maximum age in milliseconds that the
     * saved Playlist can be and still be loaded. Zero or less means no limit.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Used with {@link #ACTION_LOAD}: Name of the file to load the Playlist
     * from.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Used with {@link #ACTION_EXPAND}: The resource ID of an array of Strings
     * that contains one element per Track in the Playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Used with {@link #ACTION_EXPAND}: The resource ID of an array of Strings
     * that contains the Title of each Track in the Playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Used with {@link #ACTION_EXPAND}: The resource ID of an array of Strings
     * that contains the Description of each Track in the Playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Used with {@link #ACTION_EXPAND}: The resource ID of an array of Strings
     * that contains the type of each Track in the Playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Used with {@link #ACTION_EXPAND}: whether to save the expanded Playlist
     * to the file given in {@link #EXTRA_FILENAME}. If this parameter does not
     * exist, or is false, it is not saved after being expanded.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Used with the {@link Broadcast#PLAYLIST_NOT_LOADED} and
     * {@link Broadcast#ERROR} broadcasts: The name of the
     * {@link PlaylistStatus} of this service.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Used with the following broadcasts: The ID of the Playlist that was just
     * loaded or expanded.
     * 
     * @see Broadcast#PLAYLIST_LOADED
     * @see Broadcast#PLAYLIST_EXPANDED
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private void setStatus(PlaylistStatus status) {

        this.status = status;
        putStatus(STATUS_SHAREDPREF, status);
    }


    private void putStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Return from shared prefs of the app.
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // Stored names must match PlaylistStatus constants; valueOf() throws
        // IllegalArgumentException for any other string.
        return prefs != null && prefs.contains(STATUS_SHAREDPREF)
                ? PlaylistStatus.valueOf(prefs.getString(STATUS_SHAREDPREF,
                        PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * PREFIX without its trailing dot, giving
     * "com.TorteTro.Audio589011.PlaylistManager".
     */
    private static final String SHARED_PREFS = PREFIX.substring(0, PREFIX.length() - 1);

    private static final String STATUS_SHAREDPREF = "STATUS";

    public static String getPrefix() {

        return PREFIX;
    }

    /**
     * Checks whether the {@link Audio589011_PlaylistManager} is currently expanding a
     * Playlist.
     */
    static boolean isExpanding(ContextWrapper context) {

        // Return from shared prefs of the app.
        boolean isExpanding = readStatus(context) == PlaylistStatus.EXPANDING;
        // Reflects the last status written to preferences, which persists when the process ends.
        return isExpanding;
    }

    /**
     * Checks whether the {@link Audio589011_PlaylistManager} is currently loading or
     * expanding a Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);

        isLoadingOrExpanding = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    /**
     * Checks whether the {@link Audio589011_PlaylistManager} is currently saving or
     * expanding a Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(context);

        isSavingOrExpanding = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    /**
     * Returns the current {@link Playlist}, which this service loads, expands
     * and saves. Only one Playlist is remembered at a time.
     */ 
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Sets the current {@link Playlist}.
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Loads the {@link Playlist} from disk. Returns null if it could not be
     * loaded, or if it is older than the given maximum age in milliseconds
     * (zero or less means no limit).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();

        if (this.loader != null) {

            // Perform potentially slow operations.
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // Don't try to get the Playlist if
                // the file had not been loaded.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed load is reported as ERROR_LOADING; the caller reports a cancelled
                    // one.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Make sure the saved Playlist
                // is not too old.
                final long writtenAgeMilliseconds = now - this.loader.timestamp;
                // With a max age of 86400000, a file written 25 hours ago is STALE; a write time
                // in the future (negative age) is STALE as well.
                if (maxAgeMilliseconds > 0L
                        && (writtenAgeMilliseconds < 0L
                                || writtenAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Get the Playlist that has just been loaded from disk.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Called before broadcastLoaded() makes this the current Playlist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (final FileNotFoundException e) {
                // Must come before the IOException handler, since FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // If attempting to save nonexistent Playlist
        // or save to an invalid file name, don't even
        // attempt to save.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Potentially lengthy save operation.
        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader makes ACTION_CANCEL and onDestroy() act on this save, not on an
        // earlier load.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastSaved(final String fileName) {

        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.PLAYLIST_SAVED);
        broadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(final Playlist playlist) {

        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.PLAYLIST_EXPANDED);
        broadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver can fetch the Playlist for this ID with
        // getCurrentPlaylist().
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(final String fileName, final Playlist playlist) {

        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.PLAYLIST_LOADED);
        broadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver can fetch the Playlist for this ID with
        // getCurrentPlaylist().
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNotLoaded(final String fileName) {

        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
        broadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers read these extras as absent.
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
