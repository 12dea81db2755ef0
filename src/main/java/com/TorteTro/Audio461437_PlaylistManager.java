/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports the results through local broadcasts. Clients build action intents, for example with
 * newLoadIntent, and onHandleIntent dispatches them. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so readStatus and the isX helpers can poll it from any
 * component. The static lastPlaylist links the steps: a successful load or expand stores its
 * result there, expand uses it as its source, and save writes it out. Cancellation arrives on the
 * main thread through onStartCommand and reaches the worker through volatile fields.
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

public class Audio461437_PlaylistManager extends IntentService
  {
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio461437_PlaylistManager()
      {
        super ("Audio461437_PlaylistManager");
      } /*Constructor*/
    
    /**
     * Every action and broadcast name below is this prefix plus a suffix such as action.LOAD.
     */
    public static String getActionPrefix()
      {
        return "com.TorteTro.Audio461437.PlaylistManager.";
      } /*getActionPrefix*/

    /**
     * Actions a client puts on an intent that starts this service; onHandleIntent matches them
     * with equals.
     */
    public static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to clients; PLAYLIST_NOT_LOADED and ERROR carry
     * the status name in EXTRA_STATUS.
     */
    public static final String PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * EXTRA_FILENAME is the source on load, the target on expand-and-save and on save, and is
     * echoed in replies; the four resource-id extras name string arrays read during expansion.
     */
    static final String EXTRA_FILENAME =
            "com.TorteTro.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.TorteTro.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.TorteTro.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; 0 or a negative value turns off the freshness test in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // used internally by PlaylistManager only. Not to be accessed by clients
    private static final String SHARED_PREFERENCES_NAME =
            "com.TorteTro.Audio461437.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; they hold the object of the work in progress so it can be cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives one service instance and is shared with clients through
     * setLastPlaylist and getLastPlaylist; expand and save take their playlist from here.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by an ACTION_CANCEL in onStartCommand; the worker checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent for this service; the max age of 0 overrides onHandleIntent's
     * one-day default, so a load started this way is never rejected as stale.
     */
    static Intent newLoadIntent (Context context, String filename)
      {
        Intent intent = new Intent
            (
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audio461437_PlaylistManager.class
            );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            /* passing 0 means treat file as fresh no matter how old it is */
        return intent;
      } /*newLoadIntent*/

    /**
     * Returns the playlist, or null when the load fails, is cancelled, is stale or the file is
     * missing. Only on success is the playlist handed to AudioService; the caller sends the
     * broadcast.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSeconds)
      {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
          {
            try
              {
                // now is read before load, so age is measured against the moment loading started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Status stays LOADING as set by onHandleIntent; an uncancelled failure therefore
                // reaches broadcastPlaylistNotLoaded with LOADING as its status.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                  {
                  /* quit without setting status, as caller should still have it */
                  }
                else
                  {
                    final long age = now - playlistFile.timestamp;
                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age exceeds the
                    // limit, so status becomes STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also stale. With maxAge 0 this test is
                    // skipped.
                    if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds))
                      {
                        setStatus(PlaylistStatus.STALE);
                      }
                    else
                      {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                      } /*if*/
                  } /*if*/
              }
            catch (final FileNotFoundException notfound)
              {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
              }
            catch (IOException e)
              {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
              } /*try*/
          } /*if*/
        return playlist;
      } /*loadPlaylist*/

    /**
     * Works from any context; returns UNKNOWN when no status has been stored. The stored name is
     * mapped back with valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus
      (
        ContextWrapper context
      )
      /* to be called by clients to see what status PlaylistManager was last set to */
      {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREF_STATUS))
          {
            status = PlaylistStatus.valueOf
                (settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
          } /*if*/
        return status;
      } /*readStatus*/

    /**
     * Lets a client supply the playlist that a later save or expand request will use.
     */
    static void setLastPlaylist(Playlist playlist)
      {
        lastPlaylist = playlist;
      } /*setLastPlaylist*/

    /**
     * Reports SAVED or ERROR_SAVING by broadcast. A null playlist or a null or empty filename
     * fails at once without touching any file; error broadcasts carry the filename but no playlist
     * id.
     */
    private void savePlaylist(Playlist playlist, String filename)
      {
        if (playlist == null || filename == null || "".equals(filename))
          {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
          }
        else
          {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile points onStartCommand and onDestroy at the save object
            // instead of any earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
              {
              /* nothing to save? */
              }
            else
              {
                try
                  {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                  }
                catch (final IOException e)
                  {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                  } /*try*/
              } /*if*/
          }
      } /*savePlaylist*/

    @Override
    public void onCreate()
      {
        super.onCreate();
        // Fetched once here because every broadcast helper uses it, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
      } /*onCreate*/

    /**
     * Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the worker is
     * busy with an earlier intent. The intent still goes to super, which queues it; onHandleIntent
     * then ignores ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
      {
        if (intent != null)
          {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
              {
                // Three signals are set because the worker may be inside a load (checks
                // playlistFile), inside an expand (checks expander) or between steps (checks
                // cancelled).
                cancelled = true;
                if (playlistFile != null)
                  {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                  } /*if*/
                if (expander != null)
                  {
                    expander.cancel();
                  } /*if*/
                // stopSelf asks the service to stop; onDestroy then cancels any work still pending
                // or running.
                stopSelf();
              } /*if*/
          } /*if*/
        return (super.onStartCommand(intent, flags, startId));
      } /*onStartCommand*/

    @Override
    public void onDestroy()
      {
        // The PlaylistFile is left alone while status is SAVING, so a save under way is not marked
        // cancelled; a pending or running load is.
        if
          (
                status != PlaylistStatus.SAVING
            &&
                playlistFile != null
            &&
                (playlistFile.isPending() || playlistFile.isRunning())
          )
          {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
          } /*if*/
        if (expander != null)
          {
            if (expander.isPending() || expander.isRunning())
              {
                expander.cancel();
              } /*if*/
          } /*if*/
        super.onDestroy();
      } /*onDestroy*/

    /**
     * Called on the IntentService worker thread one intent at a time, so loads, expansions and
     * saves never overlap. Each branch first sets a starting status, so readStatus reports
     * LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent
      (
        Intent intent
      )
      {
        if(intent == null)
          {
          }
        else
          {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action))
                {
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The default of 60*60*24*1000 = 86,400,000 ms is one day and applies only
                    // when the extra is absent; newLoadIntent always sets 0.
                    final long maxAgeMilliSeconds = intent.getLongExtra
                            (
                                    EXTRA_MAX_AGE_MILLISECS,
                                    60 * 60 * 24 * 1000
                                /* assume not too old by default if not specified by caller */
                            );
                    if (filename == null || "".equals(filename))
                      {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                      }
                    else
                      {
                          // returns null on error
                          final Playlist playlist =
                                  loadPlaylist(filename, maxAgeMilliSeconds);
                          // A cancel seen after the load takes precedence: even when a playlist
                          // came back, CANCELLED_LOADING is reported and no loaded broadcast is
                          // sent.
                          if
                            (
                                  cancelled
                              ||
                                  (
                                        playlistFile != null
                                    &&
                                        playlistFile.isCancelled()
                                  )
                              ||
                                  (
                                        expander != null
                                    &&
                                        expander.isCancelled()
                                  )
                            )
                            {
                              setStatus(PlaylistStatus.CANCELLED_LOADING);
                              broadcastError(filename, null);
                            }
                          else
                            {
                              // Null here covers STALE, NOT_FOUND, ERROR_LOADING and an
                              // uncancelled failure; receivers tell them apart by EXTRA_STATUS.
                              if (playlist == null)
                                {
                                    broadcastPlaylistNotLoaded(filename);
                            }
                              else
                                {
                                    broadcastPlaylistLoaded(playlist, filename);
                                } /*if*/
                            } /*if*/
                      } /*if*/
                }
            else if(ACTION_EXPAND_PLAYLIST.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Copied once, so a setLastPlaylist call during expansion does not change the
                    // source part-way through.
                    final Playlist fromPlaylist = lastPlaylist;
                    if (fromPlaylist == null)
                      {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                      }
                    else
                      {
                        final String fromId =
                                fromPlaylist.id;
                        // Missing resource ids default to 0, which getStringArray rejects with
                        // Resources.NotFoundException, ending in ERROR_EXPANDING.
                        final int filesResId =
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId =
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId =
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String saveName =
                                intent.getStringExtra(EXTRA_FILENAME);
                        // A null name passes the empty-string test; if the save flag is set,
                        // savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfter =
                                !"".equals(saveName)
                            &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expanded;
                        // A cancel received before work starts ends the request here with
                        // CANCELLED_EXPANDING, carrying the source id.
                        if (cancelled)
                          {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, fromPlaylist.id);
                            expanded = null;
                            return;
                          }
                        else if (fromPlaylist == null)
                          {
                            expanded = null;
                          }
                        else
                          {
                            Resources res = getResources();
                            if (res == null)
                              {
                                expanded = null;
                              }
                            else
                              {
                                // Stored in the field before expand runs so that onStartCommand
                                // and onDestroy can cancel it mid-expansion.
                                expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                                if (expander == null)
                                  {
                                    expanded = null;
                                  }
                                else
                                  {
                                    try
                                      {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions =
                                                res.getStringArray(descriptionsResId);
                                        final String[] trackTypes =
                                                res.getStringArray(trackTypesResId);
                                        // Carries the repeat and shuffle modes over to the expanded
                                        // playlist.
                                        expander.repeatMode = fromPlaylist.repeatMode;
                                        expander.shuffleMode = fromPlaylist.shuffleMode;
                                        // The four arrays read from resources go to expand in this
                                        // order, and build produces the expanded playlist.
                                        expanded = expander.expand
                                                (files, titles, descriptions, trackTypes)
                                                    .build();
                                      }
                                    catch (final Resources.NotFoundException e)
                                      {
                                        e.printStackTrace();
                                        expanded = null;
                                      } /*try*/
                                  } /*if*/
                              } /*if*/
                          } /*if*/
                        // The expander may have been cancelled from onStartCommand while expand
                        // was running.
                        if (expander != null && expander.isCancelled())
                          {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, fromId);
                          }
                        else
                          {
                            final Playlist expandedPlaylist = expanded;
                            // Null covers a missing Resources object and arrays that could not be
                            // read.
                            if (expandedPlaylist == null)
                              {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, fromId);
                              }
                            else
                              {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is given the expanded playlist. The broadcast
                                // carries it too and makes it lastPlaylist, which the
                                // save below then uses.
                                AudioService.onPlaylistExpanded(expanded);
                                broadcastPlaylistExpanded(expanded);
                                // The save comes after the expanded broadcast, so receivers get
                                // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                                if (saveAfter)
                                  {
                                    savePlaylist(expanded, saveName);
                                  } /*if*/
                              } /*if*/
                          } /*if*/
                      } /*if*/
                }
            else if(ACTION_CANCEL.equals(action))
                {
                  /* does nothing here -- onStartCommand intercepts the cancellation */
                }
            else if(ACTION_SAVE_PLAYLIST.equals(action))
                {
                    // Saves whatever lastPlaylist holds now: the latest loaded or expanded
                    // playlist, or the value given to setLastPlaylist.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist
                        (
                            lastPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME)
                        );
                }
          } /*if*/
      } /*onHandleIntent*/

    /**
     * lastPlaylist is set before sending, so a receiver that calls getLastPlaylist gets the
     * playlist named by EXTRA_PLAYLIST_ID.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
      {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
      } /*broadcastPlaylistLoaded*/

    /**
     * Sends the current status so receivers can tell STALE, NOT_FOUND, ERROR_LOADING and other
     * outcomes apart.
     */
    private void broadcastPlaylistNotLoaded(String filename)
      {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } /*broadcastPlaylistNotLoaded*/

    private void broadcastPlaylistExpanded(Playlist playlist)
      {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
      } /*broadcastPlaylistExpanded*/

    private void broadcastPlaylistSaved(String filename)
      {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } /*broadcastPlaylistSaved*/

    /**
     * Shared failure broadcast for all three actions. EXTRA_STATUS names the cause, and filename
     * and playlist id are added only when non-null, so an expand error carries only the source id.
     */
    private void broadcastError(String filename, String playlistid)
      {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
          {
            intent.putExtra(EXTRA_FILENAME, filename);
          } /*if*/
        if (playlistid != null)
          {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
          } /*if*/
        broadcastManager.sendBroadcast(intent);
      } /*broadcastError*/

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     * saveStatus uses commit, which writes synchronously, so a readStatus from another component
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
      {
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS, status);
      } /*setStatus*/

    private void saveStatus(String key, PlaylistStatus status)
      {
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
          {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
              {
                editor.putString(key, status.name());
                editor.commit();
              } /*if*/
          } /*if*/
      } /*saveStatus*/

    static Playlist getLastPlaylist()
      {
        return lastPlaylist;
      } /*getLastPlaylist*/

    static boolean isExpanding (ContextWrapper context)
      {
        return readStatus(context) == PlaylistStatus.EXPANDING;
      } /*isExpanding*/

    static boolean isLoading (ContextWrapper context)
      {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here as well as being its own state.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      } /*isLoading*/

    static boolean isSaving (ContextWrapper context)
      {
        final PlaylistStatus status = readStatus(context);
        // Also true while status is EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      } /*isSaving*/

  } /*Audio461437_PlaylistManager*/
