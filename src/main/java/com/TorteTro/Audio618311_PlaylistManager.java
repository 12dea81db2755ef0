/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistFile, checks its age and parses it. EXPAND rebuilds the loaded playlist from
 * four string-array resources through a Playlist.PlaylistExpander, and SAVE writes the loaded
 * playlist back through a new PlaylistFile. The static loadedPlaylist carries the LOAD result into
 * EXPAND and SAVE, so those need an earlier LOAD or setLoadedPlaylist. Each step stores its
 * PlaylistStatus in shared preferences for readStatus, while CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag work already running.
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
 * Because IntentService queues intents, a LOAD, EXPAND and SAVE sent in that order run in that
 * order, and each sees the loadedPlaylist left by the one before.
 */
public class Audio618311_PlaylistManager extends IntentService {

    /**
     * Public broadcast names and private action names start with this prefix; getActionPrefix
     * returns it and PREF_FILENAME is derived from it.
     */
    private static final String ACTION_PREFIX = "com.TorteTro.Audio618311.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.TorteTro.PlaylistManager.extra.";

    /**
     * Broadcast that indicates that a playlist was loaded from its file.
     * The intent contains the filename on the EXTRA_FILENAME key and
     * the playlist's ID on the EXTRA_PLAYLIST_ID key.
     *
     * @see LocalBroadcastManager
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that indicates that no playlist was loaded (the file was
     * missing, stale or could not be read). The intent contains the status
     * on the EXTRA_STATUS key and the filename on the EXTRA_FILENAME key.
     *
     * @see LocalBroadcastManager
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that indicates that the playlist is saved.
     *
     * @see LocalBroadcastManager
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast that indicates that the playlist is expanded.
     *
     * @see LocalBroadcastManager
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast that indicates that loading, expanding or saving the playlist failed or was cancelled.
     *
     * @see LocalBroadcastManager
     */
    public static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * String key on the Intent with the name of the status of the playlist operation.
     */
    public static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";

    /**
     * String key on the Intent with the string of filename if any.
     */
    public static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";

    /**
     * String key on the Intent with the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";

    // ==========================================================================================
    //     Intent actions and extras
    // ==========================================================================================

    // Actions:
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras:
    private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read as a long; when absent LOAD uses one day, and a value of zero or less turns the age
     * check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * With an empty filename on EXPAND the save is skipped; with no filename at all savePlaylist
     * is still called and ends as ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The preferences file is named after the action prefix without its trailing dot, for example
     * "com.TorteTro.Audio618311.PlaylistManager". Changing ACTION_PREFIX therefore also
     * moves the stored status to a new file.
     */
    private static final String PREF_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * savePlaylist also stores its writer here, so onDestroy and CANCEL act on whichever file
     * operation was created last.
     */
    private volatile Playlist.PlaylistFile         playlistLoader;
    private volatile Playlist.PlaylistExpander     playlistExpander;
    /**
     * Set only by CANCEL and never reset in this class, so every later intent handled by this
     * instance sees it as set.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; the broadcasts read it for EXTRA_STATUS, while other
     * components read the copy stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so the broadcasts
     * can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio618311_PlaylistManager() {
        super(Audio618311_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true until loadPlaylist or an error branch stores another status.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends at once as ERROR_LOADING; a null filename
                // leaves EXTRA_FILENAME off the error broadcast.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The cancel flags are checked after loading, so a CANCEL that arrives during
                    // the read turns even a successful read into CANCELLED_LOADING.
                    if (cancelled
                            || ((playlistLoader!=null) && playlistLoader.isCancelled())
                            || ((playlistExpander!=null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    }
                    else if (playlist==null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name( ));
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else { // playlist != null
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is not put on the intent; storing it here first lets
                            // receivers fetch it with getLoadedPlaylist, and later EXPAND and SAVE
                            // intents start from it.
                            Audio618311_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the stored playlist, so without an earlier LOAD or
                // setLoadedPlaylist it ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = Audio618311_PlaylistManager.loadedPlaylist;
                Playlist playlist = null;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
                else {
                    // Kept separately so the error broadcasts below can name the playlist even
                    // when the expanded playlist is null.
                    final String playlistId = originalPlaylist.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so a missing one is
                    // checked below before any array is read and ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so only an empty string suppresses the
                    // save.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources;
                    // A CANCEL seen before any resources are read returns at once, with the
                    // playlist id so receivers know which expand stopped.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, originalPlaylist.id);
                        return;
                    }
                    else if (( originalPlaylist == null)
                            || ((resources = getResources( ))==null)) {
                        // leave playlist = null
                    }
                    else {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,  originalPlaylist.name);
                        if (this.playlistExpander == null ||
                                filesResId == 0 || titlesResId == 0 ||
                                descriptionsResId == 0 || trackTypesResId == 0) {
                            // leave playlist = null
                        }
                        else {
                            // The four arrays go to expand in the order files, titles,
                            // descriptions, track types; how entries pair up across them is up to
                            // the expander.
                            String[] uriStrings       = resources.getStringArray(filesResId);
                            String[] titles          = resources.getStringArray(titlesResId);
                            String[] descriptions      = resources.getStringArray( descriptionsResId );
                            String[] trackTypeNames = resources.getStringArray( trackTypesResId );
                            final Playlist.PlaylistExpander expander = this.playlistExpander;
                            // These four fields carry the loaded playlist's metadata into the
                            // expander before build is called.
                            expander.author = originalPlaylist.author;
                            expander.title = originalPlaylist.title;
                            expander.description = originalPlaylist.description;
                            expander.link = originalPlaylist.link;
                            playlist = expander
                                    .expand(uriStrings, titles, descriptions, trackTypeNames)
                                    .build();
                        }
                    }
                    // Cancellation is tested before the null result, so an expander cancelled
                    // mid-expand reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.playlistExpander!=null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                    else {
                        // AudioService is told before the broadcast, and loadedPlaylist is
                        // replaced below so a following SAVE or EXPAND works on the expanded
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio618311_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same intent, so its SAVED or error broadcast
                        // follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio618311_PlaylistManager.loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing, real handling is in onStartCommand(...)
            }
        }
    }

    /**
     * Returns a playlist only when the read is neither cancelled nor failed and the file is fresh
     * enough; the failed, stale and missing-file paths return null and record why in status, while
     * a cancelled read leaves status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field before load so onStartCommand and onDestroy can mark it CANCELLED
        // while it reads.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read so the time spent reading does not count towards the
                // file's age.
                final long startTime = System.currentTimeMillis( );
                // File read
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // leave playlist = null
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    final long timeStampMillisecs = playlistLoader.timestamp;
                    final long fileAgeMillisecs = startTime - timeStampMillisecs;
                    // With the one-day default, a file stamped 2 hours before startTime has age
                    // 7,200,000 ms and is FRESH; one stamped 25 hours before has 90,000,000 ms,
                    // over 86,400,000, and is STALE. A timestamp after startTime gives a negative
                    // age and is STALE too, while a max age of 0, as createLoadIntent sends,
                    // accepts any timestamp.
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        // File parse
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is handed the parsed playlist here, before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status of any playlist being loaded, expanded or saved by the service.
     *
     * @return  The last saved status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        {
            SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
            if ((preferences != null) && preferences.contains(PREF_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it outlives the service instance: an EXPAND or SAVE handled by a later instance
     * still finds the playlist loaded earlier in the same process.
     */
    private static Playlist loadedPlaylist;
    /**
     * Lets other code in the package supply the playlist that EXPAND and SAVE work on without
     * running a LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audio618311_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Keeps the current status and saves it in the shared preferences, where
     * other components can query it with readStatus().
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first so a broadcastError call right after sends this status in
        // EXTRA_STATUS.
        this.status = status;
        saveStatus(PREF_STATUS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        {
            SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString(key, status.name());
                    // commit writes synchronously on the calling thread, here the worker thread,
                    // before setStatus returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Adds the filename and id extras only when they are not null; EXTRA_STATUS comes from the
     * status field, so callers set the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name( ));
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a LOAD succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }


    @Override
    public void onDestroy() {
        // While saving, the PlaylistFile field holds the writer made by savePlaylist, and this
        // check keeps onDestroy from marking it CANCELLED.
        if (this.status  != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so it can flag a loader or expander
        // that onHandleIntent is still using for an earlier intent; stopSelf then leads to
        // onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction( ))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still handed to super, which queues it for onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // These helpers read the stored status, so they work from any component but report only
        // the last stored value, not whether work is running now.
        final PlaylistStatus status = Audio618311_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    /**
     * True during EXPAND as well, since an EXPAND can end in a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio618311_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio618311_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends a max age of 0, which turns off the age check in loadPlaylist, so a load started by
     * this intent never ends as STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio618311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename fails before any writer is created, with EXTRA_FILENAME
        // omitted when the filename is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with a writer built around the playlist, so a CANCEL during
        // the save targets this writer.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Sent only after save returns without an IOException, so SAVED always follows a
            // completed write.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
