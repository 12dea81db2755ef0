/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and keeps the seek bar, title, time labels and play/pause buttons
 * in step with that service. The playlist either comes straight from resource arrays or from
 * Audio589041_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds the player and
 * registers the receivers, and onStop unbinds, unregisters them and saves the playlist file.
 * Long-pressing a track opens per-track actions: set as ringtone, notification or alarm sound
 * through a chain of permission steps, share, look up track info with async tasks and managed
 * dialogs, and cache operations. Shuffle and repeat modes are stored in shared preferences and
 * read back ahead of the playlist's own values.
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
 * Acts as its own click listener for the transport buttons and as the track-tap and context-menu
 * listener that PlaylistAdapter is given in refreshList.
 */
public class Audio589041 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  // STATIC DATA
  private static boolean firstRun = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the "material"
   * parent can be reached.
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

  /**
   * Ids for the two managed dialogs that showDialog, onCreateDialog and onPrepareDialog pass
   * around: the track info dialog and the progress dialog shown while that info is fetched.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  /**
   * Preparing this progress dialog in onPrepareDialog is what starts the info lookup, so showing
   * it is the only step callers need.
   */
  private static final int TRACK_INFO_UPDATING_DIALOG_ID = 3;

  /**
   * Group ids tell onContextItemSelected which action was picked, while the menu item id carries
   * the track index. onCreateTrackContextMenu adds groups 6, 1, 2, 3 and 4; onContextItemSelected
   * dispatches the remaining groups too.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_TRACK = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

  // These request codes double as the permission request codes for setting sounds
  private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
  private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
  private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
  /**
   * Kept apart from the codes 1 to 3 so that onActivityResult can recognise the return from the
   * system write-settings screen.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION_CODE = 50;

  /**
   * Name of the saved playlist file that is passed to the playlist manager for loading, saving,
   * expanding and inside the reload intent given to the player.
   */
  private static final String PLAYLIST_FILENAME = "Audio589041_playlist.json";
  private static final String CACHE_PREFIX = "com.TorteTro.AudioCache";
  /**
   * Actions used to start AudioCacheService directly when no bound instance is at hand.
   */
  private static final String CACHE_DOWNLOAD_INTENT = CACHE_PREFIX + ".action.DOWNLOAD";
  private static final String CACHE_DELETE_INTENT = CACHE_PREFIX + ".action.DELETE";
  /**
   * On cache connection the primary file is selected and the alternate file is merged into it and
   * then deleted.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String CACHE_FILENAME_ALT = "Audio589041_cache.dat";
  // A saved playlist older than one day is reloaded
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  // MEMBER DATA
  private int toolbarColor;
  /**
   * Last text put in the track title, kept even when the view is missing; it is compared with the
   * no_track string and saved in the instance state.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the content of the info dialog; onSaveInstanceState writes them and
   * onCreate reads them back, so the dialog can be shown again after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. When it is non-null a lookup is under way, and
   * onSaveInstanceState stores it as a parcelable so onCreate can tell that a lookup was pending.
   */
  AudioItem pendingInfoItem;
  /**
   * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose status lookup returned nothing; isNewBadHtml uses it so the
   * same failing uri is not fetched again.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist has to be built by the playlist manager rather than straight from
   * resources; onStop, onRestart and onCreate branch on it.
   */
  private boolean playlistExpandable;
  /**
   * When true, onServiceConnected and refreshList start track 0; onCreate sets it false.
   */
  private boolean refreshPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh spinner made before the options menu existed;
   * onCreateOptionsMenu replays it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi trackInfoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource id has not been looked up yet; onCreate fills it.
   */
  int appNameId = -1;
  /**
   * pendingRequestCode and pendingTrackIndex carry a ringtone request across permission dialogs
   * and the system settings screen; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyToolbarColor once theme or swatch colours are known.
   */
  private int accentColor = 0xDFFFFFFF;
  private int iconColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested stops onStart from
   * issuing a second bindService while the first is still pending; onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility the next blink tick applies to the current time label.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted work runs on the activity's thread; task callbacks post
   * their dialog changes through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; onServiceConnected or
   * refreshList uses it once and then sets it back to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Called when the player binding completes; it takes the service from the binder and brings the
   * activity's playlist and the service's playlist into agreement.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateProgressDisplay();

      // Picks up a pause that began while the activity was away, so the time label blinks at once.
      if (audioService != null && isPlaylistSelected() && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }

      // If the service already holds a non-empty playlist with the same identity, the activity
      // switches to the service's object so both share one current index and state. If the service
      // has none or an empty one, it is given this playlist. A different non-empty playlist in the
      // service is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A track requested by the launching intent takes priority over refreshPending; either
        // path plays once and then clears its flag.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connection the primary cache file is selected first, so the entries of the alternate file
   * are merged into it before that file is deleted.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache(CACHE_FILENAME);
      audioCacheService.mergeAndDelete(CACHE_FILENAME_ALT);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Clears the info loader together with the binding, since it is not usable without the
      // service.
      trackInfoLoader = null;
    }
  };

  // Toggles the current time display while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the label between visible and invisible; stopBlinking makes it visible
      // again.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time label to the service's position and schedules itself again after
   * 1000 ms only while the service reports playing, so it stops on its own after a pause or stop;
   * updateProgressDisplay starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          // A position of -1 means the service has none to report, so the label shows 0:00 instead
          // of a formatted time.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio589041_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Lower-cases the type name, giving "audio_event".
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Compares the external storage state with the "mounted" state string.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  //
  // Ringtone-related items
  //

  private boolean canWriteSettings() {
    // Runtime write-settings permission exists from API 23 (M); on older releases the answer is
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony present; only a reported phone type of
    // PHONE_TYPE_NONE gives false.
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps a RingtoneManager type to the label used in toasts; any other type throws
   * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
   */
  private String ringtoneTypeLabel(int ringtoneType) {
    int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(labelId);
  }

  /**
   * Checks in turn for mounted storage, a playlist, a valid index, a non-live item and, for the
   * ringtone type, telephony. Each failure shows a long toast and returns. When all pass, the
   * item, the playlist folder and the type go to SetRingtoneService, whose result comes back as a
   * broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int itemId, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    // isValidIndex guards getItem, so an index that went stale during the permission steps ends in
    // the "could not get item" toast.
    if (this.playlist.isValidIndex(itemId)) {
      item = this.playlist.getItem(itemId);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Notification and alarm sounds are still allowed on devices without telephony.
    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * The pending fields are stored before anything else, because the dialog and permission
   * callbacks read them later. There are three outcomes: a rationale dialog, a system permission
   * request answered in onRequestPermissionsResult, or, when the permission is already held,
   * setting the sound at once and clearing the pending state.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an dialog to explain why we need the permission.
        String message = getString(R.string.file_save_permission_request);

        // OK repeats the system request with the stored code; any other button drops the pending
        // request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission again.
                ActivityCompat.requestPermissions(Audio589041.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        };

        // Backing out of the dialog drops the pending request as well.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface d) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, listener, onCancelListener);

        return;
      }

      // No explanation needed; request the permission.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }

    // Permission already held: the request code picks the sound type. An unknown code does nothing
    // but still clears the pending state below.
    switch (requestCode) {
      case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Callback for the result from requesting the storage permission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains why the write-settings grant is needed; OK opens the system screen for it, and
   * onActivityResult picks up the return under code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Show an dialog to explain why we need the permission.
    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open for this app alone.
            intent.setData(Uri.parse("package:com.TorteTro"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_CODE);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    };

    final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface d) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(message, listener, onCancelListener);
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * The write-settings screen returns no useful result code, so the grant is checked again with
   * canWriteSettings. If it is granted and a request is still pending, the chain goes on to the
   * storage permission step and then to setting the sound; otherwise the pending state is cleared.
   * Every result is also passed to super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onTrackClick(int index) {
    // A negative index is ignored, so no play request or analytics event is sent for it.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio589041");
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, matching the check in setAsRingtone.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Stores the item and shows the progress dialog; preparing that dialog starts the lookup. The
    // menu event counts as handled even when the item is missing.
    if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
      if (this.playlist != null) {
        AudioItem selectedItem = this.playlist.getItem(itemId);
        if (selectedItem != null) {
          this.pendingInfoItem = selectedItem;
          showDialog(TRACK_INFO_UPDATING_DIALOG_ID);
        }
      }
      return true;
    }

    Intent intent;
    boolean trackStarted = false;

    switch (groupId) {
      case CONTEXT_MENU_GROUP_RINGTONE:
        if (ringtoneAllowed) {
          // If settings may already be written, go straight to the storage permission step;
          // otherwise ask for write settings first, and onActivityResult carries on to the storage
          // step.
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemId);
            break;
          }
          requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemId);
        }
        break;
      case CONTEXT_MENU_GROUP_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, itemId);
            break;
          }
          requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, itemId);
        }
        break;
      case CONTEXT_MENU_GROUP_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, itemId);
            break;
          }
          requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, itemId);
        }
        break;
      case CONTEXT_MENU_GROUP_SHARE:
        if (shareAllowed) {
          // The share text comes from buildNowPlayingText; an empty text falls back to the
          // listening_to string with the app name.
          intent = null;
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
              String text = buildNowPlayingText(selectedItem);
              String message = text.length() == 0
                  ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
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
      // Builds a PLAY intent aimed at AudioService for this track and wraps it in a PendingIntent
      // handed to the cache service with autoplay set. A fresh request code from IdGenerator keeps
      // the PendingIntent from being merged with an earlier one whose intent differs only in
      // extras.
      case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
        // Cache the item and also play it as soon as possible
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String itemTitle = selectedItem.title;
            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", itemId);
            // Player type 0 is the value this activity sends in every PLAY and START intent.
            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                Audio589041_PlaylistManager.getPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.TorteTro.extra.TITLE", itemTitle);
            }
            // Lets the service reload the playlist if it needs it later
            Intent loadIntent = Audio589041_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            // The reload intent is wrapped in its own PendingIntent with another fresh request
            // code, for the same reason.
            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null) {
              // A bound cache service is called directly; otherwise the service is started with
              // the download action and the same uri, autoplay flag and PendingIntent as extras.
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false /* don't force download again if downloaded already */, true /* autoplay */, pendingIntent);
              } else {
                Intent queueIntent = new Intent(CACHE_DOWNLOAD_INTENT,
                    null, getApplicationContext(), AudioCacheService.class);
                queueIntent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                queueIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                queueIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(queueIntent);
              }
              trackStarted = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case CONTEXT_MENU_GROUP_DOWNLOAD:
        // Cache the item without playing it
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          // Only downloadable items that are not live streams are cached.
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              intent = new Intent(CACHE_DOWNLOAD_INTENT,
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.queueDownload(selectedItem.uri);
            }
          }
        }
        break;
      case CONTEXT_MENU_GROUP_CANCEL:
        // Cancelling needs a bound cache service; without one nothing happens.
        if (this.playlist != null && audioCacheService != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      case CONTEXT_MENU_GROUP_PLAY:
      case CONTEXT_MENU_GROUP_TRACK:
        playTrackAt(itemId);
        trackStarted = true;
        break;
      case CONTEXT_MENU_GROUP_PAUSE:
        // Pause and stop act only when the service is playing this playlist and itemId is its
        // current track. The start position and auto-resume are reset before the action is sent.
        if (audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // If this track is the service's current one, playback also seeks to 0 and its start
      // position and auto-resume are cleared. In both branches the cached size for the track's uri
      // is set to 0 when the cache service is bound. The list is redrawn only when something was
      // reset.
      case CONTEXT_MENU_GROUP_RESET_POSITION:
        if (audioService != null && this.playlist != null) {
          boolean reset = false;
          if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setSize(this.playlist.getUri(itemId), 0);
            }
            reset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setSize(this.playlist.getUri(itemId), 0);
            reset = true;
          }
          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case CONTEXT_MENU_GROUP_DELETE_CACHED:
        // Delete cached file for this item
        if (this.playlist != null) {
          AudioItem selectedItem = this.playlist.getItem(itemId);
          if (selectedItem != null) {
            if (audioCacheService == null) {
              intent = new Intent(CACHE_DELETE_INTENT,
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteFromCache(selectedItem.uri);
            }
          }
        }
        break;
      // Unknown groups go to super; every handled group returns true below.
      default:
        return super.onContextItemSelected(item);
    }

    if (trackStarted) {
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio589041");
    }

    return true;
  }

  /**
   * A colour of -1 means none was given, so the toolbar theme's primary colour is used when that
   * theme resolves; otherwise accentColor stays as it was. iconColor is then the theme's secondary
   * colour derived from the accent, or the accent itself without a theme. Transport buttons, title
   * and time labels get the accent, and the shuffle and repeat indicators get iconColor.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }

    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(accentColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorView != null) {
      shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorView != null) {
      repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // Toolbar swatch is ready - remember the color we were given, and reset text color
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(titleColor);
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int viewId = view.getId();
    Intent intent;
    // Hands the playlist to the service and asks it to play the playlist's current index, or index
    // 0 when there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.TorteTro.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        startService(intent);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio589041");
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // When the service is playing this playlist the step is sent to the service; otherwise only
      // the local current index moves and the list is redrawn to show it.
      if (isPlaylistSelected()) {
        intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
        if (this.playlist != null) {
          this.playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isPlaylistSelected()) {
        intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
        if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes, starting from the mode getShuffleMode reports,
      // which is the saved preference if there is one.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming the new
      // mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * One Toast is created lazily and then reused, so quick toggles replace its text instead of
   * queueing new toasts.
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

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Fills the track info fields from the item and its Shoutcast status, if any
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    String infoText;
    // TrackInfo2.empty() is compared by identity as the "no info" value. When a song title is
    // present it follows the item title after a blank line, as in "Station", blank line, "Song".
    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
    if (info != null && info != TrackInfo2.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
      infoText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      infoText = "";
    }
    // The description always comes from the item, whichever branch ran above.
    trackInfoShoutcast = infoText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task state, then posts the UI work to the handler so it runs on the activity's
   * thread whatever thread called it. removeDialog drops the progress dialog so the next lookup
   * builds a fresh one, and the info dialog is shown scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 theInfo) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_UPDATING_DIALOG_ID);
          fillTrackInfo(item, theInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        if (showingTrackInfo && this.trackInfoView != null) {
          TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            // A missing or empty title shows the track_has_no_title string instead.
            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
          View lineView = this.trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          } else {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }

          headerView = this.trackInfoView.findViewById(R.id.album_heading);
          lineView = this.trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          } else {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }

          headerView = this.trackInfoView.findViewById(R.id.year_heading);
          lineView = this.trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          } else {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }

          headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          } else {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }

          headerView = this.trackInfoView.findViewById(R.id.description_heading);
          lineView = this.trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          } else {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Restore the scroll position once the view is laid out
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after layout; before layout the scroll view has no
                // content height to scroll into. The saved position is restored only when the
                // description section is shown.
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
        break;
      // There are three routes: live streams fetch a status page with TrackLoader, assets are read
      // with AssetInfoTask from a file descriptor, and everything else goes through StreamInfoTask
      // with the uri. Each route ends by showing the info dialog.
      case TRACK_INFO_UPDATING_DIALOG_ID: {
        final AudioItem item = this.pendingInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Shoutcast stream: fetch the status page unless it failed for this url last time
            if (isNewBadHtml(item.uri)) {
              this.pendingInfoItem = item;
              TrackLoader loader = new TrackLoader(new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackInfo2 info) {
                  // A null or empty result records the uri, so the next request for it skips the
                  // lookup.
                  if (info == null || info == TrackInfo2.empty()) {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, info);
                }
              });
              infoTask = loader;
              loader.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, TrackInfo2.empty());
            return;
          }

          this.pendingInfoItem = item;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(final TrackInfo2 info) {
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_UPDATING_DIALOG_ID);
                    trackInfoTitle = item.title;
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                  }
                });
              }
            }
          };

          if (item.isAsset()) {
            AssetInfoTask loader = new AssetInfoTask(callback);
            infoTask = loader;
            try {
              String assetFileName = item.uri;
              // The asset path joins the folder and the item's uri with a slash unless the folder
              // is empty; for example folder "Audio589041/playlist_4" and uri "a.mp3" give
              // "Audio589041/playlist_4/a.mp3". Without a playlist the fixed playlist id is used
              // as the folder.
              String folder = this.playlist != null ? this.playlist.folder : "Audio589041/playlist_4";
              String path = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;
              // openFd throws IOException if the asset is missing or stored compressed; the catch
              // then shows the dialog with just the title and description.
              loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              return;
            } catch (IOException ex) {
              ex.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_UPDATING_DIALOG_ID);
                    fillTrackInfo(item, TrackInfo2.empty());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                  }
                });
              }
              return;
            }
          }

          StreamInfoTask loader = new StreamInfoTask(callback);
          infoTask = loader;
          loader.execute(new String[]{item.uri});
          return;
        }

        // Nothing left to look up, so just remove the progress dialog
        if (this.handler != null) {
          // Posted like the other paths so the dialog is removed after the current prepare call
          // finishes.
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(TRACK_INFO_UPDATING_DIALOG_ID);
            }
          });
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Keeps the inflated view in trackInfoView, where onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position. OK and cancel both clear showingTrackInfo, so a
   * closed dialog is not restored after recreation.
   */
  private Dialog onCreateTrackInfoDialog() {
    LayoutInflater inflater = LayoutInflater.from(this);
    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

    return new android.support.v7.app.AlertDialog.Builder(this)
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
  }

  /**
   * Cancelling stops the running task with interruption allowed and forgets the pending item, so a
   * late result has no pending state to pair with; if no task is running, cancelling changes
   * nothing here.
   */
  private ProgressDialog onCreateTrackInfoUpdatingDialog() {
    ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.getting_track_info));
    dialog.setIndeterminate(true);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (infoTask != null) {
          infoTask.cancel(true);
          infoTask = null;
          pendingInfoItem = null;
          removeDialog(TRACK_INFO_UPDATING_DIALOG_ID);
        }
      }
    });
    return dialog;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        dialog = onCreateTrackInfoDialog();
        break;
      case TRACK_INFO_UPDATING_DIALOG_ID:
        dialog = onCreateTrackInfoUpdatingDialog();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static checker with the "material" key.
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The pause button is shown only when the caller reports playing and the service holds this
   * playlist; otherwise play is shown, so exactly one of the two is visible. Both views are looked
   * up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean wasPlaying) {
    boolean ourPlaylistSelected = wasPlaying && isPlaylistSelected();
    boolean playVisible = !ourPlaylistSelected;
    boolean pauseVisible = ourPlaylistSelected;

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playVisible) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (pauseVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is updated before the view lookup, so the saved state and the no_track comparisons
   * see the text even when the view is missing.
   */
  private void setTrackTitleText(String trackTitleText) {
    statusText = trackTitleText;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitleText);
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * The saved preference comes first. loadSavedRepeatMode returns null only when no preferences
   * object is obtained; then the playlist's mode is used, then the service's, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      // A missing key reads as OFF; valueOf turns the stored enum name back into the constant.
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }

    return shuffleMode;
  }

  /**
   * Uses the activity's own getPreferences file, not the shared settings file, and scrolls to the
   * saved index or to 0 when none is stored.
   */
  private void restoreListPosition() {
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      int position = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first fully visible row; NO_POSITION, meaning no row is fully visible, is stored as
   * 0. The player state and current track index are saved with it when a playlist exists. commit
   * writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * Looks up the seek bar lazily, then rewinds it and the time label to zero.
   */
  private void resetProgressDisplay() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  // True if the service is playing from this activity's playlist
  private boolean isPlaylistSelected() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Does nothing without a service or a playlist. If the service holds a playlist that is not
   * equal to the activity's but has the same identity, the current track is copied over; one with
   * a different identity makes the method return without handing anything over.
   */
  private void adoptPlaylist(Playlist thePlaylist) {
    if (audioService == null || thePlaylist == null) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      Playlist.logState();
      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.isSamePlaylist(thePlaylist)) {
          return;
        }
        // Inherit the current track from the service, or try to resolve it from the audio item, or from its url
        int trackIndex = servicePlaylist.getCurrentIndex();
        // The service's index is kept only if it still points at the item the service is actually
        // playing. For example, if index 3 now holds another item after a reshuffle, the playing
        // item is searched in the new playlist, first as an item and then by its uri.
        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            trackIndex = thePlaylist.indexOf(audioItem);
            if (trackIndex == -1) {
              trackIndex = thePlaylist.indexOfUri(audioItem.uri);
            }
          } else {
            trackIndex = -1;
          }
        }
        if (thePlaylist.isValidIndex(trackIndex)) {
          thePlaylist.setCurrentIndex(trackIndex);
        }
      }
      // Always inherit the track state
      thePlaylist.playerState = audioService.getState();
    }

    // The player state is copied whenever the service had a playlist. After that, this playlist
    // becomes the service's and the start position restarts.
    audioService.setPlaylist(thePlaylist);
    audioService.startPosition = 0;
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to service in case it is already active.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent msgIntent = new Intent("com.TorteTro.audio.action.START",
          null, this, AudioService.class);
      msgIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
      bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up local broadcast listener for Audio Broadcasts from service
    if (audioServiceReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
      receiverFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
      receiverFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
      receiverFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
      receiverFilter.addAction("com.TorteTro.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
      }
    }

    // Set up local broadcast listener for SetRingtoneService broadcasts
    if (setRingtoneReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
      receiverFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_LOADED");
      receiverFilter.addAction("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      receiverFilter.addAction("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_SAVED");
      receiverFilter.addAction("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      receiverFilter.addAction("com.TorteTro.Audio589041.PlaylistManager.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
      }
    }

    updateProgressDisplay();
  }

  /**
   * SHUFFLE keeps the current drawable tinted with the accent; SEQUENTIAL, like the default
   * branch, puts back the plain shuffle icon tinted with iconColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorView != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. In the ALL_TRACKS branch the colorPrimary filter
   * set here is replaced by the accent filter applied after the switch. OFF uses iconColor, so
   * only the active modes are drawn in the accent.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorView != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconColor;
          break;
        case ONE_TRACK:
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Moves the local current index, then plays only if the adapter has an item at that index and a
   * service is known: the playlist is handed over from position 0 without auto-resume and the play
   * action is sent with the index. Clearing titleView forces a fresh lookup. If not yet bound, it
   * binds with the same intent and leaves the display update to onServiceConnected.
   */
  private void playTrackAt(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem willPlay = adapter != null ? adapter.getItem(index) : null;
    if (willPlay != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateProgressDisplay();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Saves the list position each time the activity leaves the foreground, so refreshList can
    // scroll back there.
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, separate from the getPreferences
   * file used for the list position.
   */
  private SharedPreferences getSettingsPrefs() {
    return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Sets the mode on the local playlist and shuffles it. The service's playlist gets the same mode
   * but is shuffled only when its order differs from the local one, or when there is no local
   * playlist. Then the indicator is updated, the mode is saved and the toast is shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  /**
   * Applies the mode to the service and to the playlist, updates the indicator and saves it, so
   * getRepeatMode returns it from the preferences afterwards.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.TorteTro.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's answers: LOADED and EXPANDED replace the activity's playlist
   * with the manager's current one, NOT_LOADED falls back to expanding from resources, and ERROR
   * stops the spinner when expanding failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean assignToService = true;
      Playlist completedPlaylist;
      Playlist.RepeatMode savedRepeatMode;
      Playlist.ShuffleMode savedShuffleMode;

      String action = intent.getAction();
      if ("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Because && binds tighter than ||, the playlist is not handed over when there is no
        // service, or when the service holds a playlist with another identity; a service with no
        // playlist does receive it.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          assignToService = false;
        }

        // The modes are read before the playlist is swapped, so the stored preferences win over
        // whatever the loaded playlist carries.
        savedRepeatMode = getRepeatMode();
        savedShuffleMode = getShuffleMode();
        completedPlaylist = Audio589041_PlaylistManager.getCurrentPlaylist();
        if (completedPlaylist != null) {
          playlist = completedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          // adoptPlaylist copies the service's current track and state into the new playlist
          // first; the list, indicators and saved file then reflect that adopted state.
          adoptPlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylistFile();
          if (assignToService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateProgressDisplay();
          if (audioService != null && isPlaylistSelected()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays; that
        // answer comes back as EXPANDED.
        expandPlaylist();
        return;
      }
      if ("com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          assignToService = false;
        }

        // Same handling as LOADED, except the file is not saved here, since the expand request
        // asked the manager to save, and the refresh spinner is stopped.
        savedRepeatMode = getRepeatMode();
        savedShuffleMode = getShuffleMode();
        completedPlaylist = Audio589041_PlaylistManager.getCurrentPlaylist();
        if (completedPlaylist != null) {
          playlist = completedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          adoptPlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (assignToService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
        return;
      }
      if (!"com.TorteTro.Audio589041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.TorteTro.Audio589041.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action here.
        String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this activity's playlist, so another
   * screen's playback does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistSelected()) {
        return;
      }
      if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.TorteTro.extra.STATE");
        intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlayerState.valueOf(stateString)) {
          // A new track is being prepared: take the title from the service, show pause, stop
          // blinking and rewind the progress.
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
          // Clears the title unless it already shows the no_track text.
          case Stopped:
            resetProgressDisplay();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            updateProgressDisplay();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            // Shows play and starts blinking the time label until playback resumes or stops.
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Every state change redraws the list so the rows show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The broadcast position moves the seek bar and label, the same way progressUpdater
          // does.
          int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        return;
      }
      if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          // A stopped service clears the title unless it already shows the "no track" text
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          // A missing or empty text shows the no_track string.
          text = getString(R.string.no_track);
        }
        setTrackTitleText(text);
        return;
      }
      if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
          && "com.TorteTro.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }

  /**
   * Runs off the main thread to bring the cache records of the playlist's items into line with the
   * files on disk and with the player's state, returning whether anything changed; onPostExecute
   * then redraws the list. The activity field has to be set before execute, because every step
   * reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio589041 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean connected = NetworkState.isConnected();
        boolean cacheDownloadEnabled = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is playing another playlist, the current item is AudioItem.empty(),
          // so no item here counts as current.
          AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int max = activity.playlist.size();
          changed = false;
          for (int i = 0; i < max && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean itemIsCurrent = item.isSameTrack(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // An item marked downloaded whose file is not found, or any downloaded item while
                // offline, loses the mark. An item in the DOWNLOADED state without the mark gains
                // it if its file is found while online; otherwise its state goes back to NONE.
                if (cacheItem.downloaded) {
                  if (!(connected && activity.isFileCached(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (connected && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items are re-queued only if online, and only when they are cacheable and
                // not live streams.
                if (cacheDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playlistActive || !itemIsCurrent)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING or PLAYING while the service plays and PAUSED
              // while it is paused; in any other state the item is skipped without counting a
              // change.
              if (playlistActive && itemIsCurrent) {
                // Mirror the player status on the current item
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // With no player bound, only the downloaded mark is reconciled, using the same rules as
          // above; continue skips items that need no change so changed stays false for them.
          int max = activity.playlist.size();
          changed = false;
          for (int i = 0; i < max && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (connected && activity.isFileCached(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (connected && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean returned above; a cancelled task does not redraw.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Appends artist, album and year that are present, in that order and joined by ", ", in brackets
   * after the title. For example title "Song", artist "A" and year "1999" give "Song (A, 1999)".
   * Remote items then get a space and their uri; with no title the uri alone is used. The result
   * is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean artistPresent = artist != null && artist.length() > 0;
        boolean albumPresent = album != null && album.length() > 0;
        boolean yearPresent = year != null && year.length() > 0;
        if (artistPresent || albumPresent || yearPresent) {
          title += " (";
          if (artistPresent) {
            title += artist;
            if (albumPresent) {
              title += ", " + album;
            }
            if (yearPresent) {
              title += ", " + year;
            }
          } else if (albumPresent) {
            title += album;
            if (yearPresent) {
              title += ", " + year;
            }
          } else if (yearPresent) {
            title += year;
          }
          title += ")";
        }
        if (audioItem.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          text = title;
        }
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio589041_activity_title);

    // The stub is filled with the music_controls layout; an inflated id of -1 lets the inflated
    // root keep the id from that layout.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorView != null) {
      shuffleIndicatorView.setOnClickListener(this);
    }

    ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorView != null) {
      repeatIndicatorView.setOnClickListener(this);
    }

    // Initialize the RecyclerView
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so it
    // can skip a layout pass for them.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }

    boolean trackInfoPending;

    if (savedInstanceState != null) {
      // trackInfoPending is true when the info dialog was showing or a lookup was under way;
      // either case changes the load age passed below.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingInfoItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent i = getIntent();
    if (i != null) {
      // The launching intent can ask for a track to start; -1 means none.
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }
    this.refreshPending = false;

    // Skipped when the manager is already loading or expanding, whose result will still reach the
    // receiver. An expandable playlist is loaded from the saved file, accepting one that is at
    // most a day old, or with an age of 0 when track info has to be restored. Otherwise the
    // playlist is built right here from the resource arrays and shown.
    if (!Audio589041_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589041_track_types,
          R.array.Audio589041_track_files);

      if (playlistExpandable) {
        // Get data from Playlist Persistence
        needRefreshAction = true;
        startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio589041/playlist_4";
        Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio589041_track_files, R.array.Audio589041_track_titles,
            R.array.Audio589041_track_descriptions, R.array.Audio589041_track_types);
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // On a fresh start the flags are worked out here; after recreation they were already
      // restored above. A running expansion shows the spinner.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio589041_track_types,
            R.array.Audio589041_track_files);
      }
      if (Audio589041_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Makes the volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Starts with theme colours until onToolbarSwatchReady supplies swatch colours.
    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when there is no saved
   * file it can use, and the receiver then expands instead.
   */
  private void startPlaylistLoad(long expirationMilliseconds) {
    Intent intent = new Intent("com.TorteTro.Audio589041.PlaylistManager.action.LOAD",
        null, this, Audio589041_PlaylistManager.class);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliseconds);
    startService(intent);
  }

  /**
   * Seeds the manager's current playlist with an empty one built with this playlist's id, modes
   * and owner class, then has the manager fill it from the resource arrays and save it under
   * PLAYLIST_FILENAME. The spinner runs until EXPANDED or an ERROR arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.TorteTro.Audio589041.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio589041_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio589041/playlist_4";
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio589041_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589041_track_files);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589041_track_titles);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589041_track_descriptions);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589041_track_types);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshSpinner();
  }

  /**
   * The adapter is created on the first call and only given the new playlist afterwards, then the
   * saved scroll position is restored. With a bound service, an auto-play or pending refresh
   * starts only when the service is stopped, or paused on another playlist, so running playback is
   * not cut off; autoPlayTrack is used up either way.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589041));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (this.playlist != null && this.audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistsSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsSame)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!refreshPending) {
          return;
        }
        boolean playlistsSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsSame)) {
          playTrackAt(0);
        }
      }
      refreshPending = false;
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise the request is
   * remembered so onCreateOptionsMenu can start it.
   */
  private void startRefreshSpinner() {
    boolean ok = false;

    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      ok = true;
    }

    this.startProgressWhenReady = !ok;
  }

  private void stopRefreshSpinner() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    Intent i;

    switch (item.getItemId()) {
      // Only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position first, so the rebuilt list scrolls back to the same row.
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio589041");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries count as handled only when a playlist exists; otherwise they go to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        // Prefers the service's now-playing text, adding the item's uri for remote items;
        // otherwise uses the local current item; with neither, it falls back to the app name.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          message = buildNowPlayingText(this.playlist.getCurrentItem());
        }

        String text = message.length() == 0
            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : message;

        i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(i);

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        // The shuffle entries change the mode without a toast and leave handled false, so super
        // also receives them.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int shuffleModeToCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkItem = subMenu.findItem(shuffleModeToCheck);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int repeatModeToCheck = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeToCheck = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeToCheck = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem checkItem = subMenu.findItem(repeatModeToCheck);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    // Only expandable playlists react to a restart. A status of EXPANDED triggers a new expansion,
    // and SAVED reloads the file with the usual one-day age limit.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio589041_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onDestroy() {
    // Cancels a running lookup and drops the service reference, so late callbacks find no task or
    // service to act on.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Looks up the seek bar again each time, since onStop clears it. If the service is playing this
   * playlist, the bar is enabled and set from its duration and position, the title is filled when
   * missing or showing no_track, the updater starts while playing and a seek listener is attached.
   * Otherwise the controls go back to their empty state and the list is redrawn.
   */
  private void updateProgressDisplay() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistSelected()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          // A duration of -1 shows as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, so setProgress calls from the updater and broadcasts do not
            // send playback back to where it already is.
            if (fromUser && audioService != null) {
              if (isPlaylistSelected()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding. serviceBound
    // is reset here because an explicit unbind does not call onServiceDisconnected. Receivers are
    // unregistered and their fields cleared, so onStart registers them again, and cached views are
    // dropped for fresh lookups.
    super.onStop();
    if (this.playlistExpandable && !Audio589041_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
   * started.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.TorteTro.Audio589041.PlaylistManager.action.SAVE", null, this,
        Audio589041_PlaylistManager.class);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio589041_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Only acts when the time view has been looked up; it makes the label visible, since the blink
   * may have stopped with it hidden.
   */
  private void stopBlinking() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Asks the bound cache service for the local path of the given string and checks that a file
   * exists there; a missing service, null or empty string gives false.
   */
  private boolean isFileCached(String remoteUrl) {
    return this.audioCacheService != null && remoteUrl != null && remoteUrl.length() > 0
        && new File(this.audioCacheService.getFilePath(remoteUrl)).exists();
  }

  /**
   * True for a non-null uri that differs from the last failed one; a null uri gives false.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

}
