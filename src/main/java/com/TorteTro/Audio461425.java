/*
 * Runs a playlist screen for a background audio service. It builds or loads a playlist, shows it
 * in a RecyclerView, and drives play, pause, seek, shuffle and repeat by sending intents to
 * AudioService, while a binding lets it read the player directly. Loading and expansion go through
 * Audio461425_PlaylistManager, which takes the playlist from a static shared slot and reports back
 * by local broadcasts handled in PlaylistManagerReceiver. AudioServiceReceiver keeps the seek bar,
 * title and buttons in step with the player. Binding and receiver registration happen in onStart
 * and are undone in onStop, so any code that uses the service must cope with audioService being
 * null.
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
 * Listens for its own control-button clicks and for track taps and context-menu creation from
 * PlaylistAdapter. refreshList builds that adapter with this activity passed in as all three
 * listeners.
 */
public class Audio461425 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected boolean isDetailActivity() { return false; }
  private static AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
  @Override
  protected boolean isParentReachable() { return checker.isReachable(this, "material"); }
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.TorteTro.R.string.Audio461425_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.TorteTro.R.array.activity_000_classes);
  }

  /**
   * True when the track resource arrays describe a playlist that the manager must expand. onCreate
   * sets it from Playlist.isExpandable or from saved state. It gates the save in onStop and the
   * reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;

  /**
   * AUTOPLAY_TRACK is the intent extra naming a row to start. The other keys label values written
   * in onSaveInstanceState and read back in onCreate.
   */
  public static final String AUTOPLAY_TRACK = "AutoPlayTrack";
  public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  public static final String LAST_BAD_HTML = "LastBad7Html";
  public static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  public static final String NEED_REFRESH = "NeedRefreshAction";
  public static final String IS_EXPANDABLE = "PlaylistIsExpandable";
  public static final String STATUS_TEXT = "StatusText";
  public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  public static final String GETTING_TRACK_INFO = "GettingTrackInfo";

  /**
   * Saved-state keys for the contents of the track-info dialog, so an open dialog can be refilled
   * with the same text after the activity is recreated.
   */
  public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  public static final String TRACK_INFO_YEAR = "TrackInfoYear";
  public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

  /**
   * Resource id of the app name, looked up once in onCreate and used in share texts when no track
   * title is available; -1 means it has not been looked up yet.
   */
  int appNameId = -1;

  /**
   * Request code of a sound-setting action that is waiting on a permission, or -1 when none is
   * waiting. Every path that finishes or abandons the request resets this field and
   * pendingRingtoneType together.
   */
  private int permissionRequestCode = -1;

  /**
   * Despite its name, this holds the playlist position of the track to use. onContextItemSelected
   * passes the track index as the type argument, and the RingtoneManager type is derived later
   * from the request code.
   */
  private int pendingRingtoneType = -1;

  /**
   * Preference keys under getPrefs for the last repeat and shuffle modes chosen, stored as enum
   * constant names.
   */
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

  private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

  /**
   * Playlist file name passed to the manager for load, save and expand. The three keys after it
   * label values in the activity-private preferences written by saveListState.
   */
  private static final String PLAYLIST_FILENAME="Audio461425_playlist.json";
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";

  /**
   * Cache files handed to AudioCacheService each time it connects: the first is selected and the
   * second is passed to mergeAndDelete.
   */
  private static final String AUDIO_CACHE_FILENAME="audio_cache.dat";
  private static final String ACTIVITY_CACHE_FILENAME="Audio461425_cache.dat";

  private static final String ACTIVITY_TITLE_ANALYTICS = "Audio";
  private static final String ANALYTICS_CAT = "Audio";
  private static final String PLAY_ANALYTICS_ACTION = "Play";
  private static final String ANALYTICS_LABEL = "Audio461425";

  /**
   * 24 hours in milliseconds (24 × 60 × 60 × 1000). It is the age limit passed to the manager when
   * the saved playlist is loaded.
   */
  private static final long PLAYLIST_MAX_AGE = 86400000L;

  /**
   * Request codes for the storage-permission request, also kept in permissionRequestCode.
   * setSoundWithPermission and onRequestPermissionsResult map each one to the matching
   * RingtoneManager type.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;

  private static boolean streamFlag = true;

  private PlayerType streamType = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  /**
   * The starting color values are overwritten by applyThemeColors, which runs at the end of
   * onCreate and again from onToolbarSwatchReady.
   */
  private int toolbarColor;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Both flags are set by the connection callbacks. serviceBound decides in onStop whether to
   * unbind, and playTrack uses it to decide whether to bind again.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;

  /**
   * Raised as soon as bindService is called, before onServiceConnected fires, so onStart does not
   * bind a second time while a connection is pending. onStop clears it after unbinding.
   */
  private boolean bindRequested = false;

  /**
   * Switches for the context-menu entries and the share action. All start enabled, and each is
   * checked both when the menu is built and when an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  private boolean shareActionEnabled = true;

  /**
   * Ids for the managed dialogs. The stream-info progress dialog fetches metadata, then gives way
   * to the track-info dialog through showTrackInfo.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_STREAM_INFO = 3;

  /**
   * Phase of the blinking elapsed-time label while playback is paused; each BlinkTimer tick flips
   * it.
   */
  private boolean timeBlinkOn = false;

  /**
   * Created with the activity on the main thread, so the runnables posted to it touch views on the
   * UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Asks refreshList or the service connection to start track 0 once both the playlist and the
   * service are ready. It is cleared in onCreate and again after it has been acted on.
   */
  private boolean playFirstPending;

  /**
   * Time between seek bar refreshes while playing: 1000 ms, one second.
   */
  private static final long ACTIVITY_REFRESH_INTERVAL = 1000L;

  /**
   * Last text put in the title view. It is compared with the no-track string to tell a placeholder
   * from a real title, and it is saved across recreation.
   */
  private String statusText;

  /**
   * Refresh action item, kept only while needRefresh holds. It is null until the options menu has
   * been created.
   */
  private MenuItem refreshItem;

  /**
   * startProgressOnReady records a spinner request made before refreshItem exists, so that
   * onCreateOptionsMenu can start the spinner. needRefresh keeps the refresh item in the menu.
   */
  private boolean startProgressOnReady;
  private boolean needRefresh;

  /**
   * State of the track-info dialog, saved and restored so the dialog survives recreation. infoTask
   * is the running metadata fetch, and pendingItem is the item it is for.
   */
  boolean showingTrackInfo;
  View trackInfoView;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;
  TrackInfoTask infoTask;
  AudioItem pendingItem;
  /**
   * Uri of the last live stream whose metadata came back empty. isNewHtml compares against it so
   * the same stream is not queried again.
   */
  volatile String lastBadHtml;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Background task that reconciles cache records; onStop cancels it and drops the reference.
   */
  private PlaylistCacheTask cacheTask;

  private LocalBroadcastManager broadcastManager;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private TextView trackTitleView;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private int lastRotation = -1;

  private Playlist playlist;

  private AudioCacheApi cacheHolder;

  /**
   * Track to play when the playlist is initialized.
   */
  private int autoPlayIndex = -1;

  /**
   * True only for a non-null uri that differs from the last stream known to return no info. For
   * example, once stream X has come back empty, isNewHtml(X) is false and the dialog shows empty
   * info without a new fetch.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * A cached file counts only when the cache service is bound and the name is non-empty. The path
   * comes from the service, so an unbound service reads as "no file".
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Before API 23 there is no runtime grant for writing system settings, so the permission is
   * treated as held.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    return Settings.System.canWrite(this);
  }

  /**
   * A missing TelephonyManager is treated as a phone. Otherwise only PHONE_TYPE_NONE counts as no
   * telephony, which hides the ringtone entry and makes setRingtone refuse a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr == null) return true;
    int phoneType = mgr.getPhoneType();
    return phoneType != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Scrolls to the row saved by saveListState, or to the top (0) when nothing was saved.
   * refreshList calls it each time the adapter is set or updated.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    int listIndex = prefs.getInt(LIST_INDEX, 0);

    if (layoutManager != null) {
      layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible), plus the player state
   * name and current index when a playlist exists. commit writes synchronously. Nothing is saved
   * before the layout manager exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs == null) {
        return;
      }
      SharedPreferences.Editor edit = prefs.edit();
      if (edit == null) { return; }
      edit.putInt(LIST_INDEX, listIndex);

      if (playlist != null) {
        edit.putString(PLAYER_STATE, playlist.playerState.name());
        edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
      }
      edit.commit();
    }
  }

  /**
   * The screen counts as driving playback only when the bound service holds a playlist that
   * isSamePlaylist matches. The receivers and the seek bar ignore the service otherwise.
   */
  private boolean isPlayingCurrentPlaylist() {
   return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()) ;
  }

  /**
   * Looks the view up once and caches it. Unlike seekBar and trackTitleView, onStop does not clear
   * this cache.
   */
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(com.TorteTro.R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Maps a RingtoneManager type to its display string for error toasts. Any other type throws
   * IllegalArgumentException, so callers pass only the three sound types.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        id = com.TorteTro.R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        id = com.TorteTro.R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        id = com.TorteTro.R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(id);
  }

  /**
   * setRingtone refuses to go on unless the state is exactly MEDIA_MOUNTED, so a read-only mount
   * also fails this check.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Makes position current in the local playlist, hands the playlist to the service, and asks it
   * to play that index from the start without auto-resume. Nothing is sent when the adapter has no
   * item at position or there is no service. Clearing trackTitleView makes updateSeekBar treat the
   * title as new and reload it.
   */
  private void playTrack(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio461425.this,
          audioService.getClass());
      serviceIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
      startService(serviceIntent);
      trackTitleView = null;
      // audioService outlives onStop, which unbinds and clears serviceBound. This branch therefore
      // binds again in that window, and onServiceConnected refreshes the controls instead of
      // updateSeekBar.
      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Asks the manager to expand the track list from the resource arrays and save it afterwards. The
   * manager gets a playlist with no tracks added, carrying this screen's id, modes and owner
   * class, through the static shared slot. That slot must be filled before startService. The
   * answer, PLAYLIST_EXPANDED or ERROR, reaches PlaylistManagerReceiver, which stops the spinner
   * started here.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.TorteTro.Audio461425.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio461425_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio461425.this);
    builder.id = "Audio461425/playlist_16";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = Audio461425.this.getClass().getName();

    Audio461425_PlaylistManager.setSharedPlaylist(builder.build());
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
        com.TorteTro.R.array.Audio461425_track_files);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
        com.TorteTro.R.array.Audio461425_track_titles);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        com.TorteTro.R.array.Audio461425_track_descriptions);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        com.TorteTro.R.array.Audio461425_track_types);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call; later calls swap its playlist. Scroll is then restored.
   * A pending auto-play index wins over playFirstPending, and either one starts only if the
   * service is stopped, or paused on a different playlist. For example, with autoPlayIndex 3 and
   * the service paused on this same playlist, nothing plays, but the index is still reset to -1.
   */
  private void refreshList() {
    if (recyclerView == null) { return; }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
              new PlaylistAdapter(this, this, this,
                      playlist, com.TorteTro.R.layout.audio_list_row_audio461425));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
              && !isCurrentPlaylist)) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else if (playFirstPending) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused()
              && !isCurrentPlaylist)) {
          playTrack(0);
        }
      } else {
        // Nothing was pending, so there is no flag to clear.
        return;
      }
      playFirstPending = false;
    }
  }

  /**
   * Hands newPlaylist to the service while keeping the service's current track selected in it. If
   * the service's list differs from the field and is not the same playlist as newPlaylist, it
   * returns and leaves the service alone. Otherwise the index comes from the service list. If that
   * index does not match the service's current item, the item is looked up in newPlaylist, first
   * by item and then by uri. An index that is not valid leaves newPlaylist's selection as it was.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.logState();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied even when the lists are equal, so the rows of a freshly loaded playlist show
        // whether the service is playing or paused.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the manager's results. A loaded or expanded playlist replaces the field but keeps the
   * repeat and shuffle modes in effect before the swap; it is then synced into the service and
   * redrawn. A playlist that could not be loaded triggers an expansion. The local named playlist
   * shadows the field, hence the explicit Audio461425.this references.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured before the swap. A service with no playlist, or one holding the same playlist
        // as the old field, counts as playing this screen's list and is given the new object
        // below.
        boolean isPlayingCurrentPlaylist = audioService != null
            && ( audioService.getPlaylist() == null
              || audioService.getPlaylist().isSamePlaylist(playlist) );
        // getRepeatMode and getShuffleMode read the stored preferences first, so the modes the
        // user last chose override whatever the loaded file carries.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist playlist = Audio461425_PlaylistManager.getSharedPlaylist();
        if (playlist != null) {
          Audio461425.this.playlist = playlist;
          Audio461425.this.playlist.repeatMode = oldRepeatMode;
          Audio461425.this.playlist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(Audio461425.this.playlist);
          refreshList();
          updateModeIndicators();
          // Writes the loaded playlist back through the manager, now carrying the restored modes.
          savePlaylist();
          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(Audio461425.this.playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          // Restarts the elapsed-time blink when the service is paused on this list.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinker != null) { blinker.start(); }
          }
        }
      } else if ("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingCurrentPlaylist = audioService != null
            && ( audioService.getPlaylist() == null
              || audioService.getPlaylist().isSamePlaylist(playlist) );
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist playlist = Audio461425_PlaylistManager.getSharedPlaylist();
        if (playlist != null) {
          Audio461425.this.playlist = playlist;
          Audio461425.this.playlist.repeatMode = oldRepeatMode;
          Audio461425.this.playlist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(Audio461425.this.playlist);
          refreshList();
          updateModeIndicators();
          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(Audio461425.this.playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when the shared playlist is null, so a finished expansion does not leave the
        // spinner running.
        stopRefreshSpinner();
      } else if (!"com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.TorteTro.Audio461425.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException. Only an expansion error stops the spinner.
        String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.TorteTro.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Mirrors player broadcasts onto the controls, but only while the service is playing this
   * screen's playlist. Broadcasts about another playlist are dropped before the action is even
   * read.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) { return; }
      if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
        intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlayerState constant. A null name makes
        // valueOf throw NullPointerException, and an unknown name throws IllegalArgumentException.
        switch (AudioService.PlayerState.valueOf(stateName)) {
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(com.TorteTro.R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Only a real title is blanked. A null title or the no-track text is left as it is.
            boolean newTitle = statusText == null
                || statusText.equals(getString(com.TorteTro.R.string.no_track));
            if (!newTitle) {
              setTrackTitle("");
            }
            break;
          }
          // While a track is preparing, the pause button shows and the time and progress restart
          // at zero.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            updateSeekBar();

            updatePlayPauseButtons(true);

            stopBlinking();
            break;
          }
          // Paused keeps the play button visible and blinks the elapsed time until stopBlinking is
          // called.
          case Paused: {
            updatePlayPauseButtons(false);

            if (blinker != null) { blinker.start(); }
            break;
          }
          default: {
            break;
          }
        }
        // Update the icon(s) for the playlist items
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions that arrive before updateSeekBar has found the seek bar are ignored. The value
        // uses the same scale as setMax, which is the duration the service reports.
        if (seekBar == null) {
          return;
        }
        int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.format(seekPosition));
      } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
        // An empty title becomes the no-track text. While the player is stopped, any
        // non-placeholder text is replaced by an empty one, matching the Stopped branch above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(com.TorteTro.R.string.no_track);
        } else {
          if (audioService != null && audioService
              .getState() == AudioService.PlayerState.Stopped ) {
            boolean newTitle = statusText == null
                || statusText.equals(getString(com.TorteTro.R.string.no_track));
            if (!newTitle) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
          && "com.TorteTro.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Expands the refresh action view when the menu item exists. Otherwise it records the request so
   * onCreateOptionsMenu starts the spinner once the item is created.
   */
  private void startRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressOnReady = false;
    } else {
      startProgressOnReady = true;
    }
  }

  /**
   * Also clears the deferred request, so a spinner stopped before the menu exists never starts
   * later.
   */
  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressOnReady = false;
  }

  /**
   * Lower-cases the analytics title and adds a suffix: "Audio" gives "audio_event".
   */
  private static String getEventName() {
    return ACTIVITY_TITLE_ANALYTICS.toLowerCase() + "_event";
  }

  /**
   * Rebuilds the controls from the service. With no service, or with another playlist playing, it
   * resets everything to the no-track state and redraws the list. Otherwise it sets the range to
   * the track duration and shows position and total, using 0:00 where the service reports -1. It
   * reloads the title only when that title looks new, schedules progressUpdater while playing, and
   * installs a listener that seeks on user drags.
   */
  private void updateSeekBar() {
    // Looked up on every call because onStop clears the field.
    seekBar = (SeekBar) findViewById(com.TorteTro.R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlayingCurrentPlaylist() ) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(com.TorteTro.R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    if (audioService.hasTrack()) {
      int duration = audioService.getDuration();
      seekBar.setMax(duration);

      // A cleared title view (see playTrack) or a placeholder title counts as new. A title already
      // set from a broadcast is kept.
      boolean newTitle = trackTitleView == null || statusText == null
          || statusText.equals(getString(com.TorteTro.R.string.no_track));
      if (newTitle) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int seekPosition = audioService.getCurrentPosition();
      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.format(seekPosition));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      duration = audioService.getDuration();
      setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

      if (audioService.isPlaying()) {
        // progressUpdater reposts itself only while playing, so the loop ends by itself after a
        // pause or stop.
        seekBar.postDelayed(progressUpdater, ACTIVITY_REFRESH_INTERVAL);
      }
    } else {
      seekBar.setProgress(0);
    }

    // Each call replaces any earlier listener. The playlist is checked again at drag time, because
    // the service may have switched lists since the listener was installed. The time label follows
    // the drag either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Working off the UI thread, it reconciles the cache service's record for each playlist item
   * with the files on disk and with the track now playing. It returns whether any record changed,
   * so onPostExecute can redraw the list. It reads owner's fields directly and stops between items
   * once it is cancelled.
   */
  final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
    Audio461425 owner;

    @Override
    protected final Boolean doInBackground(Object... params) {
      Playlist playlist = owner.playlist;
      boolean dirty = false;
      // Nothing is checked without a playlist and a bound cache service.
      if (playlist != null && owner.audioCacheService != null) {
        // When the cache cannot be used, every downloaded file counts as missing, so its record is
        // reset below.
        boolean cacheEnabled = NetworkState.canUseCache();
        boolean cacheDownloadEnabled = NetworkState.isConnected();
        if (owner.audioService != null) {
          boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another list, an empty item is compared instead, so no row
          // counts as the current track.
          AudioItem playingItem = isPlayingPlaylist
              ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int max = owner.playlist.size();
          for (int i = 0; i < max; ++i) {
            if (isCancelled()) break;
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(playingItem);
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                // A record marked downloaded whose file is gone, or whose cache is unusable, is
                // reset to not downloaded.
                if (cacheItem.downloaded) {
                  boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    owner.audioCacheService.setDownloaded(uri, false);
                    dirty = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dirty = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items go back into the download queue only while connected, and only for
                // downloadable tracks that are not live streams.
                if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.queueDownload(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlayingPlaylist || !isCurrentItem) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    dirty = true;
                  }
                }
              }
              // The current track is marked STREAMING, PLAYING or PAUSED from the service. In any
              // other player state it is left unchanged and does not count as a change.
              if (isPlayingPlaylist && isCurrentItem) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }
                dirty = true;
              }
            }
          }
        } else {
          // Without the player service, only the file reconciliation runs.
          int max = owner.playlist.size();
          for (int i = 0; i < max; ++i) {
            if (isCancelled()) break;
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    owner.audioCacheService.setDownloaded(uri, false);
                    dirty = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    owner.audioCacheService.setDownloaded(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dirty = true;
                }
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }
      return dirty;
    }

    @Override
    protected final void onPostExecute(Boolean dirty) {
      if (!isCancelled() && dirty && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

  /**
   * Passes the current playlist to the manager through the static shared slot. The slot is filled
   * before startService, so the manager sees this playlist when it handles SAVE.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.TorteTro.Audio461425.PlaylistManager.action.SAVE",
        null, this, Audio461425_PlaylistManager.class);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio461425_PlaylistManager.setSharedPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * Colors the button active only in SHUFFLE. SEQUENTIAL and any other mode get the inactive
   * color, and they also reset the icon to the plain shuffle drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton)findViewById(com.TorteTro.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(com.TorteTro.R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
        case SHUFFLE: {
          color = activeColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(com.TorteTro.R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, stores it in
   * preferences, and toasts message when it is non-empty. Turning shuffle on reorders the local
   * list. The service list is shuffled only when its order differs from the local one, so a list
   * already in the local order is not shuffled a second time. Turning shuffle off changes only the
   * mode fields here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
        if (shuffle) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      android.content.SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(SHUFFLE_MODE_PREF, mode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Repeat-one gets its own icon. ONE_TRACK and ALL_TRACKS end with the active color; OFF and
   * unknown modes get the inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView)findViewById(com.TorteTro.R.id.indicator_repeat);
    if (repeatButton != null) {
      int color;
      switch (mode) {
        case OFF: {
          repeatButton.setImageDrawable(getResources().getDrawable(com.TorteTro.R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK: {
          repeatButton.setImageDrawable(getResources().getDrawable(com.TorteTro.R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources().getDrawable(com.TorteTro.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(com.TorteTro.R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on the local playlist, then saves it and shows message. The
   * options menu passes null, and the indicator button passes a toast text.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      android.content.SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(REPEAT_MODE_PREF, mode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Named preferences shared by the mode getters and setters. They are separate from the
   * activity-private preferences that hold list scroll.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order of lookup: stored preference, then the playlist, then the service, then OFF.
   * loadRepeatPref returns OFF when no value is stored, so the later fallbacks run only when
   * getPrefs yields null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatPref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode. The stored default is SEQUENTIAL, so the playlist and service are
   * consulted only when getPrefs yields null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShufflePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * A stored value that is not a RepeatMode constant name makes valueOf throw
   * IllegalArgumentException. loadShufflePref below behaves the same way for ShuffleMode.
   */
  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
        : null;
    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
    return mode;
  }

  /**
   * Both buttons share onClickListener, which must branch on its which argument. Back or a tap
   * outside the dialog goes to onCancelListener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
    DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    Dialog dialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create();
    dialog.show();
  }

  /**
   * Sets the track at position type as ringtone, notification or alarm sound once write permission
   * for external storage is held. Without it, the method either shows a rationale dialog that
   * requests the permission on OK, or requests it directly. The result arrives in
   * onRequestPermissionsResult with requestCode, and the fields hold the pending request until
   * then. With the permission held, it maps requestCode to the type, for example
   * REQUEST_NOTIFICATION to TYPE_NOTIFICATION.
   */
  private void setSoundWithPermission(int requestCode, int type) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = type;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio461425.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    // Declining or cancelling abandons the pending request, so no permission
                    // request is made.
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
        return;
      }

      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }
    // Reached only with the permission granted. The stored track index and the type chosen by
    // requestCode go to setRingtone, and then the pending fields are cleared.
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case REQUEST_NOTIFICATION: {
        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case REQUEST_ALARM: {
        setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the manager to load the saved playlist file, with cacheMaxAge in milliseconds as the age
   * limit. PlaylistManagerReceiver handles PLAYLIST_LOADED, and handles PLAYLIST_NOT_LOADED by
   * expanding.
   */
  private void loadPlaylist(long cacheMaxAge) {
    Intent serviceIntent = new Intent("com.TorteTro.Audio461425.PlaylistManager.action.LOAD",
        null, this, Audio461425_PlaylistManager.class);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    serviceIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
    startService(serviceIntent);
  }

  /**
   * statusText is recorded even when the view is missing, so title comparisons and saved state
   * still see the text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(com.TorteTro.R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
   * play in every other case, including playing with another list.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(com.TorteTro.R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(com.TorteTro.R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(com.TorteTro.R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Leaves the label visible when the blink stops, whatever phase it was in. It does nothing
   * before the time view has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Each tick flips the elapsed-time label between visible and invisible; BlinkTimer sets the tick
   * timing.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Refreshes the position once and reposts itself every ACTIVITY_REFRESH_INTERVAL while the
   * service is playing. It stops quietly if the service or the seek bar has been cleared.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) { return; }
      if (seekBar == null) { return; }
      int seekPosition = audioService.getCurrentPosition();
      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.format(seekPosition));
      } else {
        seekBar.setProgress(seekPosition);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, ACTIVITY_REFRESH_INTERVAL);
      }
    }
  };

  /**
   * On connect, it takes the service from the binder's reference, refreshes the controls and
   * resumes the pause blink. A service with no playlist, or an empty one, is given this screen's
   * playlist. If the service holds the same playlist, this screen adopts the service's object, so
   * both share one current index and state. A pending auto-play index, or else playFirstPending,
   * then starts playback.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateSeekBar();
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinker != null) { blinker.start(); }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Unlike refreshList, this starts the track whatever the service is doing.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps the old reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Runs on every connection, so selectCache and mergeAndDelete are called again each time the
   * cache service reconnects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
      audioCacheService.mergeAndDelete(ACTIVITY_CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheHolder = null;
    }
  };

  /**
   * -1 means there is no preferred color. The active color then comes from the primary color of
   * the toolbar theme, or stays as it was when the theme attribute resolves to 0. The inactive
   * color starts equal to the active one and is replaced by the theme's secondary color derived
   * from it. Playback buttons and time texts take the active color; shuffle and repeat start out
   * inactive.
   */
  private void applyThemeColors(int preferredColor) {
    int theme;

    if (preferredColor == -1) {
      theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      activeColor = preferredColor;
    }

    inactiveColor = activeColor;
    theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
    }

    ImageView iv = (ImageView) findViewById(com.TorteTro.R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(com.TorteTro.R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(com.TorteTro.R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    tv = (TextView) findViewById(com.TorteTro.R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    iv = (ImageView) findViewById(com.TorteTro.R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(com.TorteTro.R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(com.TorteTro.R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(com.TorteTro.R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView) findViewById(com.TorteTro.R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A defaultColor of -1 leaves the controls background unchanged. The vibrant color goes to
   * applyThemeColors, where -1 again means "use the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
    if (defaultColor != -1) {
      toolbarColor = defaultColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(vibrantColor);
  }

  /**
   * Wires up the controls and restores dialog and refresh state, then chooses how to get the
   * playlist. While the manager is already loading or expanding, it only restores flags and the
   * spinner. An expandable playlist is loaded from the saved file. Otherwise a playlist is built
   * directly from the resource arrays and shown.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio461425_activity_title);

    // The controls stub takes the music_controls layout. With View.NO_ID, the inflated view keeps
    // whatever id its own layout gives it.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View subView = controlsStub.inflate();
      if (subView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(com.TorteTro.R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(com.TorteTro.R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(com.TorteTro.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(com.TorteTro.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(com.TorteTro.R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(com.TorteTro.R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(com.TorteTro.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    // True when the track-info dialog was open, or a metadata fetch was pending, before
    // recreation.
    boolean fromSavedState = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      fromSavedState |= showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      fromSavedState |= (pendingItem != null) ;
      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restored so a refresh in progress keeps its menu item and spinner across recreation.
      startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AUTOPLAY_TRACK names a row to play once the playlist and the service are ready; -1 when
      // the extra is absent.
      autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;
    if (!Audio461425_PlaylistManager.isLoadingOrExpanding(Audio461425.this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio461425_track_types, R.array.Audio461425_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A restored dialog or pending fetch passes 0 as the age limit instead of 24 hours.
        long cacheMaxAge = showingTrackInfo || fromSavedState
            ? 0L
            : PLAYLIST_MAX_AGE;
        loadPlaylist(cacheMaxAge);
      } else {
        // Non-expandable tracks are fixed by the resource arrays, so the playlist is built here
        // synchronously with the stored modes and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio461425.this);
        builder.id = "Audio461425/playlist_16";
        builder = builder.addTracks(Audio461425.this,
            R.array.Audio461425_track_files, R.array.Audio461425_track_titles,
            R.array.Audio461425_track_descriptions, R.array.Audio461425_track_types);
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = Audio461425.this.getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // Only a fresh start recomputes these flags. A recreated activity keeps the restored ones
      // while the manager finishes its work.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio461425_track_types, R.array.Audio461425_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio461425_PlaylistManager.isExpanding(Audio461425.this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);

    final WindowManager window =
        (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    final Display display = window.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Binds the player service unless it is already bound or binding. It registers the three
   * receivers with the local broadcast manager if onStop has cleared them, then refreshes the seek
   * bar from whatever service is still referenced.
   */
  @Override
  public void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("com.TorteTro.audio.action.START", null,
          this, AudioService.class);
      serviceIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.TorteTro.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.TorteTro.Audio461425.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateSeekBar();
  }

  /**
   * The track-info dialog is inflated and kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState; OK and cancel both clear showingTrackInfo. If the stream-info dialog is
   * cancelled while a fetch runs, it cancels the task, drops the pending item and removes itself,
   * so the next showDialog builds it anew.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_STREAM_INFO: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_STREAM_INFO);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Share is forced onto the toolbar when it is enabled. The refresh item exists only when
   * needRefresh is set, and a spinner requested before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(com.TorteTro.R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.TorteTro.R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(com.TorteTro.R.id.refresh);
      if (startProgressOnReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(com.TorteTro.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Unmatched items, and repeat items chosen with no playlist, fall through to the base class. The
   * shuffle items are handled but leave handled false, so the base class sees them too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId()) {
      case com.TorteTro.R.id.goto_current_track: {
        gotoCurrentTrack();
        handled = true;
        break;
      }
      case com.TorteTro.R.id.refresh: {
        // Saves scroll first, so the refreshed list can return to the same row when refreshList
        // restores it.
        saveListState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_CAT, "Refresh", ANALYTICS_LABEL);
        handled = true;
        break;
      }
      case com.TorteTro.R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case com.TorteTro.R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case com.TorteTro.R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case com.TorteTro.R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case com.TorteTro.R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case com.TorteTro.R.id.share: {
        // Builds the share text from the service's title plus the uri of a remote item. Without a
        // loaded track it uses the playlist's current item, and it falls back to the app name when
        // both give nothing.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(com.TorteTro.R.string.no_track))) {
            text = getString(com.TorteTro.R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getListeningText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(com.TorteTro.R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case com.TorteTro.R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(),
              null, Audio461425.this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      }
      default: {
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries matching what getShuffleMode and getRepeatMode report, so the menu
   * reflects the stored preferences. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(com.TorteTro.R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? com.TorteTro.R.id.shuffle_mode_off : com.TorteTro.R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(com.TorteTro.R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = com.TorteTro.R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: {
            id = com.TorteTro.R.id.repeat_mode_single; break;
          }
          case ALL_TRACKS: {
            id = com.TorteTro.R.id.repeat_mode_all; break;
          }
          default: {
            break;
          }
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Saves list scroll and player state each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();

    retainingConfig = false;
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it. It cancels
   * cache work, unbinds the service and unregisters the receivers, so no broadcasts reach a
   * stopped screen. The cached seek bar and title views are dropped so they are looked up again on
   * return.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio461425_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Cancels a running metadata fetch. audioService is dropped here rather than in onStop, so code
   * running between onStop and onDestroy can still reach it.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read and written only while the dialog is showing. Otherwise the
   * key is absent and restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(com.TorteTro.R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackTitle);
    outState.putString(TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackArtist);
    outState.putString(TRACK_INFO_YEAR, trackYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressOnReady);
    outState.putBoolean(NEED_REFRESH, needRefresh);
    outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * For the track-info dialog, it fills the title (or a no-title text) and shows artist, album,
   * year, stream details and description, each with its heading and divider, only when non-empty.
   * For the stream-info dialog, it starts the fetch that suits pendingItem: a live stream not yet
   * known to give nothing, an asset file, or any other uri. Every result goes through
   * showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(com.TorteTro.R.id.title_text);
        if (titleText != null) {
          String trackTitle = this.trackTitle;
          if (trackTitle == null || trackTitle.length() <= 0) {
            trackTitle = getString(com.TorteTro.R.string.track_has_no_title);
          }
          titleText.setText(trackTitle);
        }

        View artistHeading = trackInfoView.findViewById(com.TorteTro.R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(com.TorteTro.R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(com.TorteTro.R.id.artist_text);
        if ((trackArtist == null) || (trackArtist.length() <= 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = trackInfoView.findViewById(com.TorteTro.R.id.album_heading);
        View albumLine = trackInfoView.findViewById(com.TorteTro.R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(com.TorteTro.R.id.album_text);
        if ((trackAlbum == null) || (trackAlbum.length() <= 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = trackInfoView.findViewById(com.TorteTro.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(com.TorteTro.R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(com.TorteTro.R.id.year_text);
        if ((trackYear == null) || (trackYear.length() <= 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(com.TorteTro.R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(com.TorteTro.R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(com.TorteTro.R.id.shoutcast_text);
        if ((trackShoutcast == null) || (trackShoutcast.length() <= 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descHeading = trackInfoView.findViewById(com.TorteTro.R.id.description_heading);
        View descLine = trackInfoView.findViewById(com.TorteTro.R.id.description_line);

        TextView descriptionText = (TextView)trackInfoView.findViewById(com.TorteTro.R.id.description_text);
        if ((trackDescription == null) || (trackDescription.length() <= 0)) {
          if (descHeading != null) {
            descHeading.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descHeading != null) {
            descHeading.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the description has been laid out, restoring
            // the offset saved with the dialog.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.TorteTro.R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_STREAM_INFO) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // A live stream already known to return nothing skips the fetch and shows empty info at
        // once.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo2 info) {
                // Remember the stream that gave no status info so it is not queried again
                if (info == null || info == TrackInfo2.empty()) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, info);
              }
            };
            TrackLoader task = new TrackLoader(listener);
            infoTask = task;
            task.execute(item.uri);
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        // pendingItem stays set while the fetch runs and is saved with the instance state until
        // showTrackInfo clears it.
        pendingItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(TrackInfo2 info) {
            showTrackInfo(item, info);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String path = item.uri;
            // For example, folder Audio461425/playlist_16 and uri song.mp3 open
            // Audio461425/playlist_16/song.mp3. A null or empty folder opens the uri as given.
            String folder = playlist != null ? playlist.folder : "Audio461425/playlist_16";
            path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            AssetFileDescriptor afd = getAssets().openFd(path);
            task.execute(afd);
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, TrackInfo2.empty());
                }
              });
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(listener);
        infoTask = task;
        task.execute(item.uri);
        return;
      }
      // With no pending item there is nothing to fetch. The progress dialog is removed on a later
      // pass of the main loop rather than during its own preparation.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_STREAM_INFO);
          }
        });
      }
    }
  }

  /**
   * Always shows the no-current-track message; it does not scroll to the playing row.
   */
  private void gotoCurrentTrack() {
    Toast.makeText(this, com.TorteTro.R.string.no_current_track, Toast.LENGTH_LONG).show();
  }

  /**
   * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the uri
   * for remote items; without a title, the uri alone is used. For example, title T, album A, no
   * artist and year Y give "T (A, Y)". The result always passes through the listening_to format
   * string, even when the text is empty.
   */
  private String getListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean withAlbum = album != null && album.length() > 0;
        boolean withArtist = artist != null && artist.length() > 0;
        boolean withYear = year != null && year.length() > 0;
        text = item.title;
        if (withAlbum || withArtist || withYear) {
          text += " (";
          if (withAlbum) {
            text += album;
            if (withArtist) {
              text += ", " + artist;
            }
            if (withYear) {
              text += ", " + year;
            }
          } else {
            if (withArtist) {
              text += artist;
              if (withYear) {
                text += ", " + year;
              }
            } else if (withYear) {
              text += year;
            }
          }
          text += ")";
        }

        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }
    return getString(com.TorteTro.R.string.listening_to, text);
  }

  /**
   * Track info from a live stream replaces the artist, album and year with empty text, so those
   * rows are hidden. Any other item shows its file metadata: title (else the item title), artist,
   * album and year.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info) {
    String detail;
    // Tags count only for items that are not live streams and only when info is non-null;
    // otherwise the empty info supplies blank fields.
    TrackInfo2 tags = info != null && !item.type.isLiveStream() ? info : TrackInfo2.empty();
    if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
      // Title here is the item title plus, when the stream names a song, two line separators and
      // that song. Detail lists status, current and unique listeners, peak, maximum and bitrate,
      // one per line. A live stream with null or empty info takes the else branch.
      final String eol = System.getProperty("line.separator");
      boolean hasTitle = info.getSongTitle().length() > 0;
      trackTitle = hasTitle ? item.title + eol + eol + info.getSongTitle()
          : item.title;
      detail = getString(info.status != 0 ? com.TorteTro.R.string.metadata_status_online
          : com.TorteTro.R.string.metadata_status_offline) + eol +
          getString(com.TorteTro.R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners) + eol +
          getString(com.TorteTro.R.string.metadata_peak_listeners, info.peakListeners) + eol +
          getString(com.TorteTro.R.string.metadata_max_listeners, info.maxListeners) + eol +
          getString(com.TorteTro.R.string.metadata_bitrate, info.bitrate);
    } else {
      trackTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
      detail = "";
    }
    trackShoutcast = detail;
    trackArtist = tags.artist;
    trackAlbum = tags.album;
    trackYear = tags.year;
    trackDescription = item.description;
  }

  /**
   * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
   * track-info dialog, filled by setTrackInfo and scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_STREAM_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Play sends the current index (0 without a playlist). Prev and next go to the service only when
   * it plays this playlist; otherwise they move the local cursor and redraw. Repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) { return; }
    int id = view.getId();
    if (id == com.TorteTro.R.id.play) {
      if (audioService != null) {
        // The service always gets this playlist before play, so tapping play moves it off any
        // other list it was playing.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(),
            null, Audio461425.this, audioService.getClass());
        serviceIntent.putExtra("com.TorteTro.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_CAT, PLAY_ANALYTICS_ACTION, ANALYTICS_LABEL);
      }
    } else if (id == com.TorteTro.R.id.pause) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getPauseAction(),
            null, Audio461425.this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == com.TorteTro.R.id.stop) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(),
            null, Audio461425.this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == com.TorteTro.R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
            null, Audio461425.this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == com.TorteTro.R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getNextAction(),
            null, Audio461425.this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == com.TorteTro.R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.TorteTro.R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.TorteTro.R.string.audio_shuffle_is_off));
      }
    } else if (id == com.TorteTro.R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.TorteTro.R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.TorteTro.R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.TorteTro.R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onTrackClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent(ANALYTICS_CAT, PLAY_ANALYTICS_ACTION, ANALYTICS_LABEL);
  }

  /**
   * Each entry stores the track position as its item id and its action as the group id, which
   * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, com.TorteTro.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.TorteTro.R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, Menu.NONE, com.TorteTro.R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, Menu.NONE, com.TorteTro.R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, Menu.NONE, com.TorteTro.R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, Menu.NONE, com.TorteTro.R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The item id is the track position and the group id is the action. Sound actions go straight to
   * setSoundWithPermission when system settings are writable, and through the write-settings
   * screen first when not. Groups 11 to 19 download, play, pause, stop, rewind or delete the
   * chosen track. Unknown groups and id -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            // The track index goes in as the type argument and ends up in pendingRingtoneType.
            setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_NOTIFICATION, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_ALARM, trackIndex);
          } else {
            requestSettingsPermission(REQUEST_ALARM, trackIndex);
          }
        }
        break;
      }
      case 4: {
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String text = getListeningText(audioItem);
              if (text.length() == 0) {
                text = getString(com.TorteTro.R.string.listening_to, AppInfo.getAppName(this, appNameId));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      case 6: {
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(trackIndex);
          if (playItem != null) {
            pendingItem = playItem;
            showDialog(DIALOG_STREAM_INFO);
          }
        }
        break;
      }
      // Download-and-play for downloadable tracks that are not live streams. onCompletePi wraps a
      // PLAY intent carrying this index, playlist id, manager prefix, title and a PendingIntent
      // that reloads the saved playlist. It goes to the bound cache service directly, or as the
      // AUTOPLAY_INTENT extra of a DOWNLOAD intent.
      case 11: {
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(trackIndex);
          if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist playlist = this.playlist;
            String subject = playItem.title;

            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
              Audio461425_PlaylistManager.getPrefix());
            if (subject != null && !subject.isEmpty()) {
              playIntent.putExtra("com.TorteTro.extra.TITLE", subject);
            }
            Intent reloadPlaylistIntent = Audio461425_PlaylistManager
                .createLoadIntent(this, PLAYLIST_FILENAME);
            PendingIntent reloadPlaylistPi = PendingIntent.getService(this,
                IdGenerator.next(), reloadPlaylistIntent, 0);
            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistPi);

            PendingIntent onCompletePi = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (onCompletePi != null) {
              if (audioCacheService != null) {
                audioCacheService.download(playItem.uri, false, true, onCompletePi);
              } else {
                Intent serviceIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.TorteTro.extra.FROM_URI", playItem.uri);
                serviceIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", onCompletePi);
                startService(serviceIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent(ANALYTICS_CAT, PLAY_ANALYTICS_ACTION, ANALYTICS_LABEL);
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Queues a download without playing; live streams and non-downloadable items are skipped.
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent serviceIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
              startService(serviceIntent);
            } else {
              audioCacheService.queueDownload(audioItem.uri);
            }
          }
        }
        break;
      }
      case 13: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_CAT, PLAY_ANALYTICS_ACTION, ANALYTICS_LABEL);
        break;
      }
      // Pause here, and stop below, act only when the chosen row is the current track of the
      // playlist the service is playing.
      case 16: {
        if (audioService != null && playlist != null) {
          boolean passivePlayback = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          if (passivePlayback) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                null, Audio461425.this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null) {
          boolean passivePlayback = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          if (passivePlayback) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                null, Audio461425.this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;
      }
      // Rewind: if the row is the track playing here, it seeks to 0. When the cache service is
      // bound, the cached size record is reset to 0. The list is redrawn when either of these
      // happened.
      case 18: {
        if (audioService != null && playlist != null) {
          boolean passivePlayback = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(trackIndex);
          boolean purgeUi = false;
          if (passivePlayback) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setSize(playlist.getUri(trackIndex), 0);
            }
            purgeUi = true;
          } else if (audioCacheService != null) {
            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
            purgeUi = true;
          }
          if (purgeUi) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached copy directly when the cache service is bound, otherwise through a
      // DELETE intent.
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent serviceIntent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
            } else {
              audioCacheService.deleteFromCache(audioItem.uri);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  /**
   * Remembers the request, then on OK opens the system write-settings screen for this package.
   * onActivityResult with code 50 continues with setSoundWithPermission if the grant was made.
   * Declining or cancelling clears the pending request.
   */
  private void requestSettingsPermission(int requestCode, int type) {
    permissionRequestCode = requestCode;
    pendingRingtoneType = type;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.TorteTro"));
              startActivityForResult(intent, 50);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default: {
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  /**
   * Checks, in order: external storage, a playlist, a valid item, that the item is not a live
   * stream, and that a ringtone is not being set on a device without telephony. The first failure
   * is toasted. Otherwise it hands the item, the playlist folder and the type to
   * SetRingtoneService.
   */
  private void setRingtone(final int trackIndex, final int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String msg = getString(com.TorteTro.R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          int resId = com.TorteTro.R.string.unable_to_set_live_stream;
          String msg = getString(resId, getRingtoneTypeName(ringtoneType));
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, com.TorteTro.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", audioItem);
          serviceIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(serviceIntent);
        }
      } else {
        Toast.makeText(this, com.TorteTro.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Code 50 comes from requestSettingsPermission. If writing settings is now allowed and a request
   * is pending, it continues with the storage-permission step; otherwise the pending request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
          setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Maps the request code back to the RingtoneManager type and sets the sound only when the first
   * permission was granted. Pending state is cleared whatever the outcome, including for codes
   * passed on to the base class.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Reuses one Toast, created on first use with empty text, so consecutive messages replace each
   * other. Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies only to expandable playlists. It refreshes ads, then expands the playlist again if the
   * manager's last status is EXPANDED, or reloads the file with the 24-hour limit if it is SAVED.
   * Other statuses leave the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio461425_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_MAX_AGE);
      }
    }
  }

}
