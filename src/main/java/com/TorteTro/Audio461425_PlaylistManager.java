/*
 * Background service that runs playlist jobs one at a time on a worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the shared playlist to a file. A loaded or expanded playlist is
 * published in a static field that other components read, then announced by a local broadcast;
 * failures go out as an error broadcast. Every step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so static helpers can query progress without a service instance.
 * CANCEL is intercepted on the main thread before queueing; it sets a flag and cancels whichever
 * loader or expander is in flight.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service that loads, expands and saves the playlist in another thread for Audio461425. */
public class Audio461425_PlaylistManager extends IntentService
{
  //Playlist Handling ---------------------------------------------------------
  /** Prefix of this service's actions and broadcasts. */
  public static String getPrefix()
  {
    // All action and broadcast names start with this string. Extra keys use the shorter
    // "com.TorteTro.PlaylistManager.extra." form instead, so they are not built from this prefix.
    return "com.TorteTro.Audio461425.PlaylistManager.";
  }
  
  /**
   * Replaced on every load or save. The fields are volatile because onStartCommand and onDestroy
   * read them on the main thread while the worker writes them.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so the playlist outlives any one service instance. It is written by the worker thread
   * and by setSharedPlaylist.
   */
  private static Playlist sharedPlaylist; // The playlist. Can be accessed by other activities. 
  /**
   * Mirrored into SharedPreferences by setStatus. Broadcasts report this in-memory value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Changed in any thread.
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Set only by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by
   * the same instance reports cancellation.
   */
  private volatile boolean cancelled;

  static void setSharedPlaylist(final Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  public Audio461425_PlaylistManager()
  {
    super("Audio461425_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must exist before any broadcast. IntentService delivers work to onHandleIntent only after
    // onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store that is saving is left running so the save is not marked cancelled. The store is
    // cancelled by writing its state field, while the expander has its own cancel method.
    if ((status != PlaylistStatus.SAVING) && (this.playlistStore != null) && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
    {
      this.playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
    {
      this.playlistExpander.cancel();  
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // Handled here on the main thread because queued intents reach onHandleIntent only after
    // earlier work finishes. The intent is still passed to super and queued, and the CANCEL branch
    // in onHandleIntent does nothing with it.
    if ((intent != null) && ("com.TorteTro.Audio461425.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      
      if (this.playlistStore != null)
      {
        this.playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (this.playlistExpander != null)
      {
        this.playlistExpander.cancel();  
      }
      
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.TorteTro.Audio461425.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
        // Defaults to one day in milliseconds. createLoadIntent passes 0, and any value of 0 or
        // less disables the age check in loadPlaylist.
        final long millisecondsValid = intent.getLongExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          final Playlist playlist = loadPlaylist(fileName, millisecondsValid);
          // Checked whatever loadPlaylist returned. It also counts an expander left cancelled by
          // an earlier EXPAND.
          if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) // Status changed during load?
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            // Save the playlist and let whoever is interested know it's been loaded.
            final Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast so receivers can read it through getSharedPlaylist.
            sharedPlaylist = playlist;
            playlistLoadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", fileName);
            playlistLoadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
          }
          else
          {
            final Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status may be STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when
            // the store reported failure or cancellation without throwing.
            playlistNotLoadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
            playlistNotLoadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.TorteTro.Audio461425.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so a concurrent setSharedPlaylist does not change the
        // playlist in the middle of expansion.
        final Playlist playlistToExpand = sharedPlaylist;
        if (playlistToExpand != null)
        {        
          final String originalId = playlistToExpand.id;
          Playlist expandedPlaylist;

          // Get resource ids from the intent
          final int filenamesResId     = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
          final int tracknamesResId    = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int trackDescResId     = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId    = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename        = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
          // A missing filename is null, not "", so the flag can still be true; savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // The cancel flag is checked before any work starts, returning early with
          // CANCELLED_EXPANDING.
          if (cancelled)
          {
            expandedPlaylist = null;

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if ((playlistToExpand != null) && (getResources() != null))
          {
            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            if (this.playlistExpander != null &&
                    filenamesResId != 0 && tracknamesResId != 0 &&
                    trackDescResId != 0 && trackTypesResId != 0)
            {
              final String[] filenamesArray = getResources().getStringArray(filenamesResId);
              final String[] tracknamesArray = getResources().getStringArray(tracknamesResId);
              final String[] trackDescArray = getResources().getStringArray(trackDescResId);
              final String[] trackTypesArray = getResources().getStringArray(trackTypesResId);
              // Metadata is copied onto the expander before expand, so the built playlist carries
              // it.
              this.playlistExpander.title = playlistToExpand.title;
              this.playlistExpander.author = playlistToExpand.author;
              this.playlistExpander.description = playlistToExpand.description;
              this.playlistExpander.link = playlistToExpand.link;
              expandedPlaylist = this.playlistExpander.expand(filenamesArray, tracknamesArray, trackDescArray, trackTypesArray).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Expander cancellation takes priority over any playlist it produced.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalId);
          }
          else
          {
            if (expandedPlaylist != null)
            {
              // Save the playlist and let whoever is interested know it's been expanded.
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told before the shared field is replaced and the broadcast is
              // sent.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null)
              {
                final Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = expandedPlaylist;
                playlistExpandedIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
              }
              if (saveAfterExpansion)
              {
                // Runs on the same worker thread after the EXPANDED broadcast, moving the status
                // on to SAVING, then SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, originalId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.TorteTro.Audio461425.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
        // A null shared playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(sharedPlaylist, fileName);
      }
      else if ("com.TorteTro.Audio461425.PlaylistManager.action.CANCEL".equals(action))
      {
        // Handled in onStartCommand().
      }
    }
  }

  //Playlist Handling ---------------------------------------------------------

  private void savePlaylist(final Playlist playlist, final String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // A fresh store for each save, which replaces the one that onDestroy and CANCEL inspect.
    this.playlistStore = new Playlist.PlaylistFile(playlist);
    if (this.playlistStore != null)
    {
      try
      {
        this.playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  static Intent createLoadIntent(final Context context, final String fileName)
  {
    // An explicit intent aimed at this service. A max age of 0 accepts a file of any age.
    final Intent intent = new Intent("com.TorteTro.Audio461425.PlaylistManager.action.LOAD", null, context, Audio461425_PlaylistManager.class);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(final String fileName, final long millisecondsValid)
  {
    this.playlistStore = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.playlistStore != null)
    {
      try
      {
        // The age is measured from before the load. Example: a timestamp 1000 ms before the start
        // with a 500 ms limit gives STALE; a timestamp in the future gives a negative age, which
        // is also STALE.
        final long loadStartTime = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        // A cancelled or failed load returns null without changing the status, which stays
        // LOADING.
        if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
        {
          final long playlistAge = (loadStartTime - this.playlistStore.timestamp);
          if ((millisecondsValid > 0) && (playlistAge < 0 || playlistAge > millisecondsValid))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only a fresh file produces a playlist, and AudioService hears of it before the
            // caller broadcasts.
            playlist = this.playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (final FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.TorteTro.Audio461425.PlaylistManager", Context.MODE_PRIVATE);
    // Enum valueOf throws if the stored string is not a PlaylistStatus name.
    return ((prefs != null) && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
      defaultStatus;
  }

  /**
   * The field feeds this instance's broadcasts, and the preference copy serves the static queries
   * of other components.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;  
    saveStatus("STATUS", status);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper); 
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private void broadcastError(final String fileName, final String playlistId)
  {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports whichever status setStatus recorded last, which tells receivers which stage failed.
    errorIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
    {
      errorIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null)
    {
      errorIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  private void broadcastPlaylistSaved(final String fileName)
  {
    final Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_SAVED");
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(playlistSavedIntent);
  }
  
  private void saveStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences("com.TorteTro.Audio461425.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }
}
