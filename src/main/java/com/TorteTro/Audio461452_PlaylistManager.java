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
 * An {@link IntentService} subclass for loading/saving playlists
 * and expanding playlists from resources.
 * {@link IntentService} simplifies the process of handling asynchronous
 * requests. Use the {@link #buildLoadIntent(Context, String)} method to create a load
 * Intent for starting this service. The service will stop itself
 * once all requests are complete.
 * With regard to loading playlists, the following scenarios are supported:
 * + If the MAX_AGE_MILLISECS optional field is zero or negative, the
 * playlist is always loaded from storage. If it is missing, a maximum age
 * of one day is used.
 * + If the MAX_AGE_MILLISECS optional field is positive, the playlist is
 * reported as stale and not loaded if it was more than MAX_AGE_MILLISECS old
 * or is dated in the future. Otherwise it is loaded from storage.
 */
public class Audio461452_PlaylistManager extends IntentService {
    /**
     * Stays a compile-time constant, so the action and broadcast names built through
     * getActionPrefix() during class initialisation see its value. Made non-constant and placed
     * below them, those names would start with "null".
     */
    private static final String ACTION_PREFIX = "com.TorteTro.Audio461452.PlaylistManager.";

    /**
     * Name of the shared preferences holding the status
     */
    private static final String PLAYLIST_PREFERENCES = "com.TorteTro.Audio461452.PlaylistManager";

    /**
     * Key of the status in the shared preferences
     */
    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Default maximum age of a loaded playlist
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Handles playlist loading requests from activities. Expects a
     * String in an intent extra keyed by
     * EXTRA_FILENAME. An optional EXTRA_MAX_AGE_MILLISECS
     * long field can also be specified
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Handles playlist expansion requests from activities. Expects the R.array
     * resource ID of the roll of media files in an intent extra keyed by FILES_RES_ID.
     * Also expects the R.array resource ID of the roll of string titles in TITLES_RES_ID,
     * the R.array resource ID of the corresponding description string array in DESCRIPTIONS_RES_ID, and
     * the R.array resource ID of the corresponding track types string array in TRACK_TYPES_RES_ID.
     * The playlist must have already been loaded or created.
     * <p>
     * This action is used to expand an R.array
     * containing the list of media file resources into the current Playlist.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Handles playlist save requests from activities. Expects a String in an intent
     * extra keyed by EXTRA_FILENAME.
     * <p>
     * This action is used to save the current playlist into the named file.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Handles playlist cancel requests from activities
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The status of the last operation
     */
    public static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";

    /**
     * The name of the file containing the playlist
     */
    public static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The id of the Playlist
     */
    public static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The resource id of the string array containing the list of audio files
     */
    public static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource id of the string array containing the list of titles of audio files
     */
    public static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource id of the string array containing the list of descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource id of the string array containing the list of item types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An optional boolean field indicating whether or not to save the playlist after
     * expanding
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT. This one carries
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID and is sent only after currentPlaylist has been
     * replaced.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends uncancelled but yields no playlist. EXTRA_STATUS holds the last status
     * set, such as STALE, NOT_FOUND or ERROR_LOADING, together with EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID, never a file name.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME of the written file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Also used for cancellations. Always carries EXTRA_STATUS, and carries the file name and
     * playlist id only when they are non-null.
     */
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread for every load and save.
     */
    private volatile Playlist.PlaylistFile persister;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, and every broadcast path uses it, so intents must not be handled
     * before onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written to the shared preferences; onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when a cancel request arrives. Used to cancel any loader.
     */
    private volatile boolean cancelled;

    /**
     * IntentService handles intents one at a time, in arrival order, on a single worker thread
     * named by this string.
     */
    public Audio461452_PlaylistManager() {
        super("Audio461452_PlaylistManager");
    }

    /**
     * Build a load playlist intent
     *
     * @param context  a Context to build the intent
     * @param path     the path of the file containing the playlist
     * @return a load playlist intent
     */
    static Intent buildLoadIntent(Context context, String path) {
        // Intents built here always load regardless of age. Omit EXTRA_MAX_AGE_MILLISECS to get
        // the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio461452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist with the specified name from storage
     * @param name the name of the file containing the playlist
     * @param maxAge the maximum age in milliseconds before the playlist is stale, or 0 for no limit
     * @return a Playlist containing the playlist
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        // Returns null when the playlist is stale, missing, unreadable, cancelled or failed.
        // Status is set for the first three and on failure; on cancel it is left as the caller
        // set it.
        PlaylistStatus resultStatus;
        Playlist playlist = null;
        persister = new Playlist.PlaylistFile();
        if (persister != null) {
            try {
                // Taken before reading, so time spent reading is not counted in the age.
                long now = System.currentTimeMillis();
                persister.load(this, name);
                if (!persister.isCancelled() && !persister.hasFailed()) {
                    long age = now - persister.timestamp;
                    // Example: with maxAge 86400000, a timestamp 86400001 ms before now is STALE,
                    // and so is any timestamp after now (age < 0). With maxAge <= 0, age is never
                    // checked.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Deserialise the playlist
                    playlist = persister.getPlaylist(this);
                    // FRESH is set and AudioService notified before the caller assigns
                    // currentPlaylist.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!persister.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only when load throws.
            setStatus(resultStatus);
        }
        return playlist;
    }

    /**
     * Read the status from the shared preferences
     *
     * @param context a ContextWrapper to query
     *
     * @return a PlaylistStatus instance
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Without a stored status the result is UNKNOWN. valueOf throws IllegalArgumentException
        // if the stored string names no PlaylistStatus constant, for example after a constant is
        // renamed.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREF_NAME)) {
                String string = sharedPreferences.getString(
                        STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(string);
            }
        }
        return result;
    }

    /**
     * @return "com.TorteTro.Audio461452.PlaylistManager." The action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio461452_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the playlist with the name 'name' to storage
     *
     * @param playlist the playlist to persist
     * @param name the name of the file to save the result to
     */
    private void savePlaylist(Playlist playlist, String name) {
        // A null playlist, or a null or empty name, skips straight to ERROR_SAVING plus an error
        // broadcast carrying that name.
        if (playlist != null && name != null && !"".equals(name)) {
            // While the status is SAVING, onDestroy does not cancel the persister.
            setStatus(PlaylistStatus.SAVING);
            persister = new Playlist.PlaylistFile(playlist);
            if (persister == null) {
                return;
            }
            try {
                persister.save(this, name);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(name);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(name, null);
    }

    /**
     * Set the status
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is persisted so the static is...() queries can read it without a service
        // instance.
        putStatus(STATUS_PREF_NAME, newStatus);
    }

    /**
     * Broadcast an intent to indicate that the playlist was saved
     * @param name the name of the file containing the playlist
     */
    private void broadcastPlaylistSaved(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status as a shared preference
     * @param name the status name
     * @param status the new status
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; apply would write asynchronously.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     * @param fileName the name of the file containing the playlist or null
     * @param id the id of the playlist or null
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the field as last set, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context a ContextWrapper to query
     * @return true if the playlist manager is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, which outlives the process, so it reports the last status
        // written even when no service is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context a ContextWrapper to query
     * @return true if the playlist manager is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context a ContextWrapper to query
     * @return true if the playlist manager is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a pending or running load is marked cancelled
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading if we aren't saving
            if (persister != null && (persister.isPending() || persister.isRunning())) {
                persister.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (ACTION_LOAD.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing extra means one day; buildLoadIntent always sends 0, meaning no
                    // limit.
                    long maxAge = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                    if (playlistName == null || "".equals(playlistName)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(playlistName, null);
                    } else {
                        Playlist playlist =
                                loadPlaylist(playlistName, maxAge);
                        // The cancelled flag and the cancelled states are set from the main thread
                        // by onStartCommand or onDestroy, so they are checked only after
                        // loadPlaylist returns.
                        if (cancelled || ((persister != null && persister.isCancelled())
                                || (expander != null && expander.isCancelled()))) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(playlistName, null);
                        } else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent notifyIntent = new Intent();
                                    notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist changes only on a successful, uncancelled
                                    // load.
                                    currentPlaylist = playlist;
                                    notifyIntent.putExtra(EXTRA_FILENAME, playlistName);
                                    notifyIntent.putExtra(
                                            EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(notifyIntent);
                                }
                            } else {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                notifyIntent.putExtra(EXTRA_STATUS, status.name());
                                notifyIntent.putExtra(EXTRA_FILENAME, playlistName);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                        }
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Snapshot, so a concurrent setCurrentPlaylist cannot change the source
                    // mid-expansion.
                    Playlist originalPlaylist = currentPlaylist;
                    if (originalPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        Playlist playlist = null;
                        String id = originalPlaylist.id;
                        // All four ids are required; 0 is not a valid resource id, and
                        // getStringArray throws Resources.NotFoundException for it.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String name = intent.getStringExtra(EXTRA_FILENAME);
                        // A null name still allows saving here; savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding =
                                !"".equals(name) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before this point skips expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            return;
                        } else {
                            if (originalPlaylist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(
                                            originalPlaylist.id,
                                            originalPlaylist.name
                                    );
                                    if (expander != null &&
                                            filesResId != 0 && titlesResId != 0 &&
                                            descriptionsResId != 0 && trackTypesResId != 0) {
                                        String[] filesArray = resources.getStringArray(filesResId);
                                        String[] titlesArray = resources.getStringArray(titlesResId);
                                        String[] descriptionsArray =
                                                resources.getStringArray(descriptionsResId);
                                        String[] trackTypesArray =
                                                resources.getStringArray(trackTypesResId);
                                        // Carry the playlist's settings over to the expander
                                        expander.title = originalPlaylist.title;
                                        expander.author = originalPlaylist.author;
                                        expander.description = originalPlaylist.description;
                                        expander.link = originalPlaylist.link;
                                        // Expand the specified files
                                        playlist = expander.expand(
                                                        filesArray,
                                                        titlesArray,
                                                        descriptionsArray,
                                                        trackTypesArray
                                        ).build();
                                    }
                                }
                            }
                        }
                        // A cancel during expansion takes precedence over any built playlist.
                        if ((expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            // File name will be null
                            broadcastError(null, id);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist;
                            // currentPlaylist is replaced just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, name);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String name = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, name);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Ignore
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread, because in onHandleIntent it would only
            // be seen after the current request finishes. The flag stays set for the rest of this
            // instance's life.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (persister != null) {
                    persister.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service once the current intent returns, so
                // requests still queued are dropped.
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
