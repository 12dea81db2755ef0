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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589037_PlaylistManager extends IntentService {
    /** The currently loaded playlist. */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus also saves every value to shared preferences, so other
     * components read it through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by handleActionCancel and never cleared, so once set it makes every later load or
     * expand on this instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save; the main thread may switch its state to
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    public Audio589037_PlaylistManager() {
        super("Audio589037_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service that turns off the age check.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent serviceIntent = new Intent(PlaylistManager.ACTION_LOAD_PLAYLIST, null,
                context, Audio589037_PlaylistManager.class);
        serviceIntent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check when loading:
        serviceIntent.putExtra(PlaylistManager.EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Loads the playlist from a given file.
     * @param fileName the name of the playlist file.
     * @param maxAgeMillis the maximum age of the playlist file, or 0 for no limit.
     * @return the loaded playlist, or null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Stays null when the load is cancelled, fails, is stale or throws, and callers treat null
        // as not loaded.
        Playlist result = null;
        // Load the playlist:
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load() so a slow read does not count towards the file's
                // age.
                final long startTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Leave the status unchanged on a cancelled or failed attempt.
                } else {
                    // Can't load the file if it's too old:
                    final long ageMillis = startTimeMillis - playlistFile.timestamp;
                    // Example: with a one-day limit of 86400000 ms, a file modified 25 hours
                    // before the start has an age of 90000000 and is STALE. A negative age, from a
                    // modification time in the future, is also STALE.
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist:
                        result = playlistFile.getPlaylist(this);
                        // FRESH is set before caching, so readStatus already reports it while
                        // AudioService caches the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        // Cache the playlist in the AudioService:
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // generic one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the saved status, not the field, so it works without a running service. Returns
     * UNKNOWN when nothing was ever saved.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                wrapper.getSharedPreferences(PlaylistManager.PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PlaylistManager.PREF_KEY_STATUS)) {
            // valueOf throws on a stored string that is not a PlaylistStatus name; saveStatus only
            // writes name() values.
            result = PlaylistStatus.valueOf(prefs.getString(PlaylistManager.PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Returns the prefix of the playlist manager's actions. */
    public static String getActionPrefix() {
        return PlaylistManager.PLAYLIST_ACTION_PREFIX;
    }

    /**
     * Save the newLoadedPlaylist in the static field loadedPlaylist.
     * @param newLoadedPlaylist the new loaded playlist.
     */
    static void setLoadedPlaylist(final Playlist newLoadedPlaylist) {
        // The field is static, so it outlives this service instance and is shared with every
        // caller of getLoadedPlaylist.
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * The do-while(false) lets break jump to the error path. Only a successful save returns early,
     * and every other path ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        do {
            // A null or empty file name, or a null playlist, is reported as ERROR_SAVING with no
            // attempt to write.
            if (playlist == null || fileName == null || "".equals(fileName)) break;

            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);

        // Not logically in the while-false loop:
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here so the volatile field and the saved preference stay
     * equal.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PlaylistManager.PREF_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PlaylistManager.PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                prefsEd.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before this. Null
     * arguments are left out of the extras.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_FAILED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the saved status, so they see the state of whatever instance last wrote
     * it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus stat = readStatus(wrapper);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus stat = readStatus(wrapper);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress; cancel any other file operation:
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Cancellation flags are set before super.onDestroy() so the worker can still see them.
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
     * @param intent the Intent to process
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
                handleActionLoad(intent);
            } else if (PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
                handleActionExpand(intent);
            } else if (PlaylistManager.ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
                handleActionSave(intent);
            } else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * A cancel is acted on here, on the main thread, because onHandleIntent handles one intent at
     * a time and a queued cancel would wait behind the running load. The cancel intent still
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Check for a cancel action before adding the request to the Looper:
        if (intent != null && PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            handleActionCancel(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void handleActionCancel(final Intent intent) {
        // The flags are set before stopSelf() so the worker sees the cancel at its next check.
        cancelled = true;
        if (playlistFile != null) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        // Exit this service:
        stopSelf();
    }

    /**
     * Loads the playlist named in the intent and broadcasts the result.
     * @param intent the Intent object containing the name of the playlist file and
     *               the maximum age of the file expressed in milliseconds.
     */
    private void handleActionLoad(final Intent intent) {
        // LOADING is saved first so isLoadingOrExpanding reports busy for the whole load,
        // including the empty-name error case.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
        // Defaults to a max age of one day:
        final long maxAgeMillis = intent.getLongExtra(PlaylistManager.EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                86400000L);
        if (fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        final Playlist result = loadPlaylist(fileName, maxAgeMillis);
        // A cancel seen after the read still reports CANCELLED_LOADING, even though loadPlaylist
        // may already have cached the playlist and set FRESH.
        if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
        }

        // On null, the NOT_LOADED broadcast carries whatever status loadPlaylist left: STALE,
        // NOT_FOUND, ERROR_LOADING, or LOADING if the loader was cancelled or failed.
        if (result != null) {
            if (result != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set the loadedPlaylist in any way if the loading succeeded:
                loadedPlaylist = result;

                broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Expands the loaded playlist and broadcasts the result.
     * Reads the necessary parameters for the expansion from the Intent object:
     * the resource ids of the string arrays of files, titles, descriptions and track types,
     * plus the file name to save the expanded playlist to, if requested.
     * @param intent the Intent object containing all the params for the operation.
     */
    private void handleActionExpand(final Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        // A local copy of the static field, so a concurrent setLoadedPlaylist cannot change the
        // template partway through the expansion.
        final Playlist template = loadedPlaylist;
        String playlistId = null;
        if (template != null) {
            playlistId = template.id;
            final int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int mediaTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
            // A missing file name passes this check, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean doSaveAfterExpanding = !"".equals(fileName) &&
                intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            do {
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (template != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(template.id, template.title);
                        if (expander != null &&
                                filesResId != 0 && titlesResId != 0 &&
                                descriptionsResId != 0 && mediaTypesResId != 0) {
                            // The resource ids default to 0 when absent, and getStringArray throws
                            // Resources.NotFoundException for an unknown id, so all four extras
                            // are required.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] mediaTypes = resources.getStringArray(mediaTypesResId);
                            expander.title = template.title;
                            expander.author = template.author;
                            expander.description = template.description;
                            expander.link = template.link;
                            result = expander.expand(files, titles, descriptions, mediaTypes).build();
                        }
                    }
                }
            } while (false);

            // expand may be cancelled from the main thread, so the cancel is checked before
            // the result is used.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(result);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replace the loaded playlist with the expanded one:
                loadedPlaylist = result;

                // loadedPlaylist is replaced before the broadcast goes out, so receivers calling
                // getLoadedPlaylist get the expanded playlist.
                broadcastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                broadcaster.sendBroadcast(broadcastIntent);
                if (doSaveAfterExpanding) {
                    // savePlaylist overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(result, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void handleActionSave(final Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds at this moment; null ends in ERROR_SAVING.
        final Playlist playlist = loadedPlaylist;
        final String fileName = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
        savePlaylist(playlist, fileName);
    }

    interface PlaylistManager {
        /**
         * PREFS_FILE_NAME and PREF_KEY_STATUS locate the stored status, so changing either loses
         * the status saved under the old name.
         */
        static final String PREFS_FILE_NAME = "com.TorteTro.Audio589037.PlaylistManager";

        static final String PLAYLIST_ACTION_PREFIX = "com.TorteTro.Audio589037.PlaylistManager.";

        // Actions that the Playlist Manager service can perform: create the service
        // with the relevant arguments; while the service is running, broadcasts are sent
        // with the resulting status or other relevant information.
        static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
        static final String ACTION_LOAD_PLAYLIST = PLAYLIST_ACTION_PREFIX + "action.LOAD";
        static final String ACTION_EXPAND_PLAYLIST = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
        static final String ACTION_SAVE_CURRENT_PLAYLIST = PLAYLIST_ACTION_PREFIX + "action.SAVE";

        // Parameters for loading, expanding and saving a Playlist:
        static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
        static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        // Broadcasts that the Playlist Manager service can send:
        static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_PLAYLIST_FAILED = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

        // Parameters for the Broadcasts:
        static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
        static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";

        // Preference key of the status:
        static final String PREF_KEY_STATUS = "STATUS";
    }
}
