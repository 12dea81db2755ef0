package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.TorteTro.Playlist.PlaylistExpander;
import com.TorteTro.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists in the background and reports the
 * outcome through local broadcasts.
 */
public class Audioplayer_1616017031_137fbbe064_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name below, for example BROADCAST_PLAYLIST_LOADED is
     * ACTION + "broadcast.PLAYLIST_LOADED"; getActionPrefix exposes it to receivers.
     */
    private static final String ACTION = "com.TorteTro.Audioplayer_1616017031_137fbbe064.PlaylistManager.";

    private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION + "action.CANCEL";
    private static final String BROADCAST = ACTION + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    private static final String SHARED_PREF_NAME = "com.TorteTro.Audioplayer_1616017031_137fbbe064.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Hand-off slot between requests and callers: load and expand write it before broadcasting,
     * expand uses it as its source and save writes it out.
     */
    private static Playlist sharedPlaylist;
    /**
     * The worker thread writes these volatile fields, and the main thread reads them in
     * onStartCommand and onDestroy to cancel running work.
     */
    private volatile PlaylistFile fileLoader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616017031_137fbbe064_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so the answer holds across service instances but reflects only
     * the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and it also counts as saving in isSaving below.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; otherwise the stored enum name is
     * turned back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audioplayer_1616017031_137fbbe064_PlaylistManager() {
        super("Audioplayer_1616017031_137fbbe064_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is fresh
     * enough. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the
     * status, or leaves the status untouched if the loader only reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus failure = null;
        fileLoader = new PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // Example: with maxAge 86,400,000 ms, a file stamped two days earlier has an
                    // age of 172,800,000, so it is STALE and null is returned. A negative age,
                    // meaning a timestamp later than now, is also treated as stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified here, before onHandleIntent publishes the
                        // playlist through sharedPlaylist and the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            if (failure != null) {
                setStatus(failure);
            }
        }
        return playlist;
    }

    /**
     * Keeps the in-memory status, used in broadcasts, and the persisted one, read by the static
     * helpers, in step; commit writes synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The current status name goes in every error broadcast, so receivers can tell which stage
     * failed. The filename and playlist id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled.
        // Pending or running loads and expansions are cancelled as the service goes away.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = PlaylistFile.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age of one day applies only when the extra is missing;
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, from the service flag or from either
                    // worker. It overrides whatever status loadPlaylist set with
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                            !((fileLoader != null) && fileLoader.isCancelled()) &&
                            !((expander != null) && expander.isCancelled())) {
                        if (playlist == null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent);
                        } else if (playlist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared slot is filled before the broadcast, so receivers can
                            // fetch the playlist through getSharedPlaylist when they handle it.
                            Audioplayer_1616017031_137fbbe064_PlaylistManager.setSharedPlaylist(playlist);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a loading error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpand = false;
                // Expansion works on whatever the last load or expand left in the shared slot, so
                // a load must have succeeded first.
                Playlist source = getSharedPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    // The id is captured before expansion, so cancel and error broadcasts name the
                    // source playlist.
                    String playlistId = source.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is ignored for an empty filename. A null filename still reads
                    // it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(
                                    source.id,
                                    source.name);
                            // All four resource ids must be non-zero; if any is missing, playlist
                            // stays null and the request ends as ERROR_EXPANDING.
                            if (expander != null &&
                                    filesResId != 0 && titlesResId != 0 &&
                                    descriptionsResId != 0 && trackTypesResId != 0) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = source.description;
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.title = source.title;
                                // The source metadata is copied onto the expander so the built
                                // playlist keeps the source's description, author, category and
                                // title.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source in the shared slot,
                                // and a later ACTION_SAVE writes this version.
                                Audioplayer_1616017031_137fbbe064_PlaylistManager.setSharedPlaylist(playlist);
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent);
                            }
                            if (saveAfterExpand) {
                                // Saving moves the status on from EXPANDED to SAVING and then to
                                // SAVED or ERROR_SAVING, with its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sits in the shared slot; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // The worker checks this flag after loading and before expanding.
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued like any other request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports success only when save returns without an IOException. Any missing playlist or
     * filename, or an exception, gives ERROR_SAVING and an error broadcast that names the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
}
