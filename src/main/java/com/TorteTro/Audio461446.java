/*
 * Shows one playlist as a scrolling track list with a bar of player controls, and drives playback
 * through a bound AudioService. The playlist comes either from the Audio461446_PlaylistManager
 * service, which loads a saved copy or builds one from resource arrays and answers with local
 * broadcasts, or it is built directly in onCreate when the resources cannot be expanded. onStart
 * binds the player and registers three receivers, and onStop unbinds, unregisters and saves, so
 * the broadcast handlers only run between those two calls. The activity's playlist and the
 * service's playlist are kept in step by comparing them with isSamePlaylist, and shuffle and
 * repeat modes persist in shared preferences. A context menu per track shares it, shows its info
 * in a managed dialog, or sets it as a ringtone, notification or alarm sound after a
 * write-settings check and a storage-permission check.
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

public class Audio461446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Used as the id of every playlist this activity builds, and as the asset folder prefix for
   * track info when no playlist exists yet.
   */
  private final static String PLAYLIST_NAME = "Audio461446/playlist_35";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; passed to loadPlaylist on a normal start and on
   * onRestart when the saved copy is reused.
   */
  private final static long MAX_PLAYLIST_AGE = 1000L * 60 * 60 * 24;

  /**
   * Context-menu group IDs; onContextItemSelected switches on the group ID and reads the track
   * position from the item ID, and onCreateTrackContextMenu adds the groups 1, 2, 3, 4 and 6.
   */
  private final static int MENU_RINGTONE = 1;
  private final static int MENU_NOTIFICATION = 2;
  private final static int MENU_ALARM = 3;
  private final static int MENU_SHARE = 4;
  private final static int MENU_TRACK_INFO = 6;
  private final static int MENU_INTERNAL_DOWNLOAD = 11;
  private final static int MENU_INTERNAL_CACHE = 12;
  private final static int MENU_INTERNAL_CACHE_CANCEL = 13;
  private final static int MENU_INTERNAL_PLAY = 14;
  private final static int MENU_INTERNAL_SWIPE_PLAY = 15;
  private final static int MENU_INTERNAL_SWIPE_PAUSE = 16;
  private final static int MENU_INTERNAL_SWIPE_STOP = 17;
  private final static int MENU_INTERNAL_SWIPE_DELETE = 18;
  private final static int MENU_INTERNAL_DELETE = 19;

  /**
   * One file name shared by the load, expand and save requests, so all three act on the same saved
   * playlist.
   */
  private final static String PLAYLIST_FILENAME = "Audio461446_playlist.json";
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending "set as" action.
   */
  private final static int SETTINGS_RESULT = 50;
  /**
   * Bundle key under which lastBadHtml survives recreation.
   */
  private final static String LAST_BAD_HTML = "LastBad7Html";
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance shares one checker; isParentReachable passes it this activity.
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
  /**
   * The last text given to setTrackTitleText, kept even when the title view is missing; several
   * handlers compare it with the no_track string to decide whether to overwrite it.
   */
  private String statusText;

  /**
   * -1 means not looked up yet; onCreate fills it from AppInfo, and the share actions use it for
   * the fallback text.
   */
  int appNameId = -1;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Permission type (1 ringtone, 2 notification, 3 alarm) and track position that are waiting for
   * a permission answer; -1 means nothing is pending. The type also serves as the runtime
   * permission request code.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;
  /**
   * Set only by cacheServiceConnection; the context-menu cache actions fall back to intents sent
   * to AudioCacheService while this is null.
   */
  private AudioCacheService cacheService;
  private CacheSyncTask cacheTask;
  /**
   * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  int trackInfoScrollY; // saved in onSaveInstanceState() to restore the scroll position
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
  String trackInfoShoutcast, trackInfoDescription;
  AudioItem trackInfoItem; // non-null if loading track info
  TrackInfoTask infoTask;
  /**
   * Set when a live stream's info task returns null, so the next info request for the same URI
   * skips the network and shows plain item info.
   */
  volatile String lastBadHtml; // the last stream URI that could not be loaded
  /**
   * True when the track resources need the playlist manager; gates the saved-playlist load in
   * onCreate, saving in onStop and reloading in onRestart. Saved in the bundle because onCreate
   * only recomputes it when the manager is idle.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while the options menu holds the refresh action; startRefreshAnimation and
   * stopRefreshAnimation act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu starts
   * it once the item is found.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps or removes the refresh action.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo; // true while dialog is shown
  /**
   * The activity's copy of the playlist; replaced when the manager broadcasts a loaded or expanded
   * list, and swapped for the service's own instance on connect when both are the same playlist.
   */
  private Playlist playlist;
  private AudioCacheApi pendingTask;
  private int toolbarColor;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused by showToast so each message replaces the previous one in one Toast.
   */
  private Toast toast = null;
  /**
   * Both colors keep this initial value until applyThemeColors sets them; the shuffle and repeat
   * indicators switch between them by mode.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private AudioService audioService;
  /**
   * bindRequested stops onStart and playTrackAt from binding again while a bind is still pending;
   * onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Switches for the context-menu entries and the share action; onContextItemSelected checks them
   * again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blinkHelper tick so the time label alternates between visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created with no Looper argument, so it posts to the thread that built the activity;
   * showTrackInfo and onPrepareDialog use it to do dialog work there.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, or -1; refreshList and onServiceConnected
   * consume it once and reset it to -1.
   */
  private int autoPlayTrack = -1;

  /// Gets the text to share for the given track.
  private String getListeningText(AudioItem item) {
    // Builds "title (artist, album, year)" from the non-empty parts. Example: title "Song", artist
    // "A", no album, year "2000" gives "Song (A, 2000)"; with only a title the result is just
    // "Song".
    String nowPlaying = "";
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;
        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;
        // The parentheses appear only when at least one of artist, album or year is non-empty, and
        // commas only separate parts that are present.
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying = trackTitle + " (";
          if (hasArtist) {
            nowPlaying += trackArtist;
            if (hasAlbum) {
              nowPlaying += ", " + trackAlbum;
            }
            if (hasYear) {
              nowPlaying += ", " + trackYear;
            }
          } else if (hasAlbum) {
            nowPlaying += trackAlbum;
            if (hasYear) {
              nowPlaying += ", " + trackYear;
            }
          } else if (hasYear) {
            nowPlaying += trackYear;
          }
          nowPlaying += ")";
        } else {
          nowPlaying = trackTitle;
        }
        // For remote items the URI is appended after a space, e.g. "Song (A) " followed by the
        // stream address.
        if (item.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        // With no title, the URI alone is used, and it is not appended a second time.
        String trackUri = item.uri;
        if (trackUri != null && trackUri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    // The result is always wrapped in the listening_to format; a null item, or one with no title
    // and no URI, passes an empty argument.
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  /// Gets permission and sets sound file.
  private void applyWithStoragePermission(int type, int xItem) {
    // Stored before any request, because the answer arrives later in onRequestPermissionsResult,
    // which reads pendingPermissionItem.
    pendingPermissionGroup = type;
    pendingPermissionItem = xItem;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog appears only after an earlier denial. Both of its buttons share one
      // listener, so the which argument tells OK from Cancel.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request code 1, 2 or 3 is matched in onRequestPermissionsResult to choose the
                // ringtone type.
                ActivityCompat.requestPermissions(Audio461446.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or dismissing clears the pending action, so a later settings result
                // cannot replay it.
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // No rationale needed: ask at once, using the type as the request code just like the
        // dialog path.
        ActivityCompat.requestPermissions(Audio461446.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
      // The sound is set later in onRequestPermissionsResult, and only if the permission is
      // granted.
      return;
    }
    // Permission already held: types 1, 2 and 3 map to RingtoneManager types; any other value sets
    // nothing but still clears the pending state.
    switch (type) {
      case 1:
        setTrackAs(xItem, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAs(xItem, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAs(xItem, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }

  /// Starts loading the saved playlist, unless it is older than the given age.
  private void loadPlaylist(long maxPlaylistAgeInMilliseconds) {
    // Asks the playlist manager service to load the saved file with the given age limit. Its
    // answer comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
    // makes PlaylistManagerReceiver call expandPlaylist.
    Intent loadIntent = new Intent("com.TorteTro.Audio461446.PlaylistManager.action.LOAD", null, this, Audio461446_PlaylistManager.class);
    loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMilliseconds);
    startService(loadIntent);
    // Await a broadcast from the playlist manager
  }

  /// Shows the track info dialog for the given item and its stream or file info.
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Clearing these first marks the load as finished, so onSaveInstanceState stops saving
    // GettingTrackInfo and the progress dialog's cancel listener has no task left to cancel.
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // Posted to the handler so the dialog changes run on the handler's thread after the current
      // message, whatever thread delivered the result.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Closes and discards the progress dialog opened from the context menu.
          removeDialog(3); // Progress dialog for getting track info
          String description = "";
          TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
          // null and the TrackInfo2.empty() value (compared by reference) both give a dialog with
          // the title only and no stream details; so does any item that is not a live stream.
          if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // Example: item title "Radio X" and song title "Tune" give "Radio X", a blank line,
              // then "Tune"; with no song title just "Radio X".
              trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status shows as online; the listener, peak, maximum and bitrate lines
            // follow, each separated by the platform line separator.
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description += lineSep
              + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + lineSep
              + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + lineSep
              + getString(R.string.metadata_max_listeners, info.maxListeners)
              + lineSep
              + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
          }
          trackInfoShoutcast = description;
          // Artist, album and year come from a file's metadata; a live stream blanks them, and
          // onPrepareDialog hides rows whose text is empty.
          trackInfoArtist = tags.artist;
          trackInfoAlbum = tags.album;
          trackInfoYear = tags.year;
          trackInfoDescription = item.description;
          // Reset so a newly opened dialog starts at the top; only a restored bundle brings back a
          // saved scroll offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showDialog reuses dialog 2 once it has been created, and onPrepareDialog copies the
          // trackInfo fields into its views before each showing.
          showDialog(2);
          isNewLastBadHtml(item.uri);
        }
      });
    }
  }

  /// Displays the specified shuffle mode in the UI, without changing anything.
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    // Does nothing when the layout has no shuffle indicator.
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) return;
    int indicatorColor = inactiveColor;
    switch (shuffleMode) {
      // SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current icon and
      // changes only the tint to the active color.
      case SEQUENTIAL: {
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicatorColor = inactiveColor;
      }
      break;
      case SHUFFLE: {
        indicatorColor = activeColor;
      }
      break;
      // Any other mode gets the default icon and inactive tint and returns early, skipping the
      // shared tint step below.
      default: {
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
    }
    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
  }

  /// Change shuffle mode to the specified mode, update UI, and show Toast if message is non-empty.
  private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
    // The activity's playlist is reshuffled each time SHUFFLE is chosen, even if it was already in
    // shuffle mode.
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service's playlist is reshuffled only when hasSameOrder reports a different order from
    // the activity's list, for instance when the two are distinct copies; with no activity
    // playlist it is always reshuffled.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(newMode);
    // Stored by enum name under "PLAYLIST_MODE", which loadStoredShuffleMode reads back with
    // valueOf; commit writes synchronously before the toast.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    // Options-menu callers pass null, so the mode changes silently there; the toolbar button
    // passes a message.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /// Displays the specified repeat mode in the UI, without changing anything.
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) return;
    int indicatorColor = inactiveColor;
    // ONE_TRACK and ALL_TRACKS both use the active tint and differ only by icon; OFF uses the
    // plain icon with the inactive tint.
    switch (repeatMode) {
      case OFF: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicatorColor = inactiveColor;
      }
      break;
      case ONE_TRACK: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicatorColor = activeColor;
      }
      break;
      case ALL_TRACKS: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicatorColor = activeColor;
      }
      break;
      // Any other mode gets the default icon and inactive tint and returns early.
      default: {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
    }
    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
  }

  /// Change repeat mode to the specified mode, update UI, and show Toast if message is non-empty.
  private void setRepeatMode(Playlist.RepeatMode newRepeat, String message) {
    // The service is updated first so playback honours the new mode even if this activity has no
    // playlist yet.
    if (audioService != null) {
      audioService.setRepeatMode(newRepeat);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeat;
    }
    updateRepeatIndicator(newRepeat);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name under "REPEAT_MODE"; loadStoredRepeatMode reads it back with
        // valueOf.
        editor.putString("REPEAT_MODE", newRepeat.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /// Shows a confirmation dialog with the specified message and callbacks.
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /// Shows either the play or the pause button.
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while the service is playing this activity's playlist; if the
    // service plays another playlist, this screen shows play.
    boolean isPlayingService = isPlaying && isPlaylistPlaying();
    if (playButton == null) {
      // Views are looked up lazily and cached, because the controls come from a ViewStub inflated
      // in onCreate.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingService) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingService) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /// Returns true if the given URI is not the last one that could not be loaded.
  private boolean isNewLastBadHtml(String html) {
    // Returns true only for a non-null URI that differs from lastBadHtml. Example: lastBadHtml
    // "u1" and argument "u2" give true, argument "u1" gives false, and null always gives false.
    if (html == null) return false;
    if (html.equals(lastBadHtml)) return false;
    return true;
  }

  /// Asks for the write settings permission, then sets the sound.
  private void requestWriteSettingsPermission(int type, int xItem) {
    // The write settings request launches an activity, so store which item is requested.
    pendingPermissionGroup = type;
    // Kept in fields because the settings screen is another activity; onActivityResult picks them
    // up again.
    pendingPermissionItem = xItem;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Opens the system write-settings page for this package; the result arrives in
            // onActivityResult with SETTINGS_RESULT, which then moves on to the storage-permission
            // step.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.TorteTro"));
            startActivityForResult(intent, SETTINGS_RESULT);
          }
          break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Cancel or dismiss drops the pending request, so onActivityResult has nothing to
            // apply.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /// Shows a Toast with the specified message.
  private void showToast(String message) {
    if (message == null || message.length() == 0) {
      return;
    }
    // If there is no Toast available, create one.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    // Now show the Toast if available.
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /// Colors the player controls; -1 takes the color from the toolbar theme.
  private void applyThemeColors(int accentColor) {
    // -1 asks for the primary color of the toolbar theme; when that theme attribute cannot be
    // resolved, activeColor keeps its previous value.
    if (accentColor == -1) {
      int toolbarThemeResId_Play = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeResId_Play != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId_Play));
        activeColor = accentColor;
      }
    } else {
      activeColor = accentColor;
    }
    // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color,
    // which receives activeColor as its base, when a toolbar theme exists.
    inactiveColor = activeColor;
    int toolbarThemeResId_ShuffleRepeat = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (toolbarThemeResId_ShuffleRepeat != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId_ShuffleRepeat), activeColor);
    }
    // Playback buttons, title and times take the active color; the shuffle and repeat indicators
    // start inactive until updateShuffleIndicator and updateRepeatIndicator tint them by mode.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }

  /// Sets the item at the specified position as a ringtone, notification sound, or alarm sound.
  private void setTrackAs(int position, int ringtoneType) {
    // Make sure that external storage is mounted before writing a file.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The work is handed to SetRingtoneService with the item, the playlist folder and the
            // type; its outcome is broadcast to SetRingtoneReceiver.
            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
            setRingtoneService.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneService.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneService.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneService);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // getSetAsLabel turns the type into text for the message, and would throw for a type other
      // than the three RingtoneManager ones.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  // Sets the total time text.
  private void setTotalTimeText(String text) {
    // Looked up lazily; onStop does not clear this reference, unlike trackTitleView and seekBar.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /// Starts the item at the given index in the playlist.
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      // The index is set on the activity's playlist first so the service receives a list already
      // pointing at the requested track.
      playlist.setCurrentIndex(trackIndex);
    }
    // Assumes onCreate has set recyclerView; the track comes from the adapter, so an index the
    // adapter cannot resolve plays nothing.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(trackIndex);
    }
    if (audioItem != null) {
      // Nothing happens while the service is not yet connected; onServiceConnected handles
      // autoplay itself.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // A fresh start from position 0 with auto-resume off, so a saved position for another
        // track is not reused.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Clearing the cached title view makes the next refreshPlaybackUi replace the title with
        // the service's now-playing text.
        trackTitleView = null;
        // Binds only if not bound yet; otherwise the UI is refreshed right away from the already
        // connected service.
        if (!serviceBound) {
          bindRequested = true; // prevent it from being bound twice
          bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /// Sets the current time text.
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getEventPrefix() {
    // Lowercases "Audio" and appends "_event", giving "audio_event".
    return ("Audio") // type
      .toLowerCase() + "_event";
  }

  /// Gets the text to display in a "Set as..." message.
  private String getSetAsLabel(int ringtoneType) {
    // Only the three RingtoneManager types are accepted; any other value throws
    // IllegalArgumentException instead of returning a label.
    int resId = R.string.ringtone;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }


  /**
   * Displays the specified track title in the UI and remembers it as the status text.
   *
   * @param status The string to display in place of a track title.
   */
  private void setTrackTitleText(String status) {
    // Stored even when the view is missing, so the saved state and later no_track checks see the
    // latest text.
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  private void expandPlaylist() {
    // Builds a playlist shell with the stored modes and hands it to the manager through its static
    // setter. The intent then carries the ids of four parallel resource arrays: files, titles,
    // descriptions and types.
    Intent expandIntent = new Intent("com.TorteTro.Audio461446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461446_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_NAME;
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist expandedPlaylist = expander.build();
    Audio461446_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461446_track_files);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461446_track_titles);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461446_track_descriptions);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461446_track_types);
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save the expanded result, so the next start can load it instead of
    // expanding again.
    expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The animation stops when PLAYLIST_EXPANDED arrives or an ERROR with status ERROR_EXPANDING.
    startRefreshAnimation();
  }

  private void refreshList() {
    RecyclerView list = recyclerView;
    if (list == null) {
      return;
    }
    // The adapter is created once, with this activity as both track-click and context-menu
    // listener; later calls only swap in the new playlist.
    if (list.getAdapter() == null) {
      list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461446));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls to the "listIndex" saved by saveListPosition, or to row 0 when nothing was saved.
    restoreListPosition();
    // The list has been updated with the new playlist, so if automatically playing,
    // it's time to play.
    if (playlist != null && audioService != null) {
      // Autoplay runs only when the service is stopped, or paused on a different playlist, so a
      // paused session of this same list is not restarted. Example: autoPlayTrack 3 with the
      // service paused on this list plays nothing, yet the request is still cleared.
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean servicePlaylistEqual = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistEqual)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        // Without a specific track, a pending autoplay starts from index 0 under the same
        // stopped-or-paused-elsewhere rule.
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean servicePlaylistEqual = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistEqual)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /// Gets the SharedPreferences for this activity and app.
  private SharedPreferences getPrefs() {
    // A fixed file name in private mode, unlike getPreferences used for the list position,
    // which is per-activity.
    return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
  }

  /// Returns the best repeat mode to use by default.
  private Playlist.RepeatMode getRepeatMode() {
    // The stored value defaults to OFF, so the playlist, service and OFF fallbacks below apply
    // only when getPrefs returns null.
    Playlist.RepeatMode repeatMode = loadStoredRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /// Returns the best shuffle mode to use by default.
  private Playlist.ShuffleMode getShuffleMode() {
    // As with repeat, the stored value defaults to SEQUENTIAL, so the fallbacks apply only when
    // getPrefs returns null.
    Playlist.ShuffleMode shuffleMode = loadStoredShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadStoredRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
      // name.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadStoredShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
      // name.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  // Restores the list scrolling position.
  private void restoreListPosition() {
    // getPreferences is scoped to this activity class, separate from the shared
    // "com.TorteTro.AudioActivity" file used for the modes.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int lastTrackPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastTrackPosition);
      }
    }
  }

  // Saves the list scrolling position.
  private void saveListPosition() {
    int lastTrackPosition = 0;
    if (layoutManager != null) {
      // Saves the first fully visible row; NO_POSITION, for example when no row is fully on
      // screen, is stored as 0.
      lastTrackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastTrackPosition == RecyclerView.NO_POSITION) {
        lastTrackPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastTrackPosition);
          // The player state and current index are stored beside the scroll position when a
          // playlist exists.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /// Returns true if the service has this activity's playlist loaded.
  private boolean isPlaylistPlaying() {
    // False when the service is not connected, when no playlist is loaded, or when the service
    // holds a different playlist.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    // From Android 6.0 (API 23) writing system settings needs a user-granted special permission;
    // on earlier versions it is granted at install, so this returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a tablet
    // without a phone radio, returns false.
    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED passes; read-only or removed storage counts as unavailable.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /// Shows the refresh progress on the refresh action, or remembers to do so once the menu is ready.
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Expanding the refresh item's action view shows the progress state; progressPending is
      // cleared because the request has been applied.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      // If the action is not available, wait for the options menu to load.
      progressPending = true;
    }
  }

  /// Stops the refresh progress on the refresh action.
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared even without a menu item, so a late onCreateOptionsMenu does not restart an
    // animation that has already ended.
    progressPending = false;
  }

  /// Hands the new playlist to the service, keeping the current track if it is the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Callers have already assigned newPlaylist to playlist, so the comparison below is between
    // the service's list and the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.logState();
        // When the service's list isEqualTo ours, the index is left alone; when it is a different
        // playlist altogether, the method returns and the service keeps its own list.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's index if the item there is still the one playing; otherwise looks
          // up the playing item in the new list by identity, then by URI. Example: the service
          // plays "b.mp3" at index 4 and the new list holds it at index 2, so the new index
          // becomes 2.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            // See if we can find the current item even if not at the right position
            AudioItem playedItem = audioService.getCurrentItem();
            if (playedItem != null) {
              trackIndex = newPlaylist.indexOf(playedItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(playedItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's own current index
          // in place.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's player state is copied so the list rows show the real state.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached whether or not the service had a list, except when it holds a different playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void refreshPlaybackUi() {
    // Looked up again on every call because onStop clears seekBar; without a seek bar in the
    // layout nothing is updated.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // With no service, or with the service playing another playlist, the controls are reset to an
    // idle state and the list is redrawn with nothing marked as playing.
    if (audioService == null || !isPlaylistPlaying()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopBlinking();
      // Make the play queue show it isn't playing anything.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      int max = audioService.getDuration();
      seekBar.setMax(max);
      // The title is replaced only when there is no cached view, no status or the no_track text,
      // so an error message set earlier stays visible.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitleText(audioService.getNowPlayingText());
      }
      // A position of -1 means unknown and shows as 0:00 with the bar at the start; the duration
      // uses the same -1 rule.
      int position = audioService.getCurrentPosition();
      String currentTimeString = "0:00";
      if (position != -1) {
        seekBar.setProgress(position);
        currentTimeString = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(0);
      }
      setCurrentTimeText(currentTimeString);
      int duration = audioService.getDuration();
      String totalTimeString = "0:00";
      if (duration != -1) {
        totalTimeString = TimeFormatter.format(duration);
      }
      setTotalTimeText(totalTimeString);
      // Starts the one-second progressUpdater only while playing; it reschedules itself until
      // playback stops.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    // Listen to the seek bar
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || audioService == null) return; // disregard programmatic changes or if unloaded
        if (isPlaylistPlaying()) {
          audioService.seekTo(progress);
        }
        setCurrentTimeText(TimeFormatter.format(progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Final button state comes from the live player.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  private void savePlaylist() {
    // The playlist is passed through the manager's static setter before the SAVE request, which
    // then writes PLAYLIST_FILENAME.
    Intent saveIntent = new Intent("com.TorteTro.Audio461446.PlaylistManager.action.SAVE", null, this, Audio461446_PlaylistManager.class);
    saveIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio461446_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /// Stops the blinking of the displayed time position.
  private void stopBlinking() {
    // Needs both the timer and the time view; forcing the view visible keeps it from staying
    // hidden if the blink stopped mid-cycle.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Receives updates from the AudioService.
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is ignored unless the service is playing this activity's playlist, so
      // another list's playback does not change this screen.
      final String action = intent.getAction();
      // If not playing this playlist, don't do anything
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
        // valueOf throws if the state extra is missing or is not a PlayerState name.
        String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
        intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(playerStateName)) {
          // Preparing shows the pause button and resets the time, so the buttons switch before
          // audio starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping blanks the title, unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            // Playing runs a full refresh, which also restarts the one-second progress updates.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused leaves the position as it is and blinks the time label.
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          default:
            break;
        }
        // Make the play queue show what is playing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped when seekBar is null, as it is after onStop.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; while stopped, any other text is blanked to match the
        // Stopped handling, unless the title already reads no_track.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          trackTitle = "";
        }
        setTrackTitleText(trackTitle);
      } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
        // Errors replace the track title, and a null message leaves the title as it is.
        String errorText = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitleText(errorText);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Receive intent from set ringtone/notification/alarm service
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both outcomes of SetRingtoneService arrive here and trigger no change on this screen.
      if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do.
      } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do.
      }
    }
  }

  // Receive intent from playlist manager
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service exists and either has no
        // list or holds the same playlist as the one about to be replaced.
        boolean currentPlaylistEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the new list is installed, so the stored or previous modes
        // override whatever the loaded file holds.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded playlist is passed back through the manager's static getter, not in the
        // broadcast; a null result changes nothing.
        Playlist p = Audio461446_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          // Maintain the current repeat and shuffle modes.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The sync runs before refreshList, so a pending autoplay in refreshList already sees
          // the service holding the new list.
          syncServicePlaylist(playlist);

          // Show the new list.
          refreshList();

          // Show if shuffle is on for the new playlist.
          updateShuffleIndicator(getShuffleMode());

          // Show if repeat is on for the new playlist.
          updateRepeatIndicator(getRepeatMode());

          // Saved again at once, so the saved file carries the modes just applied.
          savePlaylist();

          // The service is handed the new object when it held no list or the same playlist, even
          // if syncServicePlaylist already did so.
          if (currentPlaylistEqual) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // A service paused on this list makes the time label blink again after the refresh.
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused && blinkHelper != null) {
            blinkHelper.start();
          }
        }
      } else if ("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There wasn't a usable saved playlist, so create a new one.
        expandPlaylist();
      } else if ("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same flow as PLAYLIST_LOADED, without the immediate save and UI refresh, since the
        // expand request asked the manager to save.
        boolean currentPlaylistEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio461446_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          // Maintain the current repeat and shuffle modes.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Show the new list.
          refreshList();

          // Show if shuffle is on for the new playlist.
          updateShuffleIndicator(getShuffleMode());

          // Show if repeat is on for the new playlist.
          updateRepeatIndicator(getRepeatMode());

          if (currentPlaylistEqual) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when no playlist came back, so the refresh animation always ends.
        stopRefreshAnimation();
      } else if ("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing
      } else if ("com.TorteTro.Audio461446.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status that is not a PlaylistStatus name; only ERROR_EXPANDING
          // ends the refresh animation.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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
   * Background task that brings cache entries in line with the playlist and the player; activity
   * must be set before execute. doInBackground returns a Boolean that tells onPostExecute whether
   * the list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio461446 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean result = false;
      // Nothing is checked until both a playlist and the cache service are available; the result
      // is then false.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = NetworkState.canUseCache();
        boolean online = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() stands in, so isSameTrack has a
          // non-null value to compare.
          AudioItem currentItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          result = false;
          for (int i = 0; i < count; ++i) {
            // Cancel task if requested
            if (isCancelled()) break;
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) continue;
            String url = audioItem.uri;
            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
            if (activity.cacheService.hasItem(url)) {
              CacheItem item = activity.cacheService.getItem(url);
              if (item.downloaded) {
                // A file counts as present only when caching is allowed, the cache entry has a
                // non-empty file name, and that file exists.
                boolean exists = (cacheEnabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists()));
                if (!exists) {
                  // Unpin the item if its file is missing.
                  activity.cacheService.setDownloaded(url, false);
                  result = true;
                }
              } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = (cacheEnabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists()));
                if (exists) {
                  activity.cacheService.setDownloaded(url, true);
                } else {
                  // Can no longer be used
                  activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                result = true;
              }
              CacheItem.CacheState state = item.state;
              // Queued items are queued again only while online, and only when downloadable and
              // not a live stream.
              if (online && state == CacheItem.CacheState.QUEUED) {
                // Try downloading queued items while online.
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  activity.cacheService.queueDownload(audioItem.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem)) {
                // Show that the old item stopped.
                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                result = true;
              }
            }
            // The current track's entry follows the player: STREAMING or PLAYING while playing,
            // PAUSED while paused, and unchanged when stopped.
            if (isPlaylistPlaying && isCurrentItem) {
              // Show that the current item paused or started playing.
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
                result = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                result = true;
              }
            }
          }
        } else {
          // Without the player, just check for missing files
          int count = activity.playlist.size();
          result = false;
          for (int i = 0; i < count; ++i) {
            // Cancel task if requested
            if (isCancelled()) break;
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) continue;
            String url = audioItem.uri;
            if (!activity.cacheService.hasItem(url)) continue;
            {
              CacheItem item = activity.cacheService.getItem(url);
              if (item.downloaded) {
                boolean exists = (cacheEnabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists()));
                if (!exists) {
                  // Unpin the item if its file is missing.
                  activity.cacheService.setDownloaded(url, false);
                  result = true;
                }
              } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = (cacheEnabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists()));
                if (exists) {
                  activity.cacheService.setDownloaded(url, true);
                } else {
                  // Can no longer be used
                  activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                result = true;
              }
            }
          }
        }
      }
      return result;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Object result) {
      // The cast is to the Boolean returned by doInBackground; a cancelled task leaves the list
      // untouched.
      boolean changed = (Boolean)result;
      if (!isCancelled() && changed) {
        // Data changed, so update list UI
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      // The binder is cast to ServiceBinder and the service taken from its serviceRef; the code
      // below checks the result for null before using it.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

      serviceBound = true;
      refreshPlaybackUi();
      // Blink the time if the service is paused
      if (audioService != null) {
        if (isPlaylistPlaying()) {
          AudioService.PlayerState currentState = audioService.getState();
          if (currentState == AudioService.PlayerState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, is handed this activity's playlist without
        // auto-resume.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // There is no playlist loaded yet, so give it ours.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          // If this is the same playlist, use the service's one.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Unlike refreshList, autoplay here starts without checking whether the service is stopped
        // or paused.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The broadcasts were missed, so the buttons must be updated now that we have a player.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is reset; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      // On connect the shared "audio_cache.dat" cache is selected, then the per-activity cache
      // file is merged into it.
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio461446_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      // Losing the cache service also drops any pending cache task.
      pendingTask = null;
    }
  };
  private boolean cacheServiceBound;
  /**
   * Each tick flips the time label: it shows the label when blinkVisible is true, then toggles the
   * flag, so the label alternates on every run.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        final TextView currentTimeView = Audio461446.this.currentTimeView;
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Stops quietly when the service is gone or the seek bar was cleared by onStop, which also
      // ends the one-second loop.
      if (audioService == null) return;
      if (seekBar == null) return;
      int position = audioService.getCurrentPosition();
      String currentTimeString = "0:00";
      if (position != -1) {
        seekBar.setProgress(position);
        currentTimeString = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(position);
      }
      setCurrentTimeText(currentTimeString);
      // Reschedules itself only while playing, so a pause or stop ends the loop after at most one
      // more tick.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as the -1 RecyclerView reports for a row not bound to a position,
    // are ignored.
    if (position < 0) return;
    playTrackAt(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
    // Each started play is logged as an "Audio" "Play" event.
    Analytics.logEvent("Audio", "Play", "Audio461446");

  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    boolean isMediaItem = false;
    if (playlist != null) {
      // Entries are added only for a valid index; each uses its action as group ID and the track
      // position as item ID, the pair onContextItemSelected decodes.
      isMediaItem = playlist.isValidIndex(position);
    }
    if (isMediaItem) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without a phone radio, matching the check in
      // setTrackAs.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    // Passes this activity and "material" to the shared static checker.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio461446_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Request codes 1 to 3 are the types sent by applyWithStoragePermission; a denial does nothing
    // beyond clearing the pending action.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after every result, including codes handled by the superclass.
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is ignored and canWrite is queried again, because returning from the
    // settings screen does not report whether access was granted.
    switch (requestCode) {
      case SETTINGS_RESULT:
        boolean hasSettingsPermission = canWriteSettings();
        if (hasSettingsPermission) {
          if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
            // Settings access granted: continue to the storage permission, which may show another
            // dialog before the sound is set.
            applyWithStoragePermission(pendingPermissionGroup, pendingPermissionItem);
          }
        } else {
          pendingPermissionGroup = -1;
          pendingPermissionItem = -1;
        }
        break;

    }
    // Called for every request code, including SETTINGS_RESULT.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;
    int viewId = v.getId();
    // Play hands the service this playlist and starts at its current index, or 0 without a
    // playlist; the play intent goes to the service's own class.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio461446.this, audioService.getClass());
        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461446");
      }
    } else if (viewId == R.id.pause) {
      // Pause and stop send their actions only when connected; the service answers through the
      // STATE_CHANGED broadcast.
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio461446.this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio461446.this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (viewId == R.id.prev) {
      // When the service plays this list it moves the track; otherwise only the activity's index
      // moves and the list is redrawn, so the next Play starts at the new track.
      if (isPlaylistPlaying()) {
        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio461446.this, audioService.getClass());
        startService(previousIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio461446.this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Shuffle toggles between two states: from SEQUENTIAL it turns on, from any other mode it
      // turns off.
      Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
      if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
      Playlist.RepeatMode oldRepeat = getRepeatMode();
      switch (oldRepeat) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
        break;
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        }
        break;
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
        break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // For context menu, item ID indicates the index of the item.
    int itemId = item.getItemId();
    // An item ID of -1 carries no track position, so the superclass handles the item.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int menuId = item.getGroupId();
    // The group ID indicates the menu ID selected.
    Intent menuIntent = null;
    // The group ID selects the action and itemId is the track position.
    switch (menuId) {
      // The "set as" actions need write-settings access first; without it, the settings screen is
      // requested and the flow resumes in onActivityResult.
      case MENU_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            applyWithStoragePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case MENU_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            applyWithStoragePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case MENU_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            applyWithStoragePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case MENU_SHARE:
        if (shareMenuEnabled) {
          if (playlist != null) {
            // The share text comes from getListeningText; an empty result would fall back to the
            // app name.
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String nowPlaying = getListeningText(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              }
              menuIntent = new Intent(Intent.ACTION_SEND);
              menuIntent.setType("text/plain");
              menuIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          // Let the user select an app for sharing.
          if (menuIntent != null) {
            startActivity(menuIntent);
          }
        }
        break;
      case MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Stored before showDialog(3) because onPrepareDialog reads it to choose which info
            // loader to start.
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case MENU_INTERNAL_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Create an intent to play the item once it is downloaded.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = audioItem.title;
            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, Audio461446.this, AudioService.class);
            int trackIndex = itemId;
            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461446_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
            }
            Intent playlistLoadIntent = Audio461446_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            // A nested PendingIntent that reloads the saved playlist travels with the play intent.
            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
            // The cache service sends this after the download completes.
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it
              // with the same autoplay PendingIntent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventPrefix();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio461446");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case MENU_INTERNAL_CACHE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Caching without autoplay: direct queueDownload when bound, or a DOWNLOAD intent with
            // AUTOPLAY false.
            if (cacheService == null) {
              Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              cacheService.queueDownload(audioItem.uri);
            }
          }
        }
        break;
      case MENU_INTERNAL_PLAY:
      case MENU_INTERNAL_SWIPE_PLAY:
        playTrackAt(itemId);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461446");
        break;
      // Swipe pause and stop act only when the service plays this list and the swiped row is the
      // current track.
      case MENU_INTERNAL_SWIPE_PAUSE:
        if (audioService != null && playlist != null) {
          boolean isPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlayed && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio461446.this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case MENU_INTERNAL_SWIPE_STOP:
        if (audioService != null && playlist != null) {
          boolean isPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlayed && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio461446.this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case MENU_INTERNAL_SWIPE_DELETE:
        // For the current track the player is rewound to 0 before the cached size is reset; for
        // any other row only the cached size is reset, and only when the cache service is bound.
        if (audioService != null && playlist != null) {
          boolean isPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean needReset = false;
          if (isPlayed && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setSize(playlist.getUri(itemId), 0);
            }
            needReset = true;
          } else if (cacheService != null) {
            cacheService.setSize(playlist.getUri(itemId), 0);
            needReset = true;
          }
          if (needReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_INTERNAL_CACHE_CANCEL:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Removes the item's cached data, directly when bound or through a DELETE intent otherwise.
      case MENU_INTERNAL_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService == null) {
              Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              cacheService.deleteFromCache(audioItem.uri);
            }
          }
        }
        break;
      default:
        // Unknown groups go to the superclass; every handled group reports true, even when its
        // conditions skipped the action.
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /// Specifies what to do when the activity is first created.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for registering and unregistering the three receivers in onStart and onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio461446_activity_title);

    // Find the music control bar
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // The controls come from a ViewStub; an inflated ID of -1 lets the inflated root keep the id
      // from its own layout, and the stub is hidden if inflation gives no view.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Setup media controls.
    if (playButton == null) {
      // Every control routes to onClick, which tells them apart by view ID.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; rows have a fixed size and scroll in a vertical
    // linear layout.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    // Restore state:
    boolean restoringTrackInfo = false;
    // Restores the track-info dialog fields and UI flags; restoringTrackInfo is true when a
    // track-info load was under way or the dialog was showing.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Determine if a track should be autoplayed when the playlist loads
    Intent info = getIntent();
    if (info != null) {
      // An "AutoPlayTrack" extra of -1 or absent means no autoplay.
      autoPlayTrack = info.getIntExtra("AutoPlayTrack", -1);
      info.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is idle this activity decides how to get the list; otherwise the running
    // load or expand will broadcast its result.
    if (!Audio461446_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio461446_track_types, R.array.Audio461446_track_files);
      if (playlistExpandable) {
        // Load the saved copy, refreshing it when the track info is not being restored.
        needRefreshAction = true;
        long maxPlaylistAgeInMilliseconds;
        // Example: a normal start passes 86,400,000 ms, while recreation with track info pending
        // passes 0.
        if (restoringTrackInfo || showingTrackInfo) {
          maxPlaylistAgeInMilliseconds = 0;
        } else {
          maxPlaylistAgeInMilliseconds = MAX_PLAYLIST_AGE;
        }
        loadPlaylist(maxPlaylistAgeInMilliseconds);
      } else {
        // Just expand this in the UI.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio461446_track_files, R.array.Audio461446_track_titles, R.array.Audio461446_track_descriptions, R.array.Audio461446_track_types);
        resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // A playlist loading/expanding operation is in progress.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio461446_track_types, R.array.Audio461446_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The refresh animation only resumes for an expand; a plain load shows none.
      if (Audio461446_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Let the volume keys adjust the music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show the ad.
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The default display's rotation is recorded.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply them again with a
    // swatch color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        // Create the dialog view.
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag, so a later recreation does not reopen the
              // dialog.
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
      }
      break;

      case 3: { // Progress dialog for getting track info
        // An indeterminate progress dialog; cancelling it stops the running info task and clears
        // trackInfoItem, so a late result finds nothing to show.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The dialog was canceled, so cancel the task.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
      }
      break;

      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu memu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, memu);
    // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
    // removed.
    if (shareActionEnabled) {
      MenuItem shareMenuItem = memu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      memu.removeItem(R.id.share);
    }
    // The refresh action is kept only when needed, and a progress request made before the menu
    // existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = memu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      // This activity doesn't use the refresh action, so don't show it.
      refreshMenuItem = null;
      memu.removeItem(R.id.refresh);
    }
    // The superclass overload is given the inflater and the menu to finish the setup.
    return super.onCreateOptionsMenu(inflater, memu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancelling the info task here keeps its callback from opening a dialog after the activity is
    // gone.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    // Only the reference is dropped; unbinding already happened in onStop.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    int itemId = item.getItemId();
    if (itemId == R.id.goto_current_track) {
      consumed = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.repeat_mode_off) {
      // The repeat items act only when a playlist exists and toast nothing, because they pass a
      // null message.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
    } else if (itemId == R.id.shuffle_mode_on) {
      // Enable shuffle
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.shuffle_mode_off) {
      // Disable shuffle
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.share) {
      String nowPlaying = "";
      // Get the latest now playing text (song info).
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null) {
          if (audioItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.uri;
          }
        }
      } else if (playlist != null) {
        if (playlist.getCurrentIndex() != -1) {
          nowPlaying = getListeningText(playlist.getCurrentItem());
        }
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
      }

      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

      startActivity(sharingIntent);
      consumed = true;

    } else if (itemId == R.id.refresh) {
      // The scroll position is saved first, because the expanded list arrives later and
      // refreshList restores from it.
      saveListPosition();
      // Load all of the data again.
      expandPlaylist();
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio461446");
      consumed = true;
    } else if (itemId == R.id.stop) {
      // Stop all playback
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      consumed = true;
    }
    if (!consumed) {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause, so returning to the list restores it.
    saveListPosition();
    retainedInstance = false;
  }

  /**
   * Called before the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Update fields
    if (id == 2) {
      // Rows are filled only while the track-info flag is set; each optional row's heading,
      // divider and text are shown only when that text is non-empty.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title shows the track_has_no_title text instead.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View labelItem = trackInfoView.findViewById(R.id.artist_heading);
        View lineItem = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (labelItem != null) {
            labelItem.setVisibility(View.VISIBLE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelItem != null) {
            labelItem.setVisibility(View.GONE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelItem = trackInfoView.findViewById(R.id.album_heading);
        lineItem = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (labelItem != null) {
            labelItem.setVisibility(View.VISIBLE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelItem != null) {
            labelItem.setVisibility(View.GONE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelItem = trackInfoView.findViewById(R.id.year_heading);
        lineItem = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (labelItem != null) {
            labelItem.setVisibility(View.VISIBLE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelItem != null) {
            labelItem.setVisibility(View.GONE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelItem = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineItem = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (labelItem != null) {
            labelItem.setVisibility(View.VISIBLE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelItem != null) {
            labelItem.setVisibility(View.GONE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelItem = trackInfoView.findViewById(R.id.description_heading);
        lineItem = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (labelItem != null) {
            labelItem.setVisibility(View.VISIBLE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the scroll position of the description
            final ScrollView scrollViewDescription = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewDescription != null) {
              scrollViewDescription.post(new Runnable() {
                @Override
                public void run() {
                  scrollViewDescription.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (labelItem != null) {
            labelItem.setVisibility(View.GONE);
          }
          if (lineItem != null) {
            lineItem.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) { // Progress dialog for getting track info
      // Captured in a final local so the task callbacks refer to the item chosen when the dialog
      // opened.
      final AudioItem selectedTrackInfoItem = trackInfoItem;
      if (selectedTrackInfoItem != null) {
        if (selectedTrackInfoItem.type.isLiveStream()) {
          // A stream that failed before skips the network and shows plain info at once.
          if (isNewLastBadHtml(selectedTrackInfoItem.uri)) {
            // Start a task that reads the stream's info.
            trackInfoItem = selectedTrackInfoItem;
            TrackLoader shoutcastInfoTask = new TrackLoader(new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo2 info) {
                // A null result marks the URI as bad, so the next request for it opens without
                // trying again.
                if (info == null) {
                  lastBadHtml = selectedTrackInfoItem.uri;
                }
                showTrackInfo(selectedTrackInfoItem, info);
              }
            });
            infoTask = shoutcastInfoTask;
            shoutcastInfoTask.execute(new String[]{selectedTrackInfoItem.uri});
          } else {
            // This stream could not be loaded before, so show the item without stream info.
            showTrackInfo(selectedTrackInfoItem, TrackInfo2.empty());
          }
        } else {
          trackInfoItem = selectedTrackInfoItem;
          TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
              showTrackInfo(selectedTrackInfoItem, info);
            }
          };
          // Assets are opened by path from the assets folder, prefixed with the playlist folder.
          // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty folder keeps
          // "a.mp3".
          if (selectedTrackInfoItem.isAsset()) {
            // Start an asset task.
            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
            infoTask = assetInfoTask;
            try {
              String trackUrl = selectedTrackInfoItem.uri;
              String folderName = (playlist != null) ? playlist.folder : PLAYLIST_NAME;
              boolean usingFolder = (folderName != null && !"".equals(folderName));
              if (usingFolder) {
                trackUrl = folderName + "/" + trackUrl;
              }
              AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackUrl);
              assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(selectedTrackInfoItem, null);
                  }
                });
              }
            }
          } else {
            // Start a streaming task.
            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
            infoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{selectedTrackInfoItem.uri});
          }
        }
      } else {
        // With no item, such as a restored progress dialog with nothing to load, the progress
        // dialog is simply removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Nothing to load, so close the progress dialog.
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Marks the current shuffle and repeat modes in the options menu.
   *
   * @param menu The options menu
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
    if (parentItem != null) {
      SubMenu submenu = parentItem.getSubMenu();
      if (submenu != null) {
        // Any shuffle mode other than SEQUENTIAL is checked as on.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem currentModeItem = submenu.findItem(shuffleModeItemId);
        if (currentModeItem != null) {
          currentModeItem.setChecked(true);
        }
      }
    }
    parentItem = menu.findItem(R.id.repeat_mode);
    if (parentItem != null) {
      SubMenu submenu = parentItem.getSubMenu();
      if (submenu != null) {
        // ONE_TRACK and ALL_TRACKS have their own items; every other mode marks "off".
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatModeItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem currentModeItem = submenu.findItem(repeatModeItemId);
        if (currentModeItem != null) {
          currentModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, SAVED
    // reloads the saved copy within a day, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio461446_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(MAX_PLAYLIST_AGE);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Retain this instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks this instance as retained; onPause clears the flag.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Save UI state changes to the savedInstanceState.
   * This bundle will be passed to onCreate if the process is
   * killed and restarted.
   *
   * @param savedInstanceState
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saved only while an info load is under way; onCreate treats its presence as a track-info
    // restore.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // If view is not available, this will be a previously saved variable.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollViewDescription = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewDescription != null) {
        trackInfoScrollY = scrollViewDescription.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is read again from preferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    // A bind starts only when none is bound or pending; onServiceConnected then refreshes the UI
    // and applies any autoplay.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered on the local broadcast manager only when not already registered;
    // onStop unregisters them and clears the fields.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceIntent = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
      audioServiceIntent.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntent.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
      audioServiceIntent.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
      audioServiceIntent.addAction("com.TorteTro.broadcast.ERROR");
      audioServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntent);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneIntent = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntent.addAction("com.TorteTro.SetRingtoneService.ERROR");
      setRingtoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntent);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerIntent = new IntentFilter("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerIntent.addAction("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerIntent.addAction("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerIntent.addAction("com.TorteTro.Audio461446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerIntent.addAction("com.TorteTro.Audio461446.PlaylistManager.broadcast.ERROR");
      playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntent);
    }
    // Runs before the service connects, so the UI first shows the idle state and is refreshed
    // again on connect.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Save the playlist unless the playlist manager is already saving or expanding it.
    if (playlistExpandable && !Audio461446_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Cancelling the cache task stops its loop between items and keeps onPostExecute from
    // redrawing.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Both flags are reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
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
    // Clearing these forces fresh lookups on the next refresh and ends the progressUpdater loop,
    // which stops when seekBar is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }


  /**
   * Colors the music controls once the toolbar colors are known.
   *
   * @param color       The toolbar color, or -1 if none was found.
   * @param accentColor The color for the player controls.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int accentColor) {
    // A color of -1 leaves the control bar's background as it is; the accent color is applied
    // either way, where -1 means take it from the toolbar theme.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // The layout must contain the recycler, the music_controls stub and the ad container that
    // onCreate looks up.
    setContentView(R.layout.audio_main);
  }
}
