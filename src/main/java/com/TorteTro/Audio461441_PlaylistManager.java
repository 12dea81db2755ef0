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
 * A background service that loads, expands and saves playlists.
 *
 */
public class Audio461441_PlaylistManager  extends IntentService {

    /**
     * An intent action to load a playlist from a file.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            getPackagePrefix() + "action.LOAD";

    /**
     * An intent action to expand the current playlist from resource arrays.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            getPackagePrefix() + "action.EXPAND";

    /**
     * An intent action to cancel the playlist loading/expanding.
     */
    private static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";

    /**
     * An intent action to save a playlist to a file.
     */
    private static final String ACTION_SAVE_PLAYLIST =
            getPackagePrefix() + "action.SAVE";

    /**
     * An intent extra parameter specifying the file path to the playlist.
     */
    private static final String EXTRA_FILENAME =
            "com.TorteTro.PlaylistManager.extra.FILENAME";

    /**
     * An intent extra parameter specifying maximum age of the playlist
     * file in milliseconds to be considered fresh.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An intent extra parameter specifying whether the playlist should be
     * saved or not after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent action to broadcast that the playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * An intent action to broadcast that the playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent action to broadcast that the playlist has not been loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent action to broadcast that the playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * An intent action to broadcast that an error has occurred.
     */
    private static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    /**
     * Extra parameters specifying resource IDs to be passed to the playlist
     * expander, and extra parameter names for the status and playlist ID.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.TorteTro.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist file I/O object.
     */
    private volatile Playlist.PlaylistFile playlistIo;

    /**
     * The playlist expander object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates that the work has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The status of the playlist IO operation: loading, saving, expanded, etc.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent version of the current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The local broadcaster for the application.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service; the worker thread is named after this class.
     */
    public Audio461441_PlaylistManager() {
        // IntentService runs every queued intent one at a time on this single worker thread, so a
        // load, expand and save handled here never overlap each other.
        super("Audio461441_PlaylistManager");
    }


    /**
     * Creates an intent that will load the playlist from the specified file.
     *
     * Parameters:
     * @param context = of the enclosing app
     * @param filename = file path to the playlist.
     *
     * Returns:
     * @Intent object.
     *
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create the intent that will load the requested playlist.
        Intent intent = new Intent(
                Audio461441_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
                Audio461441_PlaylistManager.class);
        intent.putExtra(Audio461441_PlaylistManager.EXTRA_FILENAME, filename);
        // The cast to long matters: getLongExtra only finds a long value, and an int 0 would be
        // missed, so onHandleIntent would fall back to its one-day default (24 * 60 * 60 * 1000 =
        // 86,400,000 ms). Zero turns the age check off.
        intent.putExtra(Audio461441_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        (long)0);

        // Return a reference to the intent.
        return intent;
    }

    /**
     * Loads the playlist from the specified file and hands it to the Audio
     * Service.  If the playlist is stale, nothing is handed to the Audio
     * Service.
     *
     * Parameters:
     * @param filename
     *            The name of the file that contains the playlist file information
     *
     * @param maxAgeInMilliSeconds
     *            The maximum age in milliseconds of the file to be loaded.
     *            A value of 0 (zero) or less means the file is fresh no matter
     *            its age.
     *
     * Returns:
     * @param The loaded playlist object, or null.
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {

        // Create the playlist file object.
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo == null) {
            return null;
        }

        // The playlist we are going to load from the file.
        Playlist playlist = null;

        try {
            // Load the playlist file.
            long now = System.currentTimeMillis();
            // The current time is read before the load, so time spent reading the file does not
            // count toward the playlist's age.
            playlistIo.load(this, filename);
            // No status is set on this path, so the status stays LOADING, as the caller set it,
            // and the caller then sends the not-loaded broadcast.
            if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                return null;
            }

            // Compute the age of the playlist file and check if it's too old.
            long age = now - playlistIo.timestamp;
            // A limit of zero or less skips the check. A negative age, meaning a timestamp later
            // than now, counts as stale. For example, a limit of 86,400,000 and a file written
            // 90,000,000 ms ago gives STALE.
            if ((maxAgeInMilliSeconds > 0) &&
                    ((age < 0) || (age > maxAgeInMilliSeconds))) {
                // The loaded playlist is too old, exit with that info.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Get a reference to the loaded playlist.
            playlist = playlistIo.getPlaylist(this);

            // Set the playlist loaded status.
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);
            // Only a fresh playlist reaches AudioService; stale, missing or failed loads return
            // null without handing anything over.
            return playlist;
        }

        catch (final FileNotFoundException e) {
            // This catch must stay above the IOException catch; FileNotFoundException is a
            // subclass of it, and the reverse order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Couldn't load the playlist; return null.
        return null;
    }

    /**
     * Used by the Playlist Manager clients to get the current status.
     *
     * Returns:
     * @param The status stored in the shared preferences.
     *
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Set the default status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get a reference to the package's local preferences.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.TorteTro.Audio461441.PlaylistManager", Context.MODE_PRIVATE);
        // Until the first setStatus writes the key, clients see UNKNOWN. The stored value outlives
        // the service instance, so it reflects the last status set, even after the service is
        // gone.
        if ((prefs != null) && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name; putStatus only ever writes
            // status.name().
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Returns the prefix used for the intent actions and broadcasts of this
     * service.
     *
     * Returns:
     * @param Always returns "com.TorteTro.Audio461441.PlaylistManager."
     *
     */
    public static String getPackagePrefix() {
        // Static field initializers call this, so it must stay static and must not depend on
        // instance state.
        return "com.TorteTro.Audio461441.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     *
     * Parameters:
     * @param playlist = the playlist object to be set.
     *
     * Returns: nothing
     *
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives any one service instance within the
        // process.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to a file.
     *
     * Parameters:
     * @param playlist
     *
     * @param filename
     *
     * Returns: nothing
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty name ends in ERROR_SAVING. When the name is null, broadcastError omits
        // the filename extra.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // No playlist object or no file name specified, exit with an error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set the saving status.
        setStatus(PlaylistStatus.SAVING);

        // Create the playlist file object.
        playlistIo = new Playlist.PlaylistFile(playlist);
        if (playlistIo == null) {
            return;
        }

        // Save the entire playlist so that it can be loaded next time.
        try {
            // Status is SAVING while this runs, which is what makes onDestroy leave this file I/O
            // uncancelled.
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a result intent to report that the playlist
            // has been successfully saved.
            broadcastSaved(filename);
        }

        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current Playlist Manager status, used mainly by the
     * Playlist Manager clients.
     *
     * Parameters:
     * @param status
     *            The new status of the playlist IO operation.
     *
     * Returns: nothing
     *
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first because broadcastError and the not-loaded broadcast read it; the
        // shared preferences copy is for clients that call getStatus.
        putStatus("STATUS", status);
    }

    /**
     * Broadcast an intent to indicate that the playlist has been
     * saved to the specified file.
     *
     * Parameters:
     * @param filename
     *            The file the playlist was saved to.
     *
     * Returns: nothing
     *
     */
    private void broadcastSaved(String filename) {

        // Broadcast a result intent to report that the playlist
        // has been successfully saved.
        Intent savedIntent = new Intent();
        savedIntent.setAction(
                Audio461441_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Every category on a broadcast intent must appear in a receiver's filter, so receivers
        // must list CATEGORY_DEFAULT. All broadcasts here add it.
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Audio461441_PlaylistManager.EXTRA_FILENAME,
                             filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Updates the Playlist Manager status in the shared preferences.
     *
     * Parameters:
     * @param key
     *            The key identifying the status.
     *
     * @param status
     *            The new status of the playlist IO operation.
     *
     * Returns: nothing
     *
     */
    private void putStatus(String key, PlaylistStatus status) {

        // Get a reference to the package's local preferences.
        SharedPreferences prefs =
                getSharedPreferences("com.TorteTro.Audio461441.PlaylistManager", Context.MODE_PRIVATE);

        // Update the current status in the shared preferences.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent to report that an error has occurred
     * while loading, expanding or saving the playlist.
     *
     * Parameters:
     * @param filename
     *            The playlist file, or null.
     *
     * @param playlistId
     *            The playlist ID, or null.
     *
     * Returns: nothing
     *
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast a result intent to report the error.
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                Audio461441_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers always call setStatus before this, so the STATUS extra names the specific
        // failure, such as ERROR_SAVING or CANCELLED_LOADING.
        errorIntent.putExtra(Audio461441_PlaylistManager.EXTRA_STATUS,
                             status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio461441_PlaylistManager.EXTRA_FILENAME,
                                 filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio461441_PlaylistManager.EXTRA_PLAYLIST_ID,
                                 playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Used by the Playlist Manager clients to get the current playlist.
     *
     * Returns:
     * @param The current playlist object.
     *
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Used to determine if we're in the process of expanding a playlist.
     *
     * Returns:
     * @param true if we're expanding.
     *
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio461441_PlaylistManager.getStatus(contextWrapper) ==
                   PlaylistStatus.EXPANDING;
    }

    /**
     * Used before accessing the playlist to determine if it's safe to
     * access the Playlist Manager.
     *
     * Returns:
     * @param true if the playlist is being loaded or expanded.
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
            Audio461441_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Used before accessing the playlist to determine if it's safe to
     * access the Playlist Manager.
     *
     * Returns:
     * @param true if the playlist is being saved or expanded.
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
            Audio461441_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created.
     *
     * Returns: nothing
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate always runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is being destroyed.
     *
     * Returns: nothing
     *
     */
    @Override
    public void onDestroy() {

        // Cancel any running playlist file I/O, unless the playlist is
        // being saved.
        if ((status != PlaylistStatus.SAVING) && (playlistIo != null) &&
            (playlistIo.isPending() || playlistIo.isRunning())) {

            // Setting the state to CANCELLED is how file I/O is interrupted; the same is done in
            // onStartCommand.
            playlistIo.state =
                Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // Cancel playlist expanding.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Pass this call to the super class.
        super.onDestroy();
    }

    /**
     * The method invoked on the worker thread when work is requested.
     *
     * Parameters:
     * @param An intent object indicating what needs to be done.
     *
     * Returns: nothing
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Actions are matched by string; a null intent or an unrecognised action does nothing.
        if ((intent != null) && Audio461441_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(intent.getAction())) {

            // Set the current playlist manager state: loading.
            setStatus(PlaylistStatus.LOADING);

            // Get the file of the playlist to load.
            String filename = intent.getStringExtra(Audio461441_PlaylistManager.EXTRA_FILENAME);

            // Get the maximum playlist age in milliseconds.
            long maxAge = intent.getLongExtra(
                    Audio461441_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // Check that we have a valid file to load.
            if ((filename == null) || ("".equals(filename))) {
                // This replaces the LOADING status just set, so clients never see LOADING for a
                // request that had no file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist and check whether the work was cancelled;
            // if it was, quit here.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel that arrives during the load discards even a loaded playlist:
            // currentPlaylist is left unchanged and no loaded broadcast is sent.
            if ((cancelled) || ((playlistIo != null) && (playlistIo.isCancelled())) ||
                ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                if (playlist != null) {
                    // Broadcast a result intent to report that the playlist
                    // has been successfully loaded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(
                            Audio461441_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(
                        Audio461441_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(
                        Audio461441_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else {
                // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the file object reported failure without
                // throwing.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(
                        Audio461441_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(
                        Audio461441_PlaylistManager.EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(
                        Audio461441_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
            return;
        }

        if ((intent != null) && Audio461441_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(intent.getAction())) {

            // Set the current playlist manager state: expanding.
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist with the resource arrays named
            // in the intent and broadcast the expanded playlist.
            String filename = "";
            boolean saveAfterExpanding = false;

            // Get the playlist object we are going to expand.
            final Playlist srcPlaylist = currentPlaylist;
            // The playlist is read once into srcPlaylist, so a setCurrentPlaylist call during
            // expansion does not change what is expanded.
            if (srcPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Get the resource arrays we are going to pass to the expander.
            String playlistId = srcPlaylist.id;
            // All four IDs must name string-array resources; with the default 0, getStringArray
            // throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(
                    Audio461441_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                    Audio461441_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    Audio461441_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    Audio461441_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(Audio461441_PlaylistManager.EXTRA_FILENAME);
            // An empty name disables saving whatever the flag says. A missing (null) name passes
            // this test, so with the flag set the later save reports ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(
                            Audio461441_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            // Check the cancel flag and expand the playlist.
            Playlist expandedPlaylist = null;
            // A cancel received before this point skips creating the expander.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                // Get a reference to an application resource object.
                Resources resources = getResources();
                if (resources != null) {
                    // Create a new expander object; copy attributes of the
                    // current playlist object to the expander object.
                    expander = new
                        Playlist.PlaylistExpander(
                                srcPlaylist.id,
                                srcPlaylist.name);
                    if (expander != null &&
                            filesResId != 0 && titlesResId != 0 &&
                            descriptionsResId != 0 && trackTypesResId != 0) {
                        String[] files =
                                resources.getStringArray(filesResId);
                        String[] titles =
                                resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        expander.title = srcPlaylist.title;
                        expander.author = srcPlaylist.author;
                        expander.description = srcPlaylist.description;
                        expander.link = srcPlaylist.link;
                        expandedPlaylist = expander.expand(
                            files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check whether the expanding was cancelled.
            if ((expander != null) && (expander.isCancelled())) {
                // This catches a cancel sent through onStartCommand or onDestroy during expand(),
                // so a cancelled result never replaces currentPlaylist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // Set the playlist expanded status.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Broadcast a result intent to report that the playlist
                    // has been successfully expanded.
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(
                            Audio461441_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers reading it
                    // see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(
                        Audio461441_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // Save the playlist if needed.
                if (saveAfterExpanding) {
                    // The save runs on the same worker thread after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Set the playlist expanding error status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;

        }

        if ((intent != null) && Audio461441_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(intent.getAction())) {

            // Set the current playlist manager state: saving.
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist to the file named in the intent.
            String filename =
                 intent.getStringExtra(Audio461441_PlaylistManager.EXTRA_FILENAME);
            // When no playlist has been loaded or expanded yet, currentPlaylist is null and
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }

        if ((intent != null) && Audio461441_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the intent
     * is queued for the worker thread.
     *
     * Parameters:
     * @param intent
     *            An intent object indicating what needs to be done.
     * @param flags
     *            Additional data about this request.
     * @param startId
     *            Used to report when work is done using stopSelf(int).
     *
     * Returns:
     * @return the result of IntentService.onStartCommand
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long load or expand holds the worker thread. That is why the shared
        // fields are volatile.
        if ((intent != null) &&
            Audio461441_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so it stays set for the rest of this service instance.
            cancelled = true;

            // Interrupt any playlist file I/O.
            if (playlistIo != null) {
                playlistIo.state =
                    Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            // Interrupt any playlist expanding.
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
