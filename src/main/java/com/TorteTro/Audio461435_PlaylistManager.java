/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * is…/readStatus helpers can report progress without a service instance. The static
 * currentPlaylist is the shared hand-off: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it as their input, so a LOAD must succeed before either of them can work. CANCEL is
 * acted on in onStartCommand, on the main thread, through the loader and expander fields.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461435_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; volatile because
     * the main thread reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker between steps; nothing
     * here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever PlaylistFile is busy, for a load or for a save, so onStartCommand and
     * onDestroy can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts reach only receivers in this process; this is assigned in onCreate, so no
     * broadcast can be sent before then.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio461435_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio461435_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component. A stored
     * value stays as last written after the service stops, and a stored name that matches no
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.TorteTro.Audio461435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.TorteTro.Audio461435.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, a persisted SAVING gives false here but true from isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD request whose max age of 0 turns off the freshness check in loadPlaylist, so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.TorteTro.Audio461435.PlaylistManager.action.LOAD", null, context,
                Audio461435_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Updates both copies; every status change goes through here so broadcasts and readStatus stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.TorteTro.Audio461435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value can be read back as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL must take effect here, because onHandleIntent would only receive it after the
        // job it is meant to stop has finished.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.TorteTro.Audio461435.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The base class still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filenameExtra;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.TorteTro.Audio461435.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filenameExtra = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                long maxAge = intent.getLongExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // carrying no filename extra.
                if (filenameExtra != null && !"".equals(filenameExtra)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filenameExtra, maxAge);
                    // Cancellation is checked after the load returns, so a playlist loaded just
                    // before a cancel is dropped and CANCELLED_LOADING is reported.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filenameExtra);

                                broadcast.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries whatever loadPlaylist left behind; for
                            // example, with the default limit a file written two days earlier ends
                            // as STALE, and that name is sent.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filenameExtra);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameExtra, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameExtra, null);
                }
            } else if ("com.TorteTro.Audio461435.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever LOAD or setCurrentPlaylist last stored; with
                // nothing stored it ends as ERROR_EXPANDING with no extras.
                final Playlist startPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                if (startPlaylist != null) {
                    playlistId = startPlaylist.id;
                    filesResId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filenameExtra = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded here; a null filename still enables
                    // saving, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filenameExtra) &&
                            intent.getBooleanExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (!cancelled) {
                        if (startPlaylist != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(startPlaylist.id, startPlaylist.name);
                                // All four resource ids must be nonzero; if any is 0,
                                // expandedPlaylist stays null and the job ends as ERROR_EXPANDING.
                                if (expander != null &&
                                        filesResId != 0 && titlesResId != 0 &&
                                        descriptionsResId != 0 && trackTypesResId != 0) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // Copies the metadata the expander constructor does not take,
                                    // so the expanded playlist keeps the source playlist's
                                    // description, author, category and artwork.
                                    expander.description = startPlaylist.description;
                                    expander.author = startPlaylist.author;
                                    expander.category = startPlaylist.category;
                                    expander.artwork = startPlaylist.artwork;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startPlaylist.id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Cancellation takes precedence even when build returned a playlist, because
                // cancel can land during expand or build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The order matters to observers: the status turns EXPANDED, AudioService is
                    // told, then currentPlaylist is replaced and the broadcast sent, and only
                    // after that does an optional save move the status on to SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameExtra);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.TorteTro.Audio461435.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filenameExtra = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist; if none has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filenameExtra);
            } else if ("com.TorteTro.Audio461435.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the new PlaylistFile in the loader field before loading, so a CANCEL arriving during
     * load can reach it. It returns null unless the file loads, is not cancelled or failed, and
     * passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                // This is the actual loading step
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with now = 100000 and timestamp = 40000 the age is 60000 ms,
                    // which passes a 86400000 limit. A timestamp later than now gives a negative
                    // age and counts as STALE.
                    final long ageInMilliseconds = now - loader.timestamp;
                    if (maxAge <= 0L || ageInMilliseconds >= 0L && ageInMilliseconds <= maxAge) {
                        // Convert into Playlist object
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A cancelled or failed load that throws nothing leaves the status at
                        // LOADING.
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
        return result;
    }

    /**
     * Each rejected input (a null playlist, null filename or empty filename) sets ERROR_SAVING and
     * broadcasts an error carrying the filename if one was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Reusing the loader field with status SAVING makes onDestroy leave this save
                    // running.
                    loader = new Playlist.PlaylistFile(playlist);
                    if (loader != null) {
                        try {
                            loader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            broadcastPlaylistSaved(filename);
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_SAVING);
                            broadcastError(filename, null);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The FILENAME extra lets receivers tell which save finished.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra is read from the field, so callers set the status first. FILENAME and
     * PLAYLIST_ID are added only when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.TorteTro.Audio461435.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
