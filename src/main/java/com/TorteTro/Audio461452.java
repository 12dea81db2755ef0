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
import android.text.format.DateUtils;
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

import com.TorteTro.Playlist.AdvanceReason;
import com.TorteTro.Playlist.PlaylistExpander;
import com.TorteTro.Playlist.PlaylistLoadMode;
import com.TorteTro.Playlist.RepeatMode;
import com.TorteTro.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport and mode buttons, and receives row
 * taps and row context-menu requests from PlaylistAdapter.
 */
public class Audio461452 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean isFirstRun = true;
  private int toolbarColor;
  /**
   * Set from the binder in serviceConnection and cleared in onDestroy; broadcasts, clicks and list
   * callbacks can arrive before binding completes, so most uses check it for null first.
   */
  private AudioService audioService;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
   * with the no_track string to decide whether later now-playing text may replace it, and it is
   * saved across recreation.
   */
  private String statusText;
  /**
   * -1 means the app name resource has not been resolved yet; onCreate fills it once, and the
   * share fallbacks use it to name the app.
   */
  int appNameId = -1;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so each one is registered at most once per started period.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Mirrors service broadcasts in the transport bar, but drops every action while no service is
   * bound or the service holds a different playlist, so another screen's playback never shows
   * here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // isCurrentPlaylistPlaying is false both for an unbound service and for a foreign playlist,
      // which covers the case where broadcasts arrive before onServiceConnected.
      if (!isCurrentPlaylistPlaying()) {
        return;
      } else if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
        intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        // The state extra must hold a PlayerState constant name; Enum.valueOf throws on a null or
        // unknown name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          // Paused shows the play button again and starts blinking the elapsed time, which
          // stopBlink later makes visible again.
          case Paused:
            updateTransportButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          // refreshSeekBar re-reads duration and position and schedules progressUpdater, which
          // keeps polling once per second while the service reports playing.
          case Playing:
            refreshSeekBar();
            updateTransportButtons(true);
            stopBlink();
            break;
          // A new track is being prepared: the title comes from the service, the pause button is
          // shown ahead of playback, and the seek bar and elapsed time restart at zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateTransportButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped clears any title except the no_track text (or a null status), so the "no
          // track" message stays on screen after a stop.
          case Stopped:
            resetSeekBar();
            updateTransportButtons(false);
            stopBlink();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // refresh the list so the highlighted track follows the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra is set directly as seek bar progress, so it has to be in the same
        // units as getDuration, which refreshSeekBar uses as the seek bar maximum.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track string; a non-empty text is then subject
        // to the Stopped rule below.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlayerState.Stopped) {
            // in Stopped state the player's status text does not replace
            // the current status text, except for "no track."
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing special to do here
      } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
        // A missing message leaves the title as it is; otherwise the error replaces the
        // now-playing text in the title area and in statusText.
        String errorMessage =
            intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Listens for the ringtone service's result actions; both branches take no action, so a ringtone
   * result produces no on-screen change here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // nothing special to do here
      } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
        // nothing special to do here
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's results: a loaded saved playlist, a failed load (which falls
   * back to expansion), an expanded playlist, and errors that stop the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Must be computed before the playlist field is replaced: it is true when the service is
        // bound and either has no playlist or holds the playlist this screen showed before the
        // swap.
        boolean update = (audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // Modes are read before the swap so the loaded playlist takes the stored preferences
        // rather than whatever modes were saved in its file.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through this static slot rather than in the broadcast;
        // a null slot leaves the screen unchanged.
        Playlist current = Audio461452_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Callers assign the field first, so syncServicePlaylist sees the new playlist both as
          // its argument and as this.playlist.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the loaded playlist straight back through the manager, which also stores it in
          // the manager's current-playlist slot.
          savePlaylistFile();
          if (update) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // The seek bar and title are rebuilt for the new list, and a paused service on this
          // playlist gets the blinking elapsed time back.
          refreshSeekBar();
          if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      } else if ("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          action)) {
        // just expand the playlist
        expandPlaylist();
      } else if ("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        // Same hand-over as for a loaded playlist, except nothing is saved here (the expand
        // request already asked the manager to save) and the seek bar is not refreshed.
        boolean update = (audioService != null) && ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist current = Audio461452_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (update) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the slot is empty, so a failed expansion without an error
        // broadcast does not leave it running.
        stopRefreshAnimation();
      } else if ("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing special to do here
      } else if ("com.TorteTro.Audio461452.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra carries a PlaylistStatus name; only ERROR_EXPANDING stops the spinner,
        // and any other error status leaves the display untouched.
        String stringStatus =
            intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
        if (stringStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
          switch (status) {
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

  /**
   * Both start with the same value, so the shuffle and repeat icons look the same whether on or
   * off until applyThemeColors derives distinct colors from the toolbar theme.
   */
  private int accentColor = 0xdfffffff;
  private int dimColor = 0xdfffffff;
  /**
   * serviceBound is set in onServiceConnected; bindRequested stops onStart and playTrack from
   * issuing a second bindService while a request is outstanding. onStop resets both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
   * matching handlers in onContextItemSelected.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
   * it.
   */
  private boolean showShareAction = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from showTrackInfo run on
   * the UI thread where dialogs may be shown.
   */
  private final Handler uiHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
   * refreshList or onServiceConnected first has both a playlist and a service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once the playlist and service are both present; onCreate sets it
   * to false, and each consumer clears it after use.
   */
  private boolean playFirstOnLoad;
  private boolean retainingConfig;
  /**
   * Only non-null while the options menu keeps the refresh item; when it is null,
   * startRefreshAnimation records refreshSpinning instead so the spinner can start once the menu
   * exists.
   */
  private MenuItem refreshMenuItem;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and saved across recreation.
   */
  private boolean needRefresh;
  private boolean refreshSpinning;
  /**
   * The playlist shown in the list; it may be a different object from the service's playlist, and
   * isSamePlaylist decides whether the two count as the same playlist.
   */
  private Playlist playlist;

  /**
   * Context-menu group ids: each menu entry carries the action as its group id and the track
   * position as its item id, which onContextItemSelected switches on and indexes with.
   */
  private final static int CONTEXT_RINGTONE_ID = 1;
  private final static int CONTEXT_NOTIFICATION_ID = 2;
  private final static int CONTEXT_ALARM_ID = 3;
  private final static int CONTEXT_SHARE_ID = 4;
  private final static int CONTEXT_TRACK_INFO = 6;
  private final static int CONTEXT_CACHE = 11;
  private final static int CONTEXT_STREAM = 12;
  private final static int CONTEXT_UNCACHE = 13;
  private final static int CONTEXT_PLAY = 14;
  private final static int CONTEXT_STREAMPLAY = 15;
  private final static int CONTEXT_PAUSE = 16;
  private final static int CONTEXT_STOP = 17;
  private final static int CONTEXT_ERASE = 18;
  private final static int CONTEXT_DELETE = 19;

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Used both as permission request codes and as pendingRequestType values;
   * onRequestPermissionsResult and handleStoragePermission map each to a RingtoneManager type.
   */
  private final static int REQUEST_RINGTONE = 1;
  private final static int REQUEST_NOTIFICATION = 2;
  private final static int REQUEST_ALARM_SOUND = 3;

  /**
   * Carries the chosen sound type and track across the write-settings screen and permission
   * dialogs; -1 means nothing is pending, and each outcome resets both to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
   * onSaveInstanceState reads the scroll offset from it.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the dialog's content so onSaveInstanceState can store it and a
   * recreated activity can redisplay the same dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from the moment the track info dialog is requested until its OK button or cancel clears
   * it.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched; it is saved as a parcelable so a fetch interrupted by
   * recreation is known about afterwards.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
   * and cleared when showTrackInfo runs.
   */
  TrackInfoTask infoTask;
  /**
   * A live-stream info fetch is skipped when the item's uri equals this value; it is restored from
   * and saved to the instance state.
   */
  volatile String lastBadHtml;
  /**
   * Cancelled and cleared in onStop.
   */
  private Audio461452.CacheSyncTask cacheTask;

  private AudioCacheApi auxAdapter;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static ParentChecker parentLookup = new ParentChecker();
  private LocalBroadcastManager broadcastManager;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused toast, so quickly repeated mode toggles replace the message shown instead of
   * queueing several toasts.
   */
  private Toast toast = null;

  /**
   * Completes the binding started in onStart or playTrack: stores the service, restores seek bar
   * and pause blink, reconciles playlists, and runs any pending autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className,
                                                   IBinder service) {
      // The binder exposes the service through serviceRef; the code below checks the result for
      // null before using it.
      audioService =
          (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before playlist reconciliation, so with a foreign service playlist it shows the
      // no-track state for this screen.
      refreshSeekBar();
      if ((audioService != null) && isCurrentPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          if (blinkHelper != null) {
            blinkHelper.start();
          }
        }
      }
      // Reconciliation needs both sides: with no local playlist yet, the loaded or expanded
      // broadcast performs the hand-over later.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          // the service has no playlist yet, so hand it ours
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // startPosition 0 and auto-resume off make a later play request start the track from the
          // beginning rather than resuming.
          audioService.setAutoResume(false);
        } else {
          // the service already holds this playlist: adopt its copy
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A track requested by the launching intent wins over playFirstOnLoad; both are cleared so
        // the autoplay runs only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
          playTrack(0);
          playFirstOnLoad = false;
        }
      }
      // Icons are refreshed even without a playlist, since the modes come from preferences and the
      // service may have been the only source.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its reference until onDestroy.
    @Override public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Binding for the download cache service; on connect it selects the shared cache file and merges
   * the activity-specific cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className,
                                                   IBinder service) {
      audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio461452_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The auxiliary cache adapter is dropped with the binding.
      auxAdapter = null;
    }
  };

  /**
   * Reads the stored shuffle mode name with SEQUENTIAL as the default for a missing key;
   * Enum.valueOf throws if the stored string is not a ShuffleMode name.
   */
  private ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      return ShuffleMode.valueOf(
          prefs.getString(
              "PLAYLIST_MODE",
              ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  /**
   * Same as loadShuffleMode for the repeat mode, defaulting to OFF when the key is missing.
   */
  private RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      return RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE",
                          RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * A named preferences file shared by every screen that opens it, unlike saveListPosition, which
   * uses this activity's own getPreferences file.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies a shuffle mode to the local playlist, to the service's playlist, to the icon and to
   * preferences, then optionally shows a toast.
   */
  private void applyShuffleMode(ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      // update the playlist we have locally
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == ShuffleMode.SHUFFLE) &&
          ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // getShuffleMode reads preferences first, so this write is what makes the new mode stick;
        // commit writes synchronously.
        editor.putString(
            "PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the icon and preferences, then
   * optionally shows a toast.
   */
  private void applyRepeatMode(RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(
            "REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and switches to the accent tint; every other mode resets
   * the drawable and uses the dim tint.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if ((shuffleButton != null)) {
      switch (mode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * OFF and ALL_TRACKS share one drawable and differ only in tint; ONE_TRACK switches to the
   * repeat-one drawable.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case OFF: {
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(
              this, R.attr.colorPrimary));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist; the outcome arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes DAY_IN_MILLIS * 1 = 86,400,000 ms
   * normally and 0 when the track info dialog is active.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent loadIntent = new Intent(
        "com.TorteTro.Audio461452.PlaylistManager.action.LOAD", null, this,
        Audio461452_PlaylistManager.class);
    loadIntent.putExtra(
        "com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461452_playlist.json");
    loadIntent.putExtra(
        "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Called by the info fetch listeners; it clears the task and pending item at once and posts the
   * dialog work to uiHandler so it runs on the UI thread.
   */
  void showTrackInfo(AudioItem pendingItem, TrackInfo2 trackInfo) {
    infoTask = null;
    this.pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Inside the runnable, pendingItem is this method's parameter, not the field cleared
          // above; a live stream gets empty tags here, so its artist, album and year stay empty.
          TrackInfo2 tags = ((trackInfo != null) && !pendingItem.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
          // A reference comparison with TrackInfo2.empty() treats the shared empty value like null
          // and falls back to the item's own title only. An item that is not a live stream shows
          // its file metadata instead of the stream block.
          if (pendingItem.type.isLiveStream() && (trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            // For a live stream with a song title, the dialog title is the item title, a blank
            // line, then the song: "Station" and "Song" give "Station", two line separators, then
            // "Song".
            String newLine = System.getProperty("line.separator");
            String metadata = "";
            trackInfoTitle = trackInfo.getSongTitle();
            if (trackInfoTitle.length() > 0) {
              trackInfoTitle = pendingItem.title + newLine + newLine + trackInfoTitle;
            } else {
              trackInfoTitle = pendingItem.title;
            }
            // A nonzero status counts as online; the listener, peak, max and bitrate lines are
            // joined with line separators into the stream block.
            String onlineText = trackInfo.status != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            String currentListenersText = getString(R.string.metadata_current_listeners,
                                                    trackInfo.currentListeners,
                                                    trackInfo.uniqueListeners);
            String peakListenersText = getString(R.string.metadata_peak_listeners,
                                                 trackInfo.peakListeners);
            String maxListenersText = getString(R.string.metadata_max_listeners,
                                                 trackInfo.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate,
                                                 trackInfo.bitrate);
            metadata += onlineText + newLine + currentListenersText + newLine +
                peakListenersText + newLine + maxListenersText + newLine + bitrateText;
            trackInfoShoutcast = metadata;
          } else {
            // For non-live items the tag's song title wins when non-empty; otherwise the item's
            // own title is used.
            trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : pendingItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = tags.artist;
          trackInfoAlbum = tags.album;
          trackInfoYear = tags.year;
          // Scroll offset resets for fresh content; onPrepareDialog scrolls to this value when the
          // description section is shown.
          trackInfoScrollY = 0;
          trackInfoDescription = pendingItem.description;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(pendingItem.uri);
        }
      });
    }
  }

  /**
   * Background pass that reconciles each playlist item's cache entry with the files on disk and
   * with playback state; it returns whether any entry changed, and onPostExecute then redraws the
   * list. activity must be assigned before execute, since doInBackground dereferences it at once.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio461452 activity;

    @Override protected final Object doInBackground(Object[] params) {
      boolean result = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Cache use and new downloads are decided once per pass from NetworkState.
        boolean cacheEnabled = NetworkState.canUseCache(),
            cacheDownloadEnabled = NetworkState.isConnected();
        if (activity.audioService != null) {
          // For other playlists the current item is AudioItem.empty(), so isSameTrack compares
          // against an empty item rather than the service's track.
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          // The loop checks isCancelled on each item, so cancelling from onStop stops it between
          // items.
          for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentTrack = item.isSameTrack(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A downloaded flag stays set only while the cache can be used and the
                // cache file exists. An entry in DOWNLOADED state with the flag unset either gets
                // the flag set or drops back to NONE.
                if (cacheItem.downloaded) {
                  if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                // state comes from the cacheItem fetched at the top of this iteration, before the
                // updates just made.
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only while connected, and only when they
                // are remote and not live streams.
                if (cacheDownloadEnabled && (state ==
                    CacheItem.CacheState.QUEUED)) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) ||
                           (state == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING mark on any track the service is not currently on
                  // becomes STOPPED.
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }
              // The service's current track is marked STREAMING, PLAYING or PAUSED whether or not
              // it already had a cache entry; a stopped service leaves its mark unchanged.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState newState =
                      activity.audioService.isStreaming() ?
                          CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  activity.audioCacheService.setStatus(url, newState);
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  CacheItem.CacheState newState =
                      CacheItem.CacheState.PAUSED;
                  activity.audioCacheService.setStatus(url, newState);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a bound service only the downloaded-flag reconciliation runs, since no track
          // can be identified as current.
          for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        if (activity.audioCacheService != null) {
        }
      }
      return result;
    }

    @Override protected final void onPostExecute(Object result) {
      // doInBackground returns a boxed boolean, so this cast holds; a cancelled task skips the
      // redraw.
      boolean needUpdate = (Boolean) result;
      if (!isCancelled() && needUpdate) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override protected final void onCancelled() {
    }
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise the cache
   * service resolves the name to a path and the file's existence decides.
   */
  private boolean cacheFileExists(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
        new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Records the pending sound request, then explains the need for write-settings access; OK opens
   * the system screen and onActivityResult resumes with handleStoragePermission, while Cancel or
   * back clears the pending request.
   */
  private void handleSettingsPermission(int type, int itemId) {
    pendingRequestType = type;
    pendingTrackIndex = itemId;
    String permissionMsg = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    final DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI selects which app's write-settings toggle the system screen shows.
            intent.setData(Uri.parse("package:com.TorteTro"));
            // Request code 50 is matched in onActivityResult to continue the pending request.
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(permissionMsg)
        .setPositiveButton(android.R.string.ok, dlgClickListener)
        .setNegativeButton(android.R.string.cancel, dlgClickListener)
        .setOnCancelListener(dlgCancelListener).
            create().show();
  }

  /**
   * Permission codes equal the REQUEST_ types; grantResults can be empty when the request was
   * interrupted, which counts as denied. The pending request is cleared after every outcome,
   * including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM_SOUND: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * External storage must be mounted before a track can be set as any system sound.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE returns false, which
   * hides the ringtone entry and blocks the ringtone type.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(
        Context.TELEPHONY_SERVICE);
    return telephonyMgr == null ||
        (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so it reports true; from API 23
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws, and the callers here
   * pass only the three listed types.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int nameResId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM: {
        nameResId = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        nameResId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        nameResId = R.string.ringtone;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(nameResId);
  }

  /**
   * Checks in order: storage mounted, playlist present, valid index, not a live stream, and phone
   * support for the ringtone type; only then it starts SetRingtoneService with the item, the
   * playlist folder and the type, whose result goes to SetRingtoneReceiver.
   */
  private void setAsRingtone(int itemId, int ringtoneType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(itemId) ?
            playlist.getItem(itemId) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                     ringtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise it records
   * refreshSpinning so onCreateOptionsMenu starts the animation once the item is created.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Clears refreshSpinning in both cases so a recreated menu does not restart the spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override public final void onTrackClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio461452");
  }

  /**
   * Publishes an empty placeholder playlist carrying the current modes in the manager's slot, then
   * sends the resource array ids for the manager to expand into tracks and save to JSON; the local
   * variable shadows the field, so this screen's playlist stays unchanged until PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.TorteTro.Audio461452.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio461452_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.id = "Audio461452/playlist_49";
    expander.loadMode = PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist playlist = expander.build();
    Audio461452_PlaylistManager.setCurrentPlaylist(playlist);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461452_track_files);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461452_track_titles);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461452_track_descriptions);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461452_track_types);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461452_playlist.json");
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
   * row, then handles any pending autoplay once both playlist and service exist.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    } else if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461452));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        // play the requested track unless the service is busy with this playlist
        boolean audioServiceIsPlayingThisPlaylist =
            playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay only starts when it will not interrupt playback: the service is stopped, or
        // paused on another playlist. With the service playing anything, the request is still
        // cleared without playing.
        if (audioService.isStopped() || (audioService.isPaused() && !audioServiceIsPlayingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        playFirstOnLoad = false;
      } else if (!playFirstOnLoad) {
        // no track to autoplay and no need to playfirst, we're done.
        return;
      } else {
        boolean audioServiceIsPlayingThisPlaylist =
            playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !audioServiceIsPlayingThisPlaylist)) {
          playTrack(0);
        }
        playFirstOnLoad = false;
      }
    }
  }

  /**
   * The playlist reaches the manager through setCurrentPlaylist rather than the intent, which
   * carries only the file name, so it is set before the save request is sent.
   */
  private void savePlaylistFile() {
    Intent saveIntent = new Intent(
        "com.TorteTro.Audio461452.PlaylistManager.action.SAVE", null, this,
        Audio461452_PlaylistManager.class);
    saveIntent.putExtra(
        "com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461452_playlist.json");
    Audio461452_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  // hands a newly loaded playlist to the service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands newPlaylist to the service, first carrying over the service's current track and player
    // state when the service holds the same playlist; a service on an unrelated playlist is left
    // untouched.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.logState();
        // Both callers assign the field before calling, so this compares the service playlist with
        // newPlaylist itself; equal playlists skip the index transfer.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if its item still matches the service's current
          // item; otherwise the current item is looked up in newPlaylist by item, then by uri.
          // Example: service index 3 holding a different item than the one playing leads to a
          // search; if that search also finds nothing, index stays -1 and newPlaylist keeps its
          // own current index.
          if ((index == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
        // The new playlist takes the service's player state so its rows show the right playing or
        // paused mark.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Copies both fields to locals so the null checks and the comparison use one snapshot; it
   * reports whether the service holds this playlist, not whether anything is playing.
   */
  private boolean isCurrentPlaylistPlaying() {
    AudioService audioService = this.audioService;
    Playlist playlist = this.playlist;
    return (audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override public void onClick(View v) {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.play: {
        if (audioService != null) {
          // force the service to use this playlist
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                         this, audioService.getClass());
          playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX",
                              playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio461452");
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                          this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                         this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }
      case R.id.prev: {
        // When the service is on this playlist it moves the track itself; otherwise only the local
        // cursor moves and the list redraws, so the next play starts from there.
        if (isCurrentPlaylistPlaying()) {
          Intent priorIntent = new Intent(audioService.getPreviousAction(), null,
                                          this, audioService.getClass());
          startService(priorIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next: {
        if (isCurrentPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                         this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.indicator_shuffle: {
        // SEQUENTIAL turns shuffle on; SHUFFLE and any other mode fall into the same case and turn
        // it off.
        switch (getShuffleMode()) {
          case SEQUENTIAL: {
            applyShuffleMode(ShuffleMode.SHUFFLE,
                             getString(R.string.audio_shuffle_is_on));
            break;
          }
          default:
          case SHUFFLE: {
            applyShuffleMode(ShuffleMode.SEQUENTIAL,
                             getString(R.string.audio_shuffle_is_off));
          }
        }
        break;
      }
      case R.id.indicator_repeat: {
        RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        switch (repeatMode) {
          case OFF: {
            applyRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            applyRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            applyRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * Stops the blink timer and forces the elapsed time visible, since a blink tick may have left it
   * hidden; nothing happens while the time view has not been looked up yet.
   */
  private void stopBlink() {
    if (blinkHelper != null) {
      if (currentTimeView != null) {
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Play and pause buttons are shown mutually exclusively; playing is forced false unless the
   * service holds this playlist, and the views are looked up on first use.
   */
  private void updateTransportButtons(boolean playing) {
    playing = (playing && isCurrentPlaylistPlaying());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Each entry uses its action as group id and the track position as item id; the track info entry
   * needs a non-null item, and the ringtone entry also needs phone support.
   */
  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(CONTEXT_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_SHARE_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * False for a null uri or one equal to lastBadHtml; onPrepareDialog uses this to skip fetching
   * info for such a live stream.
   */
  private boolean isNewBadHtml(String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * The item id is the track position set in onCreateTrackContextMenu; -1 and unknown groups go to
   * super, and every handled group returns true.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      Intent intent = null;
      switch (item.getGroupId()) {
        case CONTEXT_SHARE_ID:
          if (shareAllowed) {
            intent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(itemId);
              if (trackItem != null) {
                String nowPlayingText = buildNowPlayingText(trackItem);
                // An empty text falls back to the listening_to string with the app's name.
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                             Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case CONTEXT_RINGTONE_ID:
          if (ringtoneAllowed) {
            // From API 23 without write-settings access the settings screen comes first and
            // storage permission follows from onActivityResult; otherwise the storage permission
            // step runs directly.
            if (!canWriteSettings()) {
              handleSettingsPermission(REQUEST_RINGTONE, itemId);
            } else {
              handleStoragePermission(REQUEST_RINGTONE, itemId);
            }
          }
          break;
        case CONTEXT_NOTIFICATION_ID:
          if (notificationAllowed) {
            if (!canWriteSettings()) {
              handleSettingsPermission(REQUEST_NOTIFICATION, itemId);
            } else {
              handleStoragePermission(REQUEST_NOTIFICATION, itemId);
            }
          }
          break;
        case CONTEXT_ALARM_ID:
          if (alarmAllowed) {
            if (!canWriteSettings()) {
              handleSettingsPermission(REQUEST_ALARM_SOUND, itemId);
            } else {
              handleStoragePermission(REQUEST_ALARM_SOUND, itemId);
            }
          }
          break;
        case CONTEXT_TRACK_INFO: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
              // Storing pendingItem and showing the progress dialog is enough: onPrepareDialog
              // starts the matching fetch task.
              pendingItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        // For remote, non-live tracks: builds a PLAY intent for AudioService carrying the track
        // index, playlist id, manager prefix, title and a pending load intent for the saved
        // playlist, and gives it to the cache service as the autoplay action after download,
        // either directly or through a DOWNLOAD intent.
        case CONTEXT_CACHE: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
              if (trackItem.isRemote()) {
                if (!trackItem.type.isLiveStream()) {
                  int notificationId = IdGenerator.next();
                  Playlist trackPlaylist = playlist;
                  String trackTitle = trackItem.title;
                  Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null,
                                                 this, AudioService.class);
                  playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                  if (trackPlaylist != null) {
                    playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID",
                                        trackPlaylist.id);
                  }
                  playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio461452_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                  }
                  Intent loadIntent = Audio461452_PlaylistManager.buildLoadIntent(this,
                                                                                  "Audio461452_playlist.json");
                  playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  // Each PendingIntent gets a fresh IdGenerator request code, so pending intents
                  // for different tracks do not replace one another.
                  PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                  if (autoplayIntent != null) {
                    if (audioCacheService != null) {
                      audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                    } else {
                      Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(),
                                                      AudioCacheService.class);
                      cacheIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                           trackItem.uri);
                      cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY",
                                           true);
                      cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT",
                                           autoplayIntent);
                      startService(cacheIntent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461452");
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          break;
        }
        // Queues a download of a remote, non-live track without autoplay, through the bound cache
        // service or a DOWNLOAD intent.
        case CONTEXT_STREAM: {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
              if (trackItem.isRemote()) {
                if (!trackItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.queueDownload(trackItem.uri);
                  } else {
                    Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                    cacheIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                         trackItem.uri);
                    cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY",
                                         false);
                    startService(cacheIntent);
                  }
                }
              }
            }
          }
          break;
        }
        // Cancelling a download needs the bound cache service; without it the choice does nothing.
        case CONTEXT_UNCACHE: {
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        }
        case CONTEXT_DELETE: {
          if ((playlist != null)) {
            AudioItem trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFromCache(trackItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                cacheIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                     trackItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        case CONTEXT_PLAY:
        case CONTEXT_STREAMPLAY: {
          playTrack(itemId);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio461452");
          break;
        }
        // Pause and stop act only when the chosen row is the service's current track on this
        // playlist.
        case CONTEXT_PAUSE: {
          if ((audioService != null) && (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case CONTEXT_STOP: {
          if ((audioService != null) && (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        // For the current track, playback seeks to 0 and the cached size is zeroed when the cache
        // service is bound; for any other track only the size is zeroed, and only with a bound
        // cache service. The list redraws when something changed.
        case CONTEXT_ERASE: {
          boolean refresh = false;
          if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setSize(playlist.getUri(itemId), 0);
              }
              refresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setSize(playlist.getUri(itemId), 0);
              refresh = true;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Formats "Title (Artist, Album, Year)" with only the present parts, appends the uri for remote
   * items, and wraps the result in listening_to. Example: title T, artist A, year Y, no album
   * gives "T (A, Y)"; a missing title gives the uri alone, and a null item gives an empty inner
   * text.
   */
  private String buildNowPlayingText(AudioItem item) {
    String trackTitle = item != null ? item.title : null;
    StringBuilder builder = new StringBuilder();
    if ((trackTitle != null) && (trackTitle.length() > 0)) {
      String trackArtist = item.artist;
      String trackAlbum = item.album;
      String trackYear = item.year;
      boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
      boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
      boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
      if (hasArtist || hasAlbum || hasYear) {
        builder.append(trackTitle).append(" (");
        if (hasArtist) {
          builder.append(trackArtist);
          if (hasAlbum) {
            builder.append(", ").append(trackAlbum);
          }
          if (hasYear) {
            builder.append(", ").append(trackYear);
          }
        } else if (hasAlbum) {
          builder.append(trackAlbum);
          if (hasYear) {
            builder.append(", ").append(trackYear);
          }
        } else if (hasYear) {
          builder.append(trackYear);
        }
        builder.append(")");
      } else {
        builder.append(trackTitle);
      }
      if (item.isRemote()) {
        if (builder.length() > 0) {
          builder.append(" ");
        }
        builder.append(item.uri);
      }
    } else if (item != null) {
      String url = item.uri;
      if ((url != null) && (url.length() > 0)) {
        builder.append(item.uri);
      }
    }
    String listeningToText = getString(R.string.listening_to, builder.toString());
    return listeningToText;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument.
   */
  private void showChoiceDialog(
      String msg,
      final DialogInterface.OnClickListener dlgClickListener,
      final DialogInterface.OnCancelListener dlgCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(msg)
        .setPositiveButton(android.R.string.ok, dlgClickListener)
        .setNegativeButton(android.R.string.cancel, dlgClickListener)
        .setOnCancelListener(dlgCancelListener)
        .create()
        .show();
  }

  /**
   * Stores the pending request, then either asks for the storage permission (after an explanation
   * dialog when Android suggests one) with the type as request code, so onRequestPermissionsResult
   * resumes it, or, when already granted, sets the sound at once.
   */
  private void handleStoragePermission(int type, int itemId) {
    pendingRequestType = type;
    pendingTrackIndex = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String permissionMsg = getString(R.string.file_save_permission_request);
        final DialogInterface.OnCancelListener dlgCancelListener = new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        final DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The request code is read from the field, which still holds the type unless the
                // dialog was cancelled in between.
                ActivityCompat.requestPermissions(Audio461452.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        };
        showChoiceDialog(permissionMsg, dlgClickListener, dlgCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    int ringtoneType = -1;
    switch (type) {
      case REQUEST_RINGTONE: {
        ringtoneType = RingtoneManager.TYPE_RINGTONE;
        break;
      }
      case REQUEST_NOTIFICATION: {
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
        break;
      }
      case REQUEST_ALARM_SOUND: {
        ringtoneType = RingtoneManager.TYPE_ALARM;
        break;
      }
    }
    // An unknown type leaves ringtoneType at -1, and the request is dropped without action.
    if (ringtoneType != -1) {
      setAsRingtone(itemId, ringtoneType);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The view is looked up once and cached; onStop does not clear this cache.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * The seek bar reference is cached here too and cleared in onStop.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Polls the service position and reposts itself every 1000 ms while the service reports playing,
   * stopping once it does not; a position of -1 means none, and the time label then shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  // blinks the current time while paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    // Each timer tick flips the time view's visibility; blinkVisible holds what the next tick will
    // show.
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * White means no color was picked, so the accent comes from the toolbar theme's primary color;
   * otherwise the picked color is the accent. The dim color is derived from the accent via the
   * theme's secondary color, or equals the accent without a theme.
   */
  private void applyThemeColors(int selectedColor) {
    // get the current theme
    if (selectedColor == android.graphics.Color.WHITE) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      accentColor = selectedColor;
    }
    dimColor = accentColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the dim tint; updateShuffleIcon and updateRepeatIcon re-tint
    // them for the active mode.
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * The toast is created once with empty text and then only has its text replaced; empty messages
   * are ignored.
   */
  private void showToast(String msg) {
    if ((msg != null) && (msg.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Looks the seek bar up again on each call; with the service on this playlist it enables seeking
   * and shows duration, position and title, otherwise it disables the bar, zeroes the times, shows
   * no_track and redraws the list.
   */
  private void refreshSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when none is shown yet (playTrack nulls
          // titleView for this), or when it reads no_track, so an error message set earlier stays.
          if ((titleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getCurrentPosition();
          String currentText = null;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            currentText = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            currentText = "0:00";
          }
          setCurrentTime(currentText);
          int length = audioService.getDuration();
          String totalText = (length != -1) ? TimeFormatter.format(length) : "0:00";
          setTotalTime(totalText);
          if (audioService.isPlaying()) {
            // Starts the once-per-second polling; progressUpdater stops reposting when the service
            // no longer reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
            // fromUser separates drags from progress set by the updater or broadcasts; a drag
            // seeks only while the service is on this playlist, though the time label follows the
            // thumb either way.
            if (fromUser && (audioService != null)) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          @Override public final void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updateTransportButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updateTransportButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // refresh the list so the highlighted track follows the new state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * statusText is updated even when the title view is missing, so saved state and later
   * comparisons see the latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Sets the local index, looks the item up through the adapter, forces the service onto this
   * playlist and sends PLAY with the position; with no item or no service nothing is requested.
   */
  private void playTrack(int position) {
    Playlist currentPlaylist = playlist;
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if ((item != null) && (audioService != null)) {
      // force the service to use this playlist
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                     this, audioService.getClass());
      playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Nulling titleView makes refreshSeekBar treat the title as missing and take it from the
      // service.
      titleView = null;
      if (!serviceBound) {
        // the seekbar is refreshed once the service is bound
        bindRequested = true;
        // Binding with the play intent; onServiceConnected then refreshes the seek bar.
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshSeekBar();
      }
    }
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) in this activity's
   * preferences, together with the playlist's player state and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // default to the top of the list
      int lastPos = 0;
      // remember the item at the top of the screen
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible != RecyclerView.NO_POSITION) {
        lastPos = firstVisible;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastPos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the stored row, defaulting to the top; refreshList calls it after each adapter
   * update.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int idx = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(idx);
      }
    }
  }

  /**
   * Saves the track info dialog content and pending fetch item, the scroll offset (read from the
   * view only while the dialog is showing), the spinner and menu flags, and the status text, all
   * read back in onCreate.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Code 50 returns from the write-settings screen: with access now granted and a request pending,
   * it continues to the storage permission step; without access the pending request is dropped.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          handleStoragePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The track info case fills each section and hides the heading, divider and text of any empty
   * section; the progress case starts the fetch task that matches the pending item.
   */
  @Override protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty title shows the track_has_no_title text instead of a blank line.
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                 trackInfoTitle :
                                 getString(R.string.track_has_no_title));
          }
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) &&
              (trackInfoDescription.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // Scrolling is posted so it runs after the new text is laid out; the saved offset is
              // restored only when the description section is shown.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // Final copy of the pending item for the listeners, which run after the field may have
        // been cleared.
        final AudioItem trackItem = pendingItem;
        if (trackItem != null) {
          // Live streams fetch via TrackLoader unless their uri matches lastBadHtml, in which case
          // empty info is shown at once.
          if (trackItem.type.isLiveStream()) {
            if (isNewBadHtml(trackItem.uri)) {
              this.pendingItem = trackItem;
              TrackLoader task = new TrackLoader(new TrackInfoTask.Listener() {
                @Override public void onTrackInfo(TrackInfo2 trackInfo) {
                  showTrackInfo(trackItem, trackInfo);
                }
              });
              infoTask = task;
              task.execute(new String[]{trackItem.uri});
            } else {
              showTrackInfo(trackItem, TrackInfo2.empty());
            }
          } else {
            this.pendingItem = trackItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override public void onTrackInfo(TrackInfo2 trackInfo) {
                showTrackInfo(trackItem, trackInfo);
              }
            };
            // Assets open from the playlist folder, or from the fixed default folder without a
            // playlist. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
            if (trackItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              infoTask = task;
              try {
                String trackFile = trackItem.uri;
                String playlistPath = (playlist != null) ? playlist.folder : "Audio461452/playlist_49";
                if ((playlistPath != null) && !"".equals(playlistPath)) {
                  trackFile = playlistPath + "/" + trackFile;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
              } catch (IOException e) {
                e.printStackTrace();
                this.infoTask = null;
                this.pendingItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = trackItem.title;
                      trackInfoShoutcast = "";
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoScrollY = 0;
                      trackInfoDescription = trackItem.description;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                      isNewBadHtml(trackItem.uri);
                    }
                  });
                }
              }
            } else {
              // Other non-live items fetch their tags through StreamInfoTask from the uri.
              StreamInfoTask task = new StreamInfoTask(listener);
              infoTask = task;
              task.execute(new String[]{trackItem.uri});
            }
          }
        } else if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
      }
    }
  }

  /**
   * Builds the two managed dialogs; removeDialog in the cancel and completion paths discards the
   * managed instance, so the next showDialog rebuilds it.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    android.support.v7.app.AlertDialog.Builder builder = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is inflated once per dialog instance and kept so onPrepareDialog and
        // onSaveInstanceState can reach its children.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running fetch and forgets the pending item, so
        // showTrackInfo is not expected to follow.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }
  /**
   * A vibrant color other than white colors the music controls' background; the theme colors are
   * reapplied with the selected color in every case.
   */
  @Override protected void onToolbarSwatchReady(int vibrantColor,
                                                int selectedColor) {
    if (vibrantColor != android.graphics.Color.WHITE) {
      toolbarColor = vibrantColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(selectedColor);
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio461452_activity_title);
  }
  @Override protected boolean isDetailActivity() {
    return false;
  }
  @Override protected String getActivityTypeForAnalytics() {
      return "Audio";
  }
  @Override protected void onUserLeaveHint() {
  }
  @Override protected boolean isToolbarEnabled() {
    return true;
  }
  /**
   * Inflates the controls, wires the buttons and list, restores dialog and menu state, reads the
   * autoplay request, then picks how to obtain the playlist depending on whether the playlist
   * manager is already busy.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio461452_activity_title);
    // set up and initialize the music player
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id declared in its own layout file.
      stub.setInflatedId(-1);
      // hide the container if the controls could not be inflated
      View layout = stub.inflate();
      if (layout == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The list and its layout manager must exist before refreshList or restoreListPosition run.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    boolean trackInfoActive = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // trackInfoActive is true while the dialog was showing or a fetch was pending, and it lowers
      // the load's max age to 0.
      trackInfoActive = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent asks for no track.
      autoPlayTrack = intent.getIntExtra(
          "AutoPlayTrack", -1);
      intent.getBooleanExtra(
          "fromNotification", false);
    }
    playFirstOnLoad = false;

    // With the manager idle, an expandable playlist is loaded from the saved file (falling back to
    // expansion via broadcast), while a fixed playlist is built from the resource arrays and shown
    // at once.
    if (!Audio461452_PlaylistManager.isLoadingOrExpanding(this)) {
      // there's no work going on.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio461452_track_types, R.array.Audio461452_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        loadPlaylistFile((!showingTrackInfo && !trackInfoActive) ?
                          DateUtils.DAY_IN_MILLIS * 1 : 0);
      } else {
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio461452/playlist_49";
        PlaylistExpander loaded = expander
            .addTracks(this,
               R.array.Audio461452_track_files,
               R.array.Audio461452_track_titles,
               R.array.Audio461452_track_descriptions,
               R.array.Audio461452_track_types);
        loaded.loadMode = PlaylistLoadMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // the playlist manager is already busy with this playlist
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio461452_track_types, R.array.Audio461452_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio461452_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is visible.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Initial colors come from the theme; onToolbarSwatchReady reapplies them once the toolbar
    // colors are known.
    applyThemeColors(android.graphics.Color.WHITE);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  /**
   * Reads the player type, binds the service unless already bound or requested, registers the
   * three receivers with their actions, then refreshes the seek bar, which shows the no-track
   * state until the service connects.
   */
  @Override public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent(
          "com.TorteTro.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.TorteTro.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.TorteTro.Audio461452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.TorteTro.Audio461452.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // With no service yet this shows the idle transport state; onServiceConnected refreshes it
    // again.
    refreshSeekBar();
  }
  @Override public void onResume() {
    super.onResume();
  }
  /**
   * Saves the list scroll position so refreshList can restore it on the next load.
   */
  @Override public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }
  /**
   * For expandable playlists, resumes according to the manager's last status: EXPANDED expands
   * again and SAVED reloads the file with a one-day age limit.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio461452_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS * 1);
      }
    }
  }
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache task, unbinds, unregisters all receivers, drops cached views and stops the spinner.
   */
  @Override public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio461452_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  /**
   * Cancels a running info fetch before the activity goes away, so its listener no longer has a
   * pending item or service to work with.
   */
  @Override public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  /**
   * Marks that a configuration change is retaining state; onPause clears the flag.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override protected boolean isParentReachable() {
    return parentLookup.isReachable(this, "material");
  }
  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout =
        (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Refresh saves the scroll position and re-expands; share builds text from the service's current
   * track or the playlist's current item and falls back to the app name; repeat items need a
   * playlist, while shuffle items also pass the item on to super.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio461452");
        handled = true;
        break;
      }
      case R.id.share: {
        String nowPlayingText = "";
        // The service's now-playing text is used unless it is empty or the no_track text; a remote
        // current item appends its uri after a space.
        if ((audioService != null) && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) &&
              !trackTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
              nowPlayingText += audioItem.uri;
          }
        } else if (playlist != null) {
            int currentTrackIndex = playlist.getCurrentIndex();
            if (currentTrackIndex != -1) {
              AudioItem audioItem = playlist.getCurrentItem();
              nowPlayingText = buildNowPlayingText(audioItem);
            }  // else sharing without any track, default string
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                         this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          applyRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          applyRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          applyRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        applyShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      }
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * Lowercases the fixed activity type, giving "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Pins the share action or removes it, and keeps the refresh item only when needRefresh,
   * starting the spinner recorded while the menu did not yet exist.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the current modes before the menu
   * opens.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }
          case OFF: {
            itemId = R.id.repeat_mode_off;
            break;
          }
        }
        menuItem = subMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Preferences come first; since a missing key yields OFF, the playlist, service and OFF
   * fallbacks are reached only when no preferences object is returned.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: preferences (SEQUENTIAL for a missing key), then playlist, then
   * service, then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

}
