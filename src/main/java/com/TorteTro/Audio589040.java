/*
 * Runs an audio player screen: a track list, play, pause, previous, next, shuffle and repeat
 * controls, a seek bar with elapsed and total time, and per-track long-press actions for info,
 * sharing, sound assignment and cache control. The activity binds to AudioService in onStart and
 * unbinds in onStop; in between, local broadcast receivers keep the controls in step, but only
 * while the service hosts the playlist shown here. A fixed playlist is built from resource arrays;
 * an expandable one is loaded or expanded by Audio589040_PlaylistManager, which returns it through
 * a shared static slot and a broadcast. Shuffle and repeat modes live in shared preferences, the
 * list scroll position in the activity's own preferences, and dialog and track info fields in the
 * saved instance state. Ringtone, notification and alarm assignment goes through a write-settings
 * grant and then a storage permission, with pendingRequestCode and pendingTrackIndex carrying the
 * choice across those asynchronous steps.
 */
package com.TorteTro;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself three times to the PlaylistAdapter constructor in refreshList, so row clicks and
 * row context menus come back to onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio589040
extends AndromoActivity  
implements View.OnClickListener,
           PlaylistAdapter.TrackClickListener,
           PlaylistAdapter.ContextMenuListener
{     
   /**
    * Bundle keys written by onSaveInstanceState and read back in onCreate; a restore only finds a
    * value if both sides use the same constant.
    */
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String LAST_BAD_HTML = "LastBad7Html";
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATUS_TEXT = "StatusText";
   /**
    * Keys in the activity's own preferences written by saveListPosition; restoreListPosition reads
    * LIST_INDEX back to scroll the list.
    */
   private static final String LIST_INDEX = "listIndex";
   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK = "currentTrack";
   /**
    * Keys in the getPrefs file holding enum names of the repeat and shuffle modes. loadRepeatMode
    * and loadShuffleMode parse them with valueOf, which throws for a stored name that no longer
    * matches a constant, so renaming a constant affects values already on disk.
    */
   private static final String REPEAT_MODE = "REPEAT_MODE";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   /**
    * File name given to the playlist manager for save, load and expand requests, and to
    * createLoadIntent on the download-and-play path.
    */
   private static final String PLAYLIST_FILENAME = "Audio589040_playlist.json";
   /**
    * Identity set on every playlist expander built here. It is also used as the asset folder when
    * onPrepareDialog runs before any playlist exists.
    */
   private static final String PLAYLIST_ID = "Audio589040/playlist_44";
   /**
    * Maximum age passed with a load request: 86400000 ms, that is 24 hours. onCreate passes 0
    * instead when track info was showing or pending at save time; onRestart passes this value.
    */
   private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
   
   // Dialog ids.
   private static final int TRACK_INFO_DIALOG = 2;
   /**
    * Progress dialog shown while a track info lookup runs; onPrepareDialog starts the lookup each
    * time the dialog is shown.
    */
   private static final int GET_TRACK_INFO_DIALOG = 3;
   
   /**
    * Request code for the system write-settings screen; onActivityResult matches it before moving
    * on to the storage permission. It is kept apart from the menu ids 1 to 3, which serve as
    * permission request codes.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
   
   // Context menu group ids; the first three double as permission request codes.
   private static final int RINGTONE_MENU_ID = 1;
   private static final int NOTIFICATION_MENU_ID = 2;
   private static final int ALARM_MENU_ID = 3;
   private static final int SHARE_MENU_ID = 4;
   private static final int TRACK_INFO_MENU_ID = 6;
   /**
    * onContextItemSelected handles all of these group ids, but onCreateTrackContextMenu adds
    * entries only for track info, ringtone, notification, alarm and share.
    */
   private static final int DOWNLOAD_NOW_MENU_ID = 11;
   private static final int QUEUE_NOW_MENU_ID = 12;
   private static final int STOP_CACHE_SERVICE_MENU_ID = 13;
   private static final int PLAY_NOW_MENU_ID = 14;
   private static final int PLAY_ITEM_MENU_ID = 15;
   private static final int PAUSE_NOW_MENU_ID = 16;
   private static final int STOP_NOW_MENU_ID = 17;
   private static final int REWIND_NOW_MENU_ID = 18;
   private static final int DELETE_FROM_CACHE_MENU_ID = 19;
   
   /** Handler for tasks that require communication with the UI thread. */
   private final Handler handler = new Handler();
      
   private static boolean firstRun = true;
   /**
    * Static, so one checker serves every instance; isParentReachable passes it this activity and a
    * fixed style string.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
   /**
    * Last text given to setTrackTitle, kept even when no title view exists and saved with the
    * instance. Several handlers compare it with the no_track string to decide whether to overwrite
    * or blank the title.
    */
   private String statusText;   
   
   /**
    * The playlist shown in the list. It is replaced by the manager's shared playlist on load or
    * expand, and by the service's own instance when the service already hosts the same playlist,
    * so code must not keep an older reference.
    */
   private Playlist playlist;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   
   // Layout manager for the list view.
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
           
   private AudioCacheApi pendingTask;
   /**
    * Cancelled and set to null in onStop.
    */
   private CacheSyncTask cacheTask;
   
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainingInstance;
   
   // Track info.
   private TrackInfoTask infoTask;
   /**
    * True while the info dialog is meant to be open; both dismiss paths clear it. When restored as
    * true, onCreate loads the playlist with a maximum age of 0 instead of the default.
    */
   boolean showingTrackInfo;
   /**
    * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
    * null until that dialog is first created.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog. It is saved only while the dialog shows, reset to 0 for
    * each new result, and reapplied by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY; 
   /**
    * Values displayed by the info dialog. showTrackInfo fills them on the UI thread, and they
    * survive recreation through the instance state so a restored dialog shows the same text.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * -1 means not yet read. onCreate fills it from AppInfo.getAppNameId, and the share fallback
    * passes it to AppInfo.getAppName.
    */
   int appNameId = -1;
   /**
    * Compared with a stream uri in isNewBadHtml: when equal, onPrepareDialog skips the stream
    * lookup and shows empty stream info. StreamInfoCallback stores its error string here.
    */
   volatile String lastBadHtml;
   /**
    * Item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG), saved
    * as a Parcelable, and cleared when a result, an error or a cancel arrives.
    */
   AudioItem pendingItem;
   
   // Conditionally display menu items.
   private boolean refreshPending;
   /**
    * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
    * the animation once it finds the refresh item, and the flag survives recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from the
    * expandable check, or restores it from the saved state.
    */
   private boolean needRefreshAction;
   /**
    * True when the resource arrays describe a playlist that the manager has to expand. It gates
    * the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Null while no menu exists or the refresh item was removed; startRefreshAnimation then falls
    * back to setting startProgressWhenReady.
    */
   private MenuItem refreshItem;
   private boolean showShareAction = true;
   
   // Broadcast receiver manager.
   private LocalBroadcastManager localBroadcastManager;
   
   // Playlist state.
   private int autoPlayTrack = -1;
   
   // Audio service objects.
   private AudioService audioService;
   /**
    * serviceBinding is set when bindService is called and serviceConnected when the connection
    * arrives; onStart binds only while both are false, so a second bind is not requested while one
    * is pending.
    */
   private boolean serviceConnected = false;
   private boolean serviceBinding = false;  
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Set only by cacheConnection. While null, download, queue and delete actions start
    * AudioCacheService with an intent instead of calling it directly.
    */
   private AudioCacheService cacheService;   
   private boolean cacheBound;
   
   // Visual indicators.
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Created on the first showToast call and reused, so a new message replaces the text of the
    * toast already on screen.
    */
   private Toast toast = null;  
   
   // Colors and theme.
   private int toolbarColor;
   /**
    * Initial tints for the controls; applyTheme, called at the end of onCreate, overwrites both.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;  
   /**
    * Menu id (1 to 3) and track index carried across the write-settings screen and the permission
    * dialog. -1 means nothing is pending, and each finishing or declining path resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   
   // Playlist context menu state.
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   
   private int displayRotation = -1;
     
   /** Broadcast receiver for playlist manager events. */
   public class PlaylistManagerReceiver
   extends BroadcastReceiver
   {
      /**
       * Handles the playlist manager's broadcasts. A loaded or expanded result is taken from the
       * manager's shared static playlist, not from the intent, keeps the current shuffle and
       * repeat modes, and is pushed into the list and the service. A not-loaded result starts an
       * expansion, and an expansion error stops the refresh animation.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();                            
         if ("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, so it compares the service's list against the
            // playlist shown before this broadcast.
            boolean contentChanged = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));         
            
            // Read before the swap because getRepeatMode and getShuffleMode fall back to the
            // playlist field when the preferences give nothing.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist p = Audio589040_PlaylistManager.getSharedPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;               
               // mergePlaylists may move the new playlist's current index onto the track the
               // service is playing before the list is redrawn.
               mergePlaylists(playlist);                              
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // A freshly loaded playlist is saved straight back, which also puts this object
               // into the manager's shared slot.
               savePlaylist();
            
               if (contentChanged)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               
               updateSeekBar();
               // A service paused on this playlist gets the blinking time display back after the
               // reload.
               if ((audioService != null) && isPlayingCurrentPlaylist())
               {
                  if (audioService.getState() == AudioService.PlayerState.Paused)
                  {
                     if (blinker != null) blinker.start();
                  }
               }
            }
         }
         else if ("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved playlist came back, so the playlist is rebuilt from the resource
            // arrays.
            expandPlaylist();
         }
         else if ("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {     
            // Unlike the loaded branch this one does not call savePlaylist; expandPlaylist asks
            // the manager to save after expanding.
            boolean contentChanged = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));         
            
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist p = Audio589040_PlaylistManager.getSharedPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;               
               mergePlaylists(playlist);                              
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
         
               if (contentChanged)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // Outside the null check, so the refresh animation stops even when no playlist came
            // back.
            stopRefreshAnimation();
         }
         else if ("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            
         }
         else if ("com.TorteTro.Audio589040.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra holds a PlaylistStatus constant name, parsed with valueOf. Only
            // ERROR_EXPANDING has an effect; other statuses are ignored.
            String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               PlaylistStatus pls = PlaylistStatus.valueOf(status);
               switch (pls)
               {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                     
                  default:
                     break;
               }
            }  
         }
      }
   }
   
   /** Broadcast receiver for ringtone service events. */
   public class SetRingtoneReceiver
   extends BroadcastReceiver
   {
      /**
       * Receives both outcomes of SetRingtoneService; neither changes the screen.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            
         }
         else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action))
         {
         
         }
      }
   }
   
   /** Broadcast receiver for audio service events. */
   public class AudioServiceReceiver
   extends BroadcastReceiver
   {
      /**
       * Reacts to the audio service's local broadcasts, returning early for all of them unless
       * isPlayingCurrentPlaylist holds, so playback of another playlist does not move these
       * controls.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) return;
         if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action))
         {
            // The state extra must hold a PlayerState constant name for valueOf to parse.
            String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
            intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
            switch (state)
            {
               // Preparing shows the pause button at once, stops the blinking and resets progress
               // to 0:00 before the first position update arrives.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               // A stop blanks the title unless it already shows the no_track text, which is then
               // left in place.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // Paused shows the play button and starts blinking the elapsed time; Preparing,
               // Stopped and Playing all stop the blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) blinker.start();
                  break;
                  
               default:
                  break;
            }
            // The list is redrawn after every state change; recyclerView is used without a null
            // check, so this relies on onCreate having found it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates are applied only while the seek bar reference is set; onStop clears
            // it.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
            // An empty text falls back to no_track. While the service is stopped, a non-empty text
            // blanks the title unless no_track is already shown, matching the Stopped case above.
            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  title = "";
               }
            }
            setTrackTitle(title);
         }
         else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action))
         {
            
         }
         else if ("com.TorteTro.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title text; a missing message leaves the title as it
            // was.
            String error = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
            if (error != null)
            {
               setTrackTitle(error);
            }
         }
      }
   }
   
   /** Broadcast receiver for audio cache service events. */
   public class AudioCacheServiceReceiver
   extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
     
   /** Task for synchronizing the cache service state with files in the cache folder. */
   final class CacheSyncTask
   extends AsyncTask
   {      
      /**
       * Must be assigned before execute. doInBackground reads the activity's playlist,
       * audioService and cacheService through it on the AsyncTask's background thread.
       */
      Audio589040 activity;
      
      @Override
      protected final void onCancelled()
      {
         
      }
      
      /**
       * Walks the playlist and reconciles each track's cache record with the disk and the player:
       * downloaded entries whose file is gone lose the flag, DOWNLOADED states gain the flag or
       * fall back to NONE, queued items are requeued while connected, and play or stream states
       * that no longer match the player become STOPPED. The returned Boolean tells onPostExecute
       * whether to redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;
         if (activity.playlist == null || activity.cacheService == null)
         {
            // Nothing to do
         }
         else 
         {
            boolean cacheEnabled = NetworkState.canUseCache();
            boolean connected = NetworkState.isConnected();            
            if (activity.audioService != null)
            {
               // The service's current item counts as playing only when the service hosts this
               // same playlist; otherwise AudioItem.empty() is compared with each track instead.
               boolean inSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem playing = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = activity.playlist.size();
               // isCancelled is checked on every pass, so cancelling from onStop ends the walk
               // between tracks.
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) continue;
                  String uri = item.uri;
                  boolean isPlaying = item.isSameTrack(playing);
                  if (activity.cacheService.hasItem(uri))
                  {
                     CacheItem ci = activity.cacheService.getItem(uri);
                     if (ci.downloaded)
                     {
                        // A cached file counts as present only while cacheEnabled and only if it
                        // exists on disk. Otherwise every downloaded entry is marked not
                        // downloaded here.
                        boolean exists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                        if (!exists)
                        {
                           activity.cacheService.setDownloaded(uri, false);
                           changed = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        boolean exists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                        if (exists)
                        {
                           activity.cacheService.setDownloaded(uri, true);
                        }
                        else
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                     CacheItem.CacheState state = ci.state;
                     // Queued items are requeued only while connected, and only if they are
                     // downloadable and not live streams.
                     if (connected && state == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                           activity.cacheService.queueDownload(item.uri);
                        }
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!inSync || !isPlaying))
                     {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The playing track's state then follows the service: STREAMING or PLAYING while
                  // it plays, PAUSED while paused. In any other player state continue skips the
                  // change flag.
                  if (inSync && isPlaying)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                     }
                     else
                     {
                        continue;
                     }                     
                     changed = true;
                  }
               }
            }
            else
            {
               // Without a service only the download flags are reconciled; play, stream and queued
               // states are left alone.
               int trackCount = activity.playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) continue;
                  String uri = item.uri;                  
                  if (activity.cacheService.hasItem(uri))
                  {
                     CacheItem ci = activity.cacheService.getItem(uri);
                     if (ci.downloaded)
                     {
                        boolean exists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                        if (!exists)
                        {
                           activity.cacheService.setDownloaded(uri, false);
                           changed = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        boolean exists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                        if (exists)
                        {
                           activity.cacheService.setDownloaded(uri, true);
                        }
                        else
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         
         return changed;
      }
      
      /**
       * The result is the Boolean from doInBackground; the list is redrawn only when something
       * changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio589040_activity_title);
   }
   
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   /**
    * Delegates to the shared navigationHelper with this activity and a fixed style string.
    */
   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.isReachable(this, "material");
   }
   
   /**
    * Lower-cases the type name and appends _event, giving audio_event.
    */
   private static String analyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Applies a shuffle mode to the local and the service playlists and
    * persists it.
    * @param mode the new shuffle mode.
    * @param message an optional message to display as a toast.
    */
   private void setShufflePlaylist(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         // Choosing shuffle reshuffles the local list every time; choosing sequential only changes
         // the flag here.
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist sp = audioService != null ? audioService.getPlaylist() : null;
      if (sp != null)
      {
         sp.shuffleMode = mode;
         // The service's copy is shuffled only when there is no local list or hasSameOrder reports
         // a different order from it.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sp.hasSameOrder(playlist)))
         {
            sp.shuffle();
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // The enum name is stored; commit writes synchronously before the toast appears.
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) showToast(message);
   }
   
   /**
    * Updates the repeat indicator to match the new repeat mode.
    * @param repeatMode the new repeat mode.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv == null) return;
      int color;
      // OFF uses the secondary color, ONE_TRACK and ALL_TRACKS the primary one, each applied by
      // the setColorFilter after the switch. ALL_TRACKS first applies the theme's colorPrimary,
      // which that final call then overrides.
      switch (repeatMode)
      {
         case OFF:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;
            
         case ONE_TRACK:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;
            
         case ALL_TRACKS:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;
            
         // Any other mode shows the plain icon in the secondary color and returns before the
         // shared filter call.
         default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }     
      iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }
   
   /**
    * Applies a repeat mode to the audio service and the playlist and
    * persists it.
    * @param mode the new repeat mode.
    * @param message an optional message to display as a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // Set program state and save in shared preferences.
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) showToast(message);   
   }
   
   /**
    * Updates the UI to match the application state.
    * @param isPlaying set to true if reporting playing state, otherwise
    * set to false.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // A playing report counts only while the service hosts this playlist, so playback of another
      // playlist shows the play button here. When both buttons exist, exactly one of them is
      // visible afterwards.
      boolean playing = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playing)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playing)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }    
   }
   
   /**
    * True for a non-null value that differs from lastBadHtml. onPrepareDialog passes a stream uri
    * and StreamInfoCallback passes an error string.
    */
   private boolean isNewBadHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }
   
   /**
    * Returns true if the audio service is connected and hosts the currently
    * loaded playlist, otherwise false.
    * @return true if the audio service hosts the currently loaded playlist.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());  
   }
   
   /**
    * Build the "I'm listening to" string for sharing.
    * @param item the audio item to listen to.
    * @return the "I'm listening to" string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      // Example: title Song, album A, artist B and no year give Song (A, B); a remote item then
      // appends its uri after a space. The year is held in name and havePublisher. The text is
      // finally wrapped by the listening_to string.
      String nowPlaying = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            nowPlaying = title;
            String album = item.album;
            String artist = item.artist;
            String name = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean havePublisher = name != null && name.length() > 0;
            if (haveAlbum || haveArtist || havePublisher)
            {
               nowPlaying += " (";
               if (haveAlbum)
               {
                  nowPlaying += album;
                  if (haveArtist) nowPlaying += ", " + artist;
                  if (havePublisher) nowPlaying += ", " + name;                                
               }
               else if (haveArtist)
               {
                  nowPlaying += artist;
                  if (havePublisher) nowPlaying += ", " + name;
               }
               else if (havePublisher)
               {
                  nowPlaying += name;
               }
               nowPlaying += ")";
            } 
            if (item.isRemote())
            {
               if (nowPlaying.length() > 0) nowPlaying += " ";
               nowPlaying += item.uri;
            }
         }
         else
         {
            // Without a title the uri alone is used; an item with neither gives an empty text that
            // listening_to still wraps.
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
               nowPlaying = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }
      
   /**
    * Handles the control bar. Play hands this playlist to the service and starts it at the
    * playlist's current index; pause and stop only send the service action. Previous and next go
    * through the service only while it hosts this playlist, otherwise they move the local
    * selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
    * back to OFF.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null) return;
      int id = v.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The playlist is handed over before the play intent, so the service plays from this
            // list even if it was hosting another one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist, index 0 is sent.
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio589040");
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);         
         }
      }
      else if (id == R.id.prev)
      {
         // While the service plays another playlist, previous and next only move this list's
         // selection without touching playback.
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);           
         }
         else if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);           
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Any mode other than SEQUENTIAL counts as shuffle on and is switched off.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShufflePlaylist(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));   
         }
         else
         {
            setShufflePlaylist(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));  
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Each tap advances one step through the cycle and shows a toast naming the new mode.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));  
               break;
               
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));  
               break;
               
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));  
               break;
               
            default:
               break;
         }    
      }
   }
   
   /**
    * Inflates the controls stub, wires the buttons, restores saved dialog and menu state, then
    * decides how to get the playlist: wait for a running load or expansion, ask the manager to
    * load an expandable one, or build a fixed one directly from the resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio589040_activity_title);
      ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlStub != null)
      {
         controlStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps whatever id its own layout gives it.
         controlStub.setInflatedId(View.NO_ID);
         View inflated = controlStub.inflate();
         if (inflated == null)
         {
            controlStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null)
      {
         next.setOnClickListener(this);
      }
      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setOnClickListener(this);
      }
            
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Used without a null check, so the audio_main layout must contain the recycler view.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      if (appNameId == -1)
      {
         appNameId = AppInfo.getAppNameId(this);
      }
      // preload marks a restore with track info showing or pending; the playlist is then loaded
      // with a maximum age of 0 instead of the default.
      boolean preload = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         preload = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
         // A saved pending item means a lookup was running at save time. It is restored so that
         // when the managed progress dialog is shown again, onPrepareDialog can start a new lookup
         // for it.
         pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (pendingItem != null)
         {
            preload = true;
         }
         trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);      
         // The saved status text is shown at once so the title does not flash empty while the
         // service binds.
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      Intent i = getIntent();
      if (i != null)
      {
         // -1 means no track is to be played automatically.
         autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
         i.getBooleanExtra("fromNotification", false);
      }
      refreshPending = false;
      // While the manager is still loading or expanding, no new request is sent; the result
      // arrives later through PlaylistManagerReceiver. Only a fresh start computes the expandable
      // flags; a restore keeps the saved ones.
      if (Audio589040_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589040_track_types, R.array.Audio589040_track_files);        
         }
         if (Audio589040_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      else
      {   
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio589040_track_types, R.array.Audio589040_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !preload ? MAX_AGE_MILLISECS_DEFAULT : 0L);
         }
         else
         {
            // A fixed playlist is built synchronously from the same resource arrays with the
            // stored modes and shown at once, without a round trip through the manager.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = PLAYLIST_ID;
            Playlist.PlaylistExpander sourced = expander.addTracks(this, R.array.Audio589040_track_files, R.array.Audio589040_track_titles, R.array.Audio589040_track_descriptions, R.array.Audio589040_track_types);
            sourced.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            sourced.shuffleMode = getShuffleMode();
            sourced.repeatMode = getRepeatMode();         
            sourced.ownerClassName = getClass().getName();
            playlist = sourced.build();
            refreshList();
         }
      }
      // Hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // Set up ads.
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }      
      // -1 makes applyTheme read the primary color from the toolbar theme; onToolbarSwatchReady
      // calls it again later with an explicit color.
      applyTheme(-1);
   }
   
   /**
    * Binds to the audio service and registers the three local receivers, each only if not already
    * done; onStop undoes each step, so the two methods must stay balanced.
    */
   @Override
   public void onStart()
   {
      super.onStart(); 
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Connect to the instance of AudioService that hosts the audio engine shared by all activities.
      if (!serviceConnected && !serviceBinding)
      {
         serviceBinding = true;
         // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
         // the service if it is not running.
         Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);       
         intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Receivers go through LocalBroadcastManager, so only broadcasts sent through it inside this
      // process reach them.
      if (audioServiceReceiver == null)
      {
         IntentFilter audioFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.TorteTro.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }      
      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
      if (playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.TorteTro.Audio589040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.TorteTro.Audio589040.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
      // If audioService is still null, this shows the idle state until onServiceConnected calls
      // updateSeekBar again.
      updateSeekBar();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   /**
    * For an expandable playlist the manager's stored status decides what happens on return:
    * EXPANDED expands again and SAVED reloads with the default maximum age; other statuses do
    * nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio589040_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(MAX_AGE_MILLISECS_DEFAULT);
         }
      }
   }
   
   @Override
   protected void onUserLeaveHint()
   {
      // Intentionally empty; the superclass is not called.
   }
   
   /**
    * Saves the list scroll position, player state and current index on every pause.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();
      retainingInstance = false;
   }
         
   @Override
   public void onStop()
   {
      // Saves an expandable playlist unless the manager is already saving or expanding, cancels
      // the cache sync, unbinds and unregisters the receivers.
      super.onStop();
      
      if (playlistExpandable && !Audio589040_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }
      
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Unbinds only after a connection has arrived; audioService keeps its last reference until
      // onDestroy.
      if (serviceConnected)
      {
         unbindService(audioConnection);
         serviceConnected = false;
         serviceBinding = false;
      }
      
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Dropping these view references makes later calls look the views up again.
      titleView = null;
      seekBar = null;
      
      stopRefreshAnimation();
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Builds the options menu, pinning the share action to the toolbar with its icon when
      // showShareAction is set and removing it otherwise.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // The refresh item exists only when needRefreshAction is set; an animation requested before
      // the menu existed starts here.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Runs each time the menu opens and checks the submenu entries that match the current modes.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
                  
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
                  
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad(); 
      
      // Set up ads.
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // message stays null, so mode changes from this menu show no toast, unlike the same changes
      // from the control bar.
      String message = null;
      boolean handled = true;
      int id = item.getItemId();
      Playlist.RepeatMode repeatMode;
      if (id == R.id.goto_current_track)
      {
         // Only shows a toast; the list is not scrolled.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.refresh)
      {
         // The scroll position is saved before expanding so that refreshList can restore it when
         // the rebuilt list arrives.
         saveListPosition();
         expandPlaylist();
         analyticsEventName();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Audio", "Refresh", "Audio589040");
      }
      else if (id == R.id.repeat_mode_all)
      {
         if (playlist != null)
         {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;      
            setRepeatMode(repeatMode, message);
         }
         else
         {
            handled = false;
         }
      }
      else if (id == R.id.repeat_mode_off)
      {
         if (playlist != null)
         {
            repeatMode = Playlist.RepeatMode.OFF;      
            setRepeatMode(repeatMode, message);
         }
         else
         {
            handled = false;
         }
      }
      else if (id == R.id.repeat_mode_single)
      {
         if (playlist != null)
         {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;      
            setRepeatMode(repeatMode, message);
         }
         else
         {
            handled = false;
         }
      }
      else if (id == R.id.share)
      {
         // The share text prefers the service's now-playing text whenever the service has a track,
         // plus the uri for a remote item; otherwise it describes the local current item; finally
         // it falls back to the app name.
         String nowPlaying = "";
         if (audioService != null && audioService.hasTrack())
         {
            String title = audioService.getNowPlayingText();         
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
               nowPlaying = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote())
            {
               if (nowPlaying.length() > 0) nowPlaying += " ";
               nowPlaying += audioItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            // A current index of -1 means no track is selected, so this branch is skipped.
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (nowPlaying.length() == 0)
         {
            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
         }
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);    
         startActivity(sendIntent);
      }
      else if (id == R.id.shuffle_mode_off)
      {
         // Both shuffle entries report unhandled after acting, so the base class also receives
         // them.
         setShufflePlaylist(Playlist.ShuffleMode.SEQUENTIAL, message);
         handled = false;
      }
      else if (id == R.id.shuffle_mode_on)
      {
         setShufflePlaylist(Playlist.ShuffleMode.SHUFFLE, message);
         handled = false;
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else
      {
         handled = false;
      }
      // Unhandled items, including the shuffle entries, fall through to the base class.
      return handled || super.onOptionsItemSelected(item);
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Stored only while a lookup is in progress; onCreate treats its presence as a pending info
      // request.
      if (pendingItem != null)
      {
         outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         // Save the scroll position of the scroll view if it is visible.
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      // Save track info display fields.
      outState.putString(TRACK_INFO_TITLE, trackTitle);
      outState.putString(TRACK_INFO_ALBUM, trackAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackArtist);
      outState.putString(TRACK_INFO_YEAR, trackYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
      // Menu state.
      outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      
      // Layout and data are restored in onCreate().
   }
      
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Runs each time a managed dialog is shown. For the info dialog it copies the track fields into
    * the view, hiding each heading, divider and text whose value is empty. For the progress dialog
    * it starts the lookup that fits the pending item: a stream lookup for live streams, an asset
    * parse for bundled files, or a stream parse of other uris.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
               // An empty title shows track_has_no_title instead of a blank line.
               String text = trackTitle != null && trackTitle.length() > 0 ? trackTitle :getString(R.string.track_has_no_title);
               titleTextView.setText(text);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream detail and description each follow the same pattern: a
            // non-empty value shows its heading, divider and text, an empty or null one hides all
            // three.
            if (trackArtist != null && trackArtist.length() > 0)
            {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);                  
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);                  
               if (artistTextView != null)
               {
                  artistTextView.setText(trackArtist);
                  artistTextView.setVisibility(View.VISIBLE);                  
               }
            }
            else
            {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);                  
               if (artistLine != null) artistLine.setVisibility(View.GONE); 
               if (artistTextView != null) artistTextView.setVisibility(View.GONE);                  
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);                  
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);                  
               if (albumTextView != null)
               {
                  albumTextView.setText(trackAlbum);
                  albumTextView.setVisibility(View.VISIBLE);                  
               }
            }
            else
            {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);                  
               if (albumLine != null) albumLine.setVisibility(View.GONE); 
               if (albumTextView != null) albumTextView.setVisibility(View.GONE);                  
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);                  
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);                  
               if (yearTextView != null)
               {
                  yearTextView.setText(trackYear);
                  yearTextView.setVisibility(View.VISIBLE);                  
               }
            }
            else
            {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);                  
               if (yearLine != null) yearLine.setVisibility(View.GONE); 
               if (yearTextView != null) yearTextView.setVisibility(View.GONE);                  
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);                  
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);                  
               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setText(trackShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);                  
               }
            }
            else
            {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);                  
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE); 
               if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);                  
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);                  
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);                  
               if (descriptionTextView != null)
               {
                  descriptionTextView.setText(trackDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
   
                  // Set the scroll view to the saved scroll position.                  
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after the view is laid out. The saved scroll is
                     // only reapplied inside the description branch.
                     scrollView.post(new Runnable()
                     {
                         @Override
                         public void run() 
                         { 
                             scrollView.scrollTo(0, trackInfoScrollY);
                         } 
                     });                  
                  }
               }
            }
            else
            {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);                  
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE); 
               if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);                  
            }
         }
      }
      else if (id == GET_TRACK_INFO_DIALOG)
      {
         // Copied into a final local so the runnables below still see the item after pendingItem
         // is cleared.
         final AudioItem pi = pendingItem;
         if (pi != null)
         {
            if (pi.type.isLiveStream())
            {
               // Get track info for a live stream. 
               if (isNewBadHtml(pi.uri))
               {                  
                  pendingItem = pi;
                  StreamInfoCallback callback = new StreamInfoCallback(pi);
                  TrackLoader loader = new TrackLoader(callback);
                  infoTask = loader;
                  String[] params = new String[1];
                  params[0] = pi.uri;
                  loader.execute(params); 
               }
               else
               {
                  showTrackInfo(pi, TrackInfo2.empty());
               }
            }
            else
            {
               // Get track info for a non-live audio file.
               pendingItem = pi;
               AssetInfoCallback callback = new AssetInfoCallback(pi); 
               // Bundled assets are opened as file descriptors and parsed by AssetInfoTask; other
               // uris go to StreamInfoTask with the same callback.
               if (pi.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;
                  try
                  {
                     String path = pi.uri;
                     // Asset paths are relative to the playlist's folder, for example folder
                     // "sounds" and url "rain.mp3" give "sounds/rain.mp3". While the playlist
                     // loads, its key gives the folder.
                     String folder = (playlist != null) ? playlist.folder : PLAYLIST_ID;
                     if (folder != null && !"".equals(folder))
                     {
                        path = folder + "/" + path;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(path);
                     AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                     params[0] = afd;
                     task.execute(params);
                  }
                  catch (IOException e)
                  {
                     // Any IOException from openFd, such as a missing asset, clears the lookup and
                     // posts a toast naming the track.
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null) handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           String error = getString(R.string.no_track_info_available_for, pi.title);
                           Toast.makeText(Audio589040.this, error, Toast.LENGTH_LONG).show();
                        }
                     });
                  }                  
               }
               else
               {
                  // Check track info.
                  StreamInfoTask task = new StreamInfoTask(callback);
                  // The task is kept in infoTask so a cancel of the progress dialog or onDestroy
                  // can cancel it.
                  infoTask = task;
                  String[] params = new String[1];
                  params[0] = pi.uri;
                  task.execute(params);
               }              
            }
         }
         else
         {
            // Without a pending item no lookup starts; a toast is posted instead.
            if (handler != null) handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  Toast.makeText(Audio589040.this, R.string.could_not_get_selected_item_info, Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Each dialog is created once; the managed dialog mechanism reuses it and calls
      // onPrepareDialog before each show, until removeDialog discards it.
      Dialog d = null;
      LayoutInflater factory = null;   
      switch (id)
      {
         case TRACK_INFO_DIALOG:
            factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null); 
            
            d = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dlg, int which)
                  {
                     // Both dismissal routes clear showingTrackInfo so the saved state and the
                     // load age in onCreate treat the dialog as closed.
                     showingTrackInfo = false;                     
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dlg)
                  {
                     showingTrackInfo = false;                     
                  }
               })
               .create();
            break;
            
         case GET_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            d = progress;      
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the running lookup, clears the pending item and removes the
                  // dialog so the next show creates a fresh one; with no task running the cancel
                  // only closes it.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(GET_TRACK_INFO_DIALOG);
                  }
               }
            });
            break;
            
         default:
            d = super.onCreateDialog(id);
            break;
      }
      return d;
   }
         
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);      
   }
   
   @Override
   public void onDestroy()
   {
      // Cancels any lookup still running and drops the pending item and service reference before
      // the base class finishes.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }
      
   private void setRingtone(int index, int type)
   {
      // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
      // and telephony for the ringtone type; each failure shows its own toast. Passing all, it
      // hands the item, the playlist folder and the type to SetRingtoneService, whose outcome
      // broadcasts SetRingtoneReceiver listens for.
      boolean externalStorageMounted = isExternalStorageMounted();
      if (externalStorageMounted)
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  String soundType = getSoundTypeLabel(type);
                  String msg = getString(R.string.unable_to_set_live_stream, soundType);
                  Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
               }
               else
               {
                  boolean hasTelephony = hasTelephony();
                  // Notification and alarm sounds are allowed without telephony; only the ringtone
                  // type needs it.
                  if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String soundType = getSoundTypeLabel(type);
         String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Maps the three RingtoneManager types to their labels; any other value throws
    * IllegalArgumentException, so callers must pass one of those three.
    */
   private String getSoundTypeLabel(int type)
   {
      int id;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
            
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
            
         default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
      return getString(id);
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Context items carry the track index as item id and the action as group id; an id of -1 or
      // an unknown group goes to the base class.
      int trackIndex = item.getItemId();
      if (trackIndex != -1)
      {
         Intent intent;
         int id = item.getGroupId();
         switch (id)
         {
            case TRACK_INFO_MENU_ID:
               if (playlist != null)
               {
                  AudioItem itemInfo = playlist.getItem(trackIndex);
                  if (itemInfo != null)
                  {
                     pendingItem = itemInfo;
                     showDialog(GET_TRACK_INFO_DIALOG);
                  }
               }
               break;
               
            case RINGTONE_MENU_ID:
               if (ringtoneEnabled)
               {
                  // Assigning a sound passes two gates: the system write-settings grant first,
                  // then the storage permission. The menu id travels on as the request code and
                  // picks the sound type at the end.
                  if (canWriteSettings())
                  {
                     requestStoragePermission(RINGTONE_MENU_ID, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_MENU_ID, trackIndex);
                  }
               }
               break;

            case NOTIFICATION_MENU_ID:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(NOTIFICATION_MENU_ID, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(NOTIFICATION_MENU_ID, trackIndex);
                  }
               }
               break;

            case ALARM_MENU_ID:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestStoragePermission(ALARM_MENU_ID, trackIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(ALARM_MENU_ID, trackIndex);
                  }
               }
               break;

            case SHARE_MENU_ID:
               if (shareEnabled)
               {
                  // Sharing uses the chosen row's item, not the playing track; the share sheet
                  // opens only if an intent was built.
                  intent = null;
                  if (playlist != null)
                  {
                     AudioItem itemInfo = playlist.getItem(trackIndex);
                     if (itemInfo != null)
                     {
                        String nowPlaying = buildNowPlayingText(itemInfo);
                        if (nowPlaying.length() == 0)
                        {
                           nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) startActivity(intent);
               }
               break;

            // Both play ids start the chosen row's track.
            case PLAY_NOW_MENU_ID:
            case PLAY_ITEM_MENU_ID:
               playTrack(trackIndex);
               analyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio589040");
               break;

            case PAUSE_NOW_MENU_ID:
               if (audioService != null && playlist != null)
               {
                  // Pause and stop act only on the row the in-sync service holds as current; for
                  // any other row they do nothing.
                  boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (inSync && playlist.isCurrentIndex(trackIndex))
                  {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);                     
                     intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case STOP_NOW_MENU_ID:
               if (audioService != null && playlist != null)
               {
                  boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (inSync && playlist.isCurrentIndex(trackIndex))
                  {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);                     
                     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case REWIND_NOW_MENU_ID:
               if (audioService != null && playlist != null)
               {
                  // Rewind seeks to 0 and resets the cached size for the current track; for
                  // another row it still resets the cached size when a cache service is bound. The
                  // list is redrawn only if one of these happened.
                  boolean changed = false;
                  boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                  if (inSync && playlist.isCurrentIndex(trackIndex))
                  {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);  
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setSize(playlist.getUri(trackIndex), 0);
                     }
                     changed = true;
                  }
                  else
                  {
                     if (cacheService != null)
                     {
                        cacheService.setSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                     }                     
                  }
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) adapter.notifyDataSetChanged();
                  }
               }
               break;

            case DOWNLOAD_NOW_MENU_ID:
               if (playlist != null)
               {
                  AudioItem itemInfo = playlist.getItem(trackIndex);   
                  if (itemInfo != null && itemInfo.isDownloadable() && !itemInfo.type.isLiveStream())
                  {     
                     // Builds a PendingIntent that plays the track through AudioService once the
                     // download ends, naming this playlist and carrying a pending load intent for
                     // the saved playlist file. Each PendingIntent gets a fresh request code from
                     // IdGenerator, because with flags 0 a matching earlier PendingIntent would be
                     // returned unchanged, with its old extras.
                     int requestCode = IdGenerator.next();
                     Playlist p = playlist;
                     String title = itemInfo.title;
                     
                     // Intent to be executed on behalf of the cache service.
                     Intent audioIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
                     audioIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                     audioIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                     
                     if (p != null)
                     {  
                        audioIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", p.id);    
                     }
                     audioIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio589040_PlaylistManager.getActionPrefix());                     
                     if (title != null && !title.isEmpty())
                     {
                        audioIntent.putExtra("com.TorteTro.extra.TITLE", title);
                     }
                     Intent loadPlaylistIntent = Audio589040_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                     audioIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0)); 
                     
                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                     if (pendingIntent != null)
                     {
                        // Direct the cache service to play the track when it finishes downloading.
                        if (cacheService != null)
                        {
                           // A bound cache service takes the download and the PendingIntent
                           // directly; otherwise both go to AudioCacheService in a DOWNLOAD intent
                           // with autoplay set.
                           cacheService.download(itemInfo.uri, false, true, pendingIntent);
                        }
                        else
                        {
                           // If the cache service is not bound, start download and autoplay on its behalf.
                           intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.TorteTro.extra.FROM_URI", itemInfo.uri);
                           intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                           intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio589040");
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            case QUEUE_NOW_MENU_ID:
               if (playlist != null)
               {
                  AudioItem itemInfo = playlist.getItem(trackIndex);                  
                  // Queue adds a download without autoplay, directly through the bound service or
                  // by intent when none is bound; live streams and non-downloadable items are
                  // ignored.
                  if (itemInfo != null && itemInfo.isDownloadable() && !itemInfo.type.isLiveStream())
                  {
                     if (cacheService == null)
                     {
                        intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", itemInfo.uri);
                        intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                     else
                     {
                        cacheService.queueDownload(itemInfo.uri);
                     }                  
                  }             
               }
               break;
               
            case STOP_CACHE_SERVICE_MENU_ID:
               // Cancelling a download needs a bound cache service; without one the selection does
               // nothing.
               if (playlist != null && cacheService != null)
               {
                  AudioItem itemInfo = playlist.getItem(trackIndex);
                  if (itemInfo != null)
                  {
                     cacheService.cancelDownload(itemInfo.uri);
                  }
               }
               break;
               
            case DELETE_FROM_CACHE_MENU_ID:
               if (playlist != null)
               {
                  AudioItem itemInfo = playlist.getItem(trackIndex);
                  if (itemInfo != null)
                  {              
                     // Delete works whether or not the cache service is bound, by direct call or
                     // by a DELETE intent.
                     if (cacheService == null)
                     {
                        intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", itemInfo.uri);  
                        startService(intent);
                     }
                     else
                     {
                        cacheService.deleteFromCache(itemInfo.uri);
                     }
                  }
               }
               break;
               
            default:
               return super.onContextItemSelected(item);
         }
      }
      else
      {
         return super.onContextItemSelected(item);
      }
      return true;
   }
      
   @Override
   public final void onTrackClick(int position)
   {
      // Negative positions are ignored; a click plays that row.
      if (position < 0) return;
      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio589040");
   }
   
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      // Builds the long-press menu for a valid row; each entry stores the row position as item id,
      // which onContextItemSelected reads back. A null item still gets the sound and share entries
      // under a generic header.
      AudioItem itemInfo;
      if (playlist != null && playlist.isValidIndex(position))
      {
         itemInfo = playlist.getItem(position);
         if (itemInfo != null)
         {
            menu.setHeaderTitle(itemInfo.title);
            menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, matching the check in setRingtone.
         if (ringtoneEnabled && hasTelephony()) 
         {
            menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   /** Hands the given playlist to the audio service, keeping the service's current track where possible. */
   private void mergePlaylists(Playlist newPlaylist)
   {
      // With no service or no new list nothing happens. When the service already has a list, its
      // player state is copied onto the new list before the handover.
      if (audioService != null && newPlaylist != null)
      {
         Playlist current = audioService.getPlaylist();
         if (current != null)
         {
            Playlist.logState();
            // The index is recomputed only when the service's list differs from the shown one. If
            // the service's current index no longer points at the item it plays, that item is
            // looked up in the new list first as an item, then by uri; an invalid result leaves
            // the new list's index unchanged.
            if (!current.isEqualTo(playlist))
            {
               // A service list with a different identity is left in place and the new list is not
               // handed over.
               if (!current.isSamePlaylist(newPlaylist)) return;
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }
   
   private void savePlaylist()
   {
      // The playlist travels through the manager's shared static slot, not the intent; only the
      // file name is in the extras, and the slot is set before the service is started.
      Intent intent = new Intent("com.TorteTro.Audio589040.PlaylistManager.action.SAVE", null, this, Audio589040_PlaylistManager.class);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio589040_PlaylistManager.setSharedPlaylist(playlist);
      startService(intent);    
   }
   
   private void loadPlaylist(long maxAgeMillis)
   {
      // Sends the file name and maximum age; the answer comes back to PlaylistManagerReceiver as
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent("com.TorteTro.Audio589040.PlaylistManager.action.LOAD", null, this, Audio589040_PlaylistManager.class);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }
   
   private void refreshList()
   {
      // Creates the adapter on first use and otherwise swaps its playlist, restores the saved
      // scroll position, then runs any pending autoplay once a service is bound.
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589040));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);   
      }
      restoreListPosition();
      if (playlist != null && audioService != null)
      {
         // autoPlayTrack takes precedence over refreshPending; either plays only when the service
         // is stopped, or is paused on a different playlist.
         if (autoPlayTrack >= 0)
         {
            boolean changedPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && changedPlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (refreshPending)
         {   
            boolean changedPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && changedPlaylist))
            {
               playTrack(0);
            }
         }
         else
         {
            // With nothing pending it returns without touching refreshPending.
            return;
         }
         refreshPending = false;
      }
   }
   
   private void restoreListPosition()
   {  
      // Reads the row saved by saveListPosition, 0 when none was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt(LIST_INDEX, 0);
         if (layoutManager != null) layoutManager.scrollToPosition(index);
      }
   }
   
   private void saveListPosition()
   {      
      if (layoutManager != null)
      {
         // -1 means no row was fully visible; it is stored as 0.
         int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (itemPos == -1) itemPos = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(LIST_INDEX, itemPos);
               if (playlist != null)
               {
                  editor.putString(PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }   
   
   private SharedPreferences getPrefs()
   {
      // A fixed preferences name rather than the activity's own file, so anything opening the same
      // name sees the stored modes.
      return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
   }
   
   private Playlist.RepeatMode getRepeatMode()
   {
      // Order: stored preference, then the playlist, then the service, then OFF. loadRepeatMode
      // defaults to OFF, so it returns null only when getSharedPreferences gives null.
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }
   
   private Playlist.ShuffleMode getShuffleMode()
   {      
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }
   
   private Playlist.RepeatMode loadRepeatMode()
   {      
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // valueOf throws for a stored name that no constant matches.
         String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(name);
      }
      return mode;
   }
   
   private Playlist.ShuffleMode loadShuffleMode()
   {      
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(name);
      }
      return mode;
   }
   
   private void setTrackTitle(String status)
   {
      // Recorded even when no title view exists, so the text is saved and restored with the
      // instance.
      statusText = status;
      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(status);
      }
   }
   
   private void updateSeekBar()
   {
      // Looks the seek bar up again each call. Without a service hosting this playlist it resets
      // the bar, times and title to the idle no_track state. Otherwise it sizes the bar to the
      // duration, fills in title, position and total time, schedules progressUpdater while playing
      // and installs a listener that seeks on user drags.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService == null || !isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }     
         seekBar.setEnabled(true);
         if (audioService.hasTrack())
         {
            int length = audioService.getDuration();   
            // The bar's range is the track duration in the unit that getCurrentPosition and seekTo use,
            // so progress values can be passed straight through.
            seekBar.setMax(length);
            // The title is replaced with the service's text only when nothing meaningful is shown:
            // no view reference, no text, or the no_track text.
            boolean update = (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)));
            if (update)
            {
               String title = audioService.getNowPlayingText();  
               setTrackTitle(title);
            }
            // -1 from getCurrentPosition means no position yet and is shown as 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying())
            {      
               // Starts the one-second refresh that progressUpdater keeps reposting while playing.
               seekBar.postDelayed(progressUpdater, 1000L);      
            }
         }
         else
         {
            seekBar.setProgress(0);
         }
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // Only user drags seek, and only while the service hosts this playlist; the
               // setProgress calls from the updaters report fromUser false and do not seek.
               if (fromUser && audioService != null)
               {
                  if (isPlayingCurrentPlaylist())
                  {
                     audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.format(progress));
               }
            }
   
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
   
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }      
         });
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }
   
   private void resetSeekBar()
   {
      // Resets progress and the elapsed time to zero, keeping the total time and title.
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }
   
   private void stopBlinking()
   {
      // Does nothing until setCurrentTime has cached the time view. After blinker.stop the view is
      // forced visible because the last blink may have hidden it.
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);        
      }
   }
      
   private void setCurrentTime(String time)
   {
      // Caches the view on first use; onStop does not clear this cache, unlike titleView and
      // seekBar.
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }
   
   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }
   
   /** Blinks the current time display while playback is paused. */
   private boolean timeVisible = false;
   /**
    * Each run flips the current time's visibility. BlinkTimer decides when it runs;
    * stopBlinking restores visibility.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      // timeVisible starts false, so the first run hides the time, the second shows it, and so on.
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (timeVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeVisible = !timeVisible;
         }
      }
   });
   
   /** Periodically updates the seek bar and time display while playing. */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Reposts itself after 1000 ms only while playing, so a pause or stop ends the chain at
         // its next run.
         if (audioService == null) return;
         if (seekBar != null)
         {
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
               // A position of -1 is passed to setProgress as is; the SeekBar clamps it to 0, and
               // the text shows 0:00.
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {      
               seekBar.postDelayed(progressUpdater, 1000L);      
            }
         }
      }
   };
   
   /** The connection between the activity and the audio service. */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder)
      {
         // Resolves the service from the binder's serviceRef. If the service has no list or an
         // empty one it takes this playlist; if it already hosts the same playlist, this screen
         // adopts the service's instance so both share one object. Any pending autoplay then
         // starts, and both mode icons are redrawn.
         audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();         
         serviceConnected = true;
         updateSeekBar();
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
         {
            if (blinker != null) blinker.start();
         }
         // If the audio service is not playing this list, replace the service playlist.
         if (playlist != null && audioService != null)
         {
            Playlist sp = audioService.getPlaylist();
            if (sp == null || sp.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(sp))
            {
               playlist = sp;
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(sp);   
            }         
            // Autoplay here starts without checking the player state, unlike the same step in
            // refreshList.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               refreshPending = false;
            }
            else if (refreshPending)
            {
               playTrack(0);
               refreshPending = false;
            }
         }
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
   
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its reference.
         serviceConnected = false;
      }
   };
   
   /** The connection between the activity and the audio cache service. */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder serviceBinder)
      {
         // Selects the audio_cache.dat cache, then calls mergeAndDelete with the
         // Audio589040_cache.dat file name.
         cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
         cacheBound = true;
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio589040_cache.dat");
      }
      
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // pendingTask is dropped along with the binding.
         cacheBound = false;
         pendingTask = null;
      }
   };
   
   /** Play the selected track. */
   private void playTrack(int index)
   {      
      // The playlist's current index moves first, then the item is looked up through the adapter,
      // so the adapter must hold the same list. Nothing is sent when the adapter has no item at
      // that index or no service is bound.
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);            
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
         startService(intent);              
         // Cleared so the next setTrackTitle looks the title view up again.
         titleView = null;
         // The play intent also serves as the bind intent when the service is not connected yet;
         // once connected the seek bar is refreshed at once.
         if (!serviceConnected)
         {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }
   
   private static boolean isExternalStorageMounted()
   {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }
   
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
      // none.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   private boolean canWriteSettings()
   {
      boolean canWrite = true;
      // Below API level 23 no grant is needed and the result stays true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request code is the menu id and picks the sound type; the track comes from
      // pendingTrackIndex saved before the request. A denied or empty result skips the assignment.
      switch (requestCode)
      {
         case RINGTONE_MENU_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         
         case NOTIFICATION_MENU_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
         case ALARM_MENU_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Pending state is cleared for every request code, granted or not.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the write-settings screen moves on to the storage permission if the grant
      // now holds; otherwise the pending request is dropped.
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;            
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      // One listener serves both buttons and tells OK from Cancel by its which argument; a
      // back-press goes to cancelListener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }
   
   private void requestStoragePermission(int requestCode, int trackIndex)
   {
      // Recorded first because the rationale dialog, the permission result and the settings screen
      // all report back later.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      
      int result = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
      
      if (result != PackageManager.PERMISSION_GRANTED)
      {
         // The permission has not been granted.
         
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show a rationale for needing the permission before requesting it.
            
            String rationale = getString(R.string.file_save_permission_request);
            showConfirmDialog(rationale,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Requests with pendingRequestCode, which still holds the menu id saved
                           // when the rationale was shown.
                           ActivityCompat.requestPermissions(
                              Audio589040.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // Request the permission.
            
            ActivityCompat.requestPermissions(
               this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
      else
      {
         // The permission has already been granted.
         
         switch(requestCode)
         {
            // The permission is already granted, so the sound is set at once and the pending state
            // cleared.
            case RINGTONE_MENU_ID:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case NOTIFICATION_MENU_ID:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case ALARM_MENU_ID:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
               
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }            
   }
   
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      // Always shows the rationale first; OK opens the system write-settings screen for the
      // package named in the uri, and the result returns to onActivityResult under
      // WRITE_SETTINGS_REQUEST_CODE.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
     
      String rationale = getString(R.string.write_settings_permission_request);
      showConfirmDialog(rationale,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.TorteTro"));
                     startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   private void expandPlaylist()
   {
      // Puts a playlist built with this screen's identity and modes, but no tracks added, into the
      // manager's shared slot, then asks the manager to fill it from the four resource arrays and
      // save afterwards.
      Intent intent = new Intent("com.TorteTro.Audio589040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589040_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = PLAYLIST_ID;
      expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();         
      expander.ownerClassName = getClass().getName();
      Audio589040_PlaylistManager.setSharedPlaylist(expander.build());
         
      intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589040_track_files);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589040_track_titles);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589040_track_descriptions);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589040_track_types);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);    
      startService(intent);
      // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
      startRefreshAnimation();
   }
   
   void showTrackInfo(AudioItem item, TrackInfo2 ti)
   {
      // Called by the lookup callbacks. The work is posted through handler, created with the
      // activity, where it removes the progress dialog, fills the track fields and shows the info
      // dialog.
      infoTask = null;
      pendingItem = null;
      final AudioItem itemInfo = item;
      final TrackInfo2 trackInfo = ti;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(GET_TRACK_INFO_DIALOG);
               String detail = "";
               // Parsed tags are used only for items that are not live streams; otherwise the
               // empty info supplies artist, album and year.
               TrackInfo2 tags = (trackInfo != null && !itemInfo.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
               // The empty info object marks a lookup with no stream details; then only the item's
               // title and description are shown. An item that is not a live stream shows its
               // file metadata instead of stream details.
               if (itemInfo.type.isLiveStream() && trackInfo != null && trackInfo != TrackInfo2.empty())
               {
                  String eol = System.getProperty("line.separator");
                  // Example: item title Radio and song title Morning give Radio, two line
                  // separators, then Morning; an empty song title leaves just Radio.
                  trackTitle = trackInfo.getSongTitle().length() > 0 ? itemInfo.title + eol + eol + trackInfo.getSongTitle() : itemInfo.title;
                  // A status of 0 shows the offline text; any other value shows online.
                  // Listener counts and bitrate follow on their own lines.
                  detail = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  detail += eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                  detail += eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                  detail += eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                  detail += eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               }
               else
               {
                  trackTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : itemInfo.title;
               }
               // The stream detail text is empty for non-stream items, so onPrepareDialog hides
               // that section for them.
               trackShoutcast = detail;
               trackArtist = tags.artist;
               trackAlbum = tags.album;
               trackYear = tags.year;
               // The description always comes from the playlist item, never from the parsed tags.
               trackDescription = itemInfo.description;
               // Reset so each new result opens scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               isNewBadHtml(itemInfo.uri);
            }
         });
      }      
   }
   
   void showToast(final String message)
   {
      if (message != null)
      {
         // Null and empty messages are ignored.
         if (message.length() > 0)
         {
            if (toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) 
            {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }
      
   /** Callback implementation for tasks that parse audio files. */
   class AssetInfoCallback
   implements TrackInfoTask.Listener
   {
      AudioItem item;
      
      AssetInfoCallback(AudioItem item)
      {
         this.item = item;
      }
      
      public void setup(TrackInfoTask task)
      {
      }
      
      public void beforeParse(TrackInfoTask task)
      {
      }
      
      public void onTrackInfo(TrackInfo2 trackInfo)
      {
         showTrackInfo(item, trackInfo);
      }
      
      public void trackInfoError(String error)
      {
         // Clears the lookup state at once; the toast naming the item's uri is posted to the UI
         // thread.
         infoTask = null;
         pendingItem = null;
         final String fileName = item.uri;
         if (handler != null)
         {
            handler.post(new Runnable()
            {               
               @Override
               public void run()
               {
                  String err = getString(R.string.no_track_info_available_for, fileName);
                  Toast.makeText(Audio589040.this, err, Toast.LENGTH_LONG).show();                  
               }
            });
         }
      }
   }
   
   /** Callback implementation for the task that gets track info from stream urls. */
   class StreamInfoCallback
   implements TrackInfoTask.Listener
   {
      AudioItem item;
      
      StreamInfoCallback(AudioItem item)
      {
         this.item = item;
      }
      
      public void setup(TrackInfoTask task)
      {
      }
      
      public void beforeParse(TrackInfoTask task)
      {
      }
            
      public void onTrackInfo(TrackInfo2 trackInfo)
      {
         showTrackInfo(item, trackInfo);
      }
      
      public void trackInfoError(String error)
      {
         infoTask = null;
         // The error text is stored only when it differs from the last one; the posted runnable
         // then shows a toast and removes the progress dialog.
         if (isNewBadHtml(error))
         {
            lastBadHtml = error;
         }
         pendingItem = null;
         if (handler != null)
         {
            handler.post(new Runnable()
            {               
               @Override
               public void run()
               {                     
                  Toast.makeText(Audio589040.this, R.string.no_track_info_available_for_this_stream, Toast.LENGTH_LONG).show();                  
                  removeDialog(GET_TRACK_INFO_DIALOG);                  
               }
            });
         }
         // Cleared after the runnable is built; the runnable does not read it.
         item = null;
      }
   }
   
   private void startRefreshAnimation()
   {
      // Expands the refresh item's action view when the menu has one; otherwise only
      // startProgressWhenReady is set, which onCreateOptionsMenu and the saved state carry
      // forward.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }
   
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cleared in either case so a later menu build does not restart the animation.
      startProgressWhenReady = false;
   }   
         
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
   {
      // A toolbar color of -1 leaves the controls background unchanged; the text color is passed
      // to applyTheme either way, where -1 means read it from the theme.
      if (toolbarColor != -1)
      {
         this.toolbarColor = toolbarColor;
         LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlLayout != null)
         {
            controlLayout.setBackgroundColor(this.toolbarColor);
         }
      }
      applyTheme(primaryTextColor);
   }
   
   private void applyTheme(int toolbarTextColor)
   {
      // primaryColor tints play, pause, previous, next, the title and both times; secondaryColor
      // tints the shuffle and repeat indicators until updateShuffleIcon and updateRepeatIcon
      // recolor them for the active mode.
      if (toolbarTextColor == -1)
      {
         int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
         }
      }
      else
      {
         primaryColor = toolbarTextColor;
      }
      // secondaryColor equals primaryColor when the toolbar theme attribute does not resolve.
      secondaryColor = primaryColor;
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
      }
      final ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
      {
         titleView.setTextColor(primaryColor);
      }
      final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
      if (timeCurrent != null)
      {
         timeCurrent.setTextColor(primaryColor);
      }
      final ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView nextView = (ImageView)findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView timeTotal = (TextView)findViewById(R.id.time_total);
      if (timeTotal != null)
      {
         timeTotal.setTextColor(primaryColor);
      }                  
   }
   
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (view != null)
      {
         int color;
         // SEQUENTIAL sets the plain icon in the secondary color; SHUFFLE keeps the current
         // drawable and tints it with the primary color.
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
               
            case SHUFFLE:
               color = primaryColor;
               break;
               
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }         
   }
}
