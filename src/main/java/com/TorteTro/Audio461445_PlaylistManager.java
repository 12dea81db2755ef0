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
 * This service manages the process of loading, expanding, saving etc. playlists and reporting events
 * and progress to the activity(s).
 */
public class Audio461445_PlaylistManager extends IntentService
{
    /// Action to load a playlist from a file.
    public static final String ACTION_LOAD = "com.TorteTro.Audio461445.PlaylistManager.action.LOAD";
    /// Action to expand the current playlist using the track string array resources.
    public static final String ACTION_EXPAND = "com.TorteTro.Audio461445.PlaylistManager.action.EXPAND";
    /// Action to save the current playlist to file.
    public static final String ACTION_SAVE = "com.TorteTro.Audio461445.PlaylistManager.action.SAVE";
    /// Action to cancel loading, expanding etc.
    public static final String ACTION_CANCEL = "com.TorteTro.Audio461445.PlaylistManager.action.CANCEL";

    /// Extra: This may specify the filename of the source or destination playlist to load/save.
    public static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
    /// Extra: The string array resource id of the track files used to expand the playlist.
    public static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    /// Extra: The string array resource id of the track titles used to expand the playlist.
    public static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    /// Extra: The string array resource id of the track descriptions used to expand the playlist.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /// Extra: The string array resource id of the track types used to expand the playlist.
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /// Extra: This may specify the max age in milliseconds of the playlist.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /// Extra: The current status name, sent with error and not loaded broadcasts.
    public static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
    /// Extra: The id of the playlist concerned by a broadcast.
    public static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";

    /// Extra: Optional extra set to <b>true</b> iff an expanded playlist should also be saved to file.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /// The status of the current / latest playlist processing, set before and after calling playlist processing methods.
    private volatile PlaylistStatus	status 			= PlaylistStatus.UNKNOWN;

    /// The service acts a background loader of playlists from file, though only 1 playlist is loaded at a time.
    private static Playlist		currentPlaylist	= null;

    /// The service constructs a playlist expander to expand the playlist.
    private volatile Playlist.PlaylistExpander			expander	= null;

    /// The loader used to load or save the playlist.
    private volatile Playlist.PlaylistFile			loader		= null;

    /// Set True when onStartCommand executes a CANCEL request.
    private volatile boolean						cancelled	= false;

    /// Broadcast to any listening activities when events occur, e.g. when the expander finishes expanding the playlist.
    private LocalBroadcastManager		broadcastManager;

    /**
     * Instantiates the playlist manager service.
     */
    public Audio461445_PlaylistManager()
    {
        // IntentService runs each queued intent on one worker thread named by this string, so
        // LOAD, EXPAND and SAVE requests are handled one after another; only onStartCommand runs
        // on the main thread.
        super("Audio461445_PlaylistManager");
    }

    /**
     * Return true iff a playlist is being expanded.
     * @param ctx ctx - The context to use for readStatus.
     * @return True iff a playlist is currently being expanded.
     */
    static boolean isExpanding( ContextWrapper ctx )
    {
        // Reads the persisted status rather than the field, so it answers from any component; a
        // value written before the process died still reads back unchanged.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true iff a playlist is being loaded or expanded.
     * @param ctx ctx - The context to use for readStatus.
     * @return True iff a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding( ContextWrapper ctx )
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true iff the playlist is being saved or expanded.
     * @param ctx ctx - The context to use for readStatus.
     * @return True iff the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding( ContextWrapper ctx )
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current playlist, it may be loading/expanding so check the <b>STATUS</b> preference.
     *
     * @return the static current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Call this method to check the playlist status - please don't assume the playlist is cached.
     *
     * @param ctx the ctx
     * @return the status
     */
    static PlaylistStatus readStatus( ContextWrapper ctx )
    {
        // UNKNOWN is returned until the first setStatus has committed a value.
        PlaylistStatus				status	= PlaylistStatus.UNKNOWN;
        // The preferences name here must match persistStatus, or status written by the service is
        // never seen.
        SharedPreferences	prefs	= ctx.getSharedPreferences("com.TorteTro.Audio461445.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // The stored string must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException for any other text.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix of this service's actions.
     *
     * @return the action prefix.
     */
    public static String getActionPrefix()
    {
        // Broadcast actions are this prefix plus "broadcast.PLAYLIST_LOADED", "broadcast.ERROR"
        // and so on; receivers must filter on the same strings.
        return "com.TorteTro.Audio461445.PlaylistManager.";
    }

    /**
     * Create a load playlist intent, used by the activity when needing to load a playlist via the playlist manager.
     * @param context - The context to use to create a playlist manager intent to load a playlist.
     * @param filename - The name of the file from which to load the playlist.
     * @return An intent to start the playlist manager loading a playlist from file.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent(Audio461445_PlaylistManager.ACTION_LOAD, null, context, Audio461445_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the staleness check off; leaving the extra out would instead apply the one-day
        // default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Set current playlist - allows a playlist created somewhere else to become the current playlist.
     *
     * @param playlist the playlist to set as the current playlist.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        // No status is written, so readStatus still reports whatever the last operation left.
        currentPlaylist = playlist;
    }

    /**
     * Load playlist.
     *
     * @param filename the filename of the playlist file.
     * @param maxKeepMillis The maximum age of the playlist in millisecs, no limit if 0 or less.
     * @return The playlist iff it was loaded successfully, otherwise null.
     */
    private Playlist loadPlaylist( String filename, long maxKeepMillis )
    {
        Playlist playlist = null;

        ///  Load the playlist from the specified file using the loader....
        if ((this.loader = new Playlist.PlaylistFile()) != null)
        {
            try
            {
                // Taken before the read, so time spent reading does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();

                ///  Load the playlist from file....
                this.loader.load(this, filename);

                // A cancelled or failed read ends with null and no new status here; onHandleIntent
                // deals with cancellation.
                if (! this.loader.isCancelled() && ! this.loader.hasFailed())
                {
                    ///  Check for stale playlists....
                    long playlistAge = now - this.loader.timestamp;

                    if (maxKeepMillis > 0)
                    {
                        // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
                        // is STALE. A negative age, from a timestamp later than now, is also
                        // stale.
                        if ((playlistAge < 0) || (playlistAge > maxKeepMillis))
                        {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // FRESH is set and AudioService notified here, before onHandleIntent checks
                    // for cancellation, so a load cancelled after this point has still reached
                    // AudioService.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    ///  Let the audio service know about the loaded playlist....
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other read errors so listeners can react to
                // NOT_FOUND on its own.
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
     * Broadcast to any listening activities that the playlist was saved.
     *
     * @param filename the filename of the saved playlist.
     */
    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an Intent indicating an error has occurred.
     *
     * @param filename the filename of the playlist file if known, otherwise null.
     * @param playlistId The playlist id, if known, otherwise null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends this.status as it is at this moment, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persist the status, providing a MODE_PRIVATE shared prefs is not null and supports editing.
     *
     * @param prefKey The prefs key to store the status under.
     * @param status the status to persist by name.
     */
    private void persistStatus( String prefKey, PlaylistStatus status )
    {
        SharedPreferences	prefs	= getSharedPreferences("com.TorteTro.Audio461445.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor	editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the value is stored before the next step, such
                // as a broadcast whose receiver calls readStatus.
                editor.commit();
            }
        }
    }

    /**
     * Save playlist to the specified filename - an error is broadcast if the playlist or filename is missing.
     *
     * @param toSave The playlist to save to file.
     * @param filename the filename of the file to which to save the playlist.
     */
    private void savePlaylist( Playlist toSave, String filename )
    {
        // Null or empty arguments go straight to ERROR_SAVING and an error broadcast carrying the
        // filename as given, possibly null.
        if (toSave != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load; onDestroy leaves this one running while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistFile(toSave);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                ///  Report the saved playlist....
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                // The exception falls through to the shared ERROR_SAVING path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current status.
     *
     * @param status the status to set current.
     */
    private void setStatus( PlaylistStatus status )
    {
        // The field feeds the broadcasts sent from this service; the preference is what other
        // components read through readStatus.
        this.status = status;
        persistStatus("STATUS", status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        ///  Get an instance of the local broadcast manager to send messages back to the activity when needed....
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        /// If the playlist is stopping in mid-stream, tell the loader not to continue.
        if (this.status != PlaylistStatus.SAVING)
        {
            // While saving, the loader is left alone so a write in progress is not cut short; only
            // a load that has started or is running is marked CANCELLED.
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.state       = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        /// If we're expanding the playlist, tell the expander to stop.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            // An expansion is cancelled whatever the status.
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent	intent )
    {
        if (intent != null)
        {
            Playlist playlist = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename	= intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is absent is 24 * 3600 * 1000 = 86,400,000 ms, one
                // day; createLoadIntent always sends 0, meaning no limit.
                long maxKeep  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

                // LOADING is already persisted at this point, so this early exit overwrites it
                // with ERROR_LOADING before returning.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                ///  Load the playlist from file....
                playlist = this.loadPlaylist(filename, maxKeep);

                ///  Don't call any callbacks if the user cancelled the loading.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    // Any of the three cancel signals wins over a successful load: the result is
                    // dropped, currentPlaylist is unchanged and listeners get an error with
                    // CANCELLED_LOADING.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    ///  Send the loaded playlist as the result....
                    if (playlist != null)
                    {
                        Intent intent1 = new Intent();

                        intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(intent1);
                    }
                }
                else
                {
                    Intent intent1 = new Intent();

                    intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so listeners can tell why nothing was loaded.
                    intent1.putExtra(EXTRA_STATUS, this.status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent1);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist loaded or set earlier; with none, it ends in
                // ERROR_EXPANDING and an error carrying no id.
                Playlist source = currentPlaylist;

                if (source != null)
                {
                    String playlistId       = source.id;
                    boolean savePlaylist    = false;
                    // Each id must name a string array resource; an absent extra gives 0, which
                    // names none, and getStringArray then throws Resources.NotFoundException.
                    int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId    		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so saving may still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(savePlaylistName))
                    {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    /// Expand the playlist using the track resources.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        playlist = null;
                        return;
                    }
                    else if (source != null)
                    {
                        Resources res = this.getResources();

                        if (res != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null &&
                                    filesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0)
                            {
                                String[] mFiles			= res.getStringArray(filesResId);
                                String[] mTitles		= res.getStringArray(titlesResId);
                                String[] mDescriptions	= res.getStringArray(descriptionsResId);
                                String[] mTrackTypes	= res.getStringArray(trackTypesResId);

                                // Carries the source's metadata over, since the expander is built
                                // from its id and title only.
                                this.expander.description   = source.description;
                                this.expander.artwork       = source.artwork;
                                this.expander.category      = source.category;
                                this.expander.author        = source.author;
                                playlist = this.expander.expand(mFiles, mTitles, mDescriptions, mTrackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    /// Don't call any callbacks if the user cancelled the expanding.
                    if ((this.expander != null) && this.expander.isCancelled())
                    {
                        // A cancelled expander drops any result: no EXPANDED status, no broadcast,
                        // no save, and currentPlaylist keeps the source.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        /// Let the audio service know about the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        ///  Send the expanded playlist as the result....
                        if (playlist != null)
                        {
                            Intent intent1 = new Intent();

                            intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is replaced before the broadcast is
                            // sent.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(intent1);
                        }
                        if (savePlaylist)
                        {
                            // Saving runs after the EXPANDED broadcast, so listeners may get
                            // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR for the same
                            // request.
                            savePlaylist(playlist, savePlaylistName);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If the playlist or filename is missing, savePlaylist replaces this with
                // ERROR_SAVING straight away.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                ///  Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a CANCEL request at once, telling the loader and the expander to stop.
     */
    @Override
    public int onStartCommand( Intent	intent, int flags, int startId )
    {
        if (intent != null)
        {
            final String action 	= intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread while a queued request may be part way through on
                // the worker, so this flag and the loader and expander state are how the worker
                // learns of the cancel.
                this.cancelled = true;
                if (loader != null)
                {
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
