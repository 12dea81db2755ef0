/*
 * Shows a playlist of audio tracks in a RecyclerView with bottom transport controls, and binds to
 * AudioService for playback. The playlist is either built at once from resource arrays or
 * requested from Audio461448_PlaylistManager by intent. That manager reports back by local
 * broadcast to PlaylistManagerReceiver, which installs the list, reconciles it with the service's
 * copy and rebinds the adapter. The service bind and the three local receivers exist only between
 * onStart and onStop; onStop also saves the playlist and drops cached views. Shuffle and repeat
 * modes are stored in named preferences, and the stored values take priority over the playlist's
 * or service's. Setting a track as a sound passes through a write-settings grant and a storage
 * permission, with pendingType and pendingItemIndex carrying the request across those callbacks.
 */
package com.TorteTro;

import android.Manifest;
import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for every bottom control and as the adapter's track-click and
 * context-menu listener. refreshList passes this activity to the PlaylistAdapter constructor in
 * all three roles, so rows call back into onTrackClick and onCreateTrackContextMenu.
 */
public class Audio461448 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
  PlaylistAdapter.ContextMenuListener {
  
  private static boolean showIntro = true;
  /**
   * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
   * can be reached, passing the fixed key "material".
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The playlist bound to the list. It is replaced as a whole when the playlist manager broadcasts
   * a loaded or expanded list, or when the bound service already holds a copy of the same
   * playlist. Code should therefore not keep its own reference to it across those events.
   */
  private Playlist playlist;
  private AudioCacheApi cacheListener;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask syncTask;
  
  /**
   * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
   * recreation and compared with the no_track string to decide whether the title may be refreshed
   * from the service or blanked.
   */
  private String statusText;
  private ImageButton playButton, pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView, timeTotalView, timeCurrentView;
  
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as-sound request
   * that is waiting on the write-settings screen or the storage permission prompt; -1 means none.
   * Each outcome path resets both to -1, and onActivityResult acts only when both are set.
   */
  private int pendingType = -1;
  private int pendingItemIndex = -1;
  /**
   * Set when the framework asks for a non-configuration instance during a configuration change,
   * and cleared again in onPause.
   */
  private boolean retainingConfig;
  /**
   * True while the track info dialog (id 2) is meant to be visible. Its OK and cancel handlers
   * clear it, and onCreate uses the restored value to choose the cache age for reloading.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Text for the track info dialog rows, filled by prepareTrackInfo and read by onPrepareDialog. A
   * null or empty value hides that row's heading, divider and text. They are saved in
   * onSaveInstanceState so the dialog can be refilled after recreation.
   */
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
    trackInfoDescription;
  /**
   * Vertical scroll of the track info view. It is captured on save and re-applied when the
   * description row is shown, and showTrackInfo resets it to 0 for each new dialog.
   */
  int trackInfoScrollY;
  /**
   * Item whose details are being fetched behind the progress dialog (id 3). onPrepareDialog reads
   * it to start a task. It is cleared when the result arrives, when the fetch fails or when the
   * dialog is cancelled, and it is parcelled on save so a recreated activity can resume the fetch.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running metadata fetch, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri in isNewHtml; when the two match, the track info dialog
   * opens with empty metadata instead of starting a fetch.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track list has to be expanded by the playlist manager service rather
   * than built in place. It gates loading, saving on stop, the refresh action and the status
   * checks in onRestart.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  /**
   * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this is
   * false.
   */
  private boolean needRefreshAction;
  /**
   * Records a spinner request made before the refresh menu item existed, so that
   * onCreateOptionsMenu can start the spinner once the item is created; saved across recreation.
   */
  private boolean startProgressWhenReady;
  
  /**
   * Resource id of the app name used as the share fallback text; -1 means it has not been looked
   * up yet.
   */
  int appNameId = -1;
  private int toolbarColor;
  private LocalBroadcastManager localBroadcastManager;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Tints for the controls. applyThemeColors in onCreate replaces these starting values: primary
   * for the transport buttons and texts, secondary for inactive mode indicators.
   */
  private int primaryColor = -536870913, secondaryColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until onStop unbinds or the service disconnects.
   * bindRequested blocks a second bindService call from onStart while a bind is already in flight,
   * and onStop resets it so the next start binds again.
   */
  private boolean serviceBound = false, cacheBound;
  private boolean bindRequested = false;
  /**
   * Feature flags read when the context menu and the options menu are built; with all of them
   * true, every sound, share and share-menu entry is offered.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility that the next blink tick will apply to the current time text.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created with the activity on the main thread; used to post dialog removal and display back
   * onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * When set, and the service is stopped or is paused on another playlist, refreshList and
   * onServiceConnected start track 0 and then clear it.
   */
  private boolean refreshPending;
  /**
   * Track index from the starting intent's AutoPlayTrack extra; -1 means none. It is consumed
   * once, by refreshList or by onServiceConnected, whichever first finds both the playlist and the
   * service.
   */
  private int autoPlayTrack = -1;
  private int lastRotation = -1;
  /**
   * A single reusable Toast, so repeated mode changes replace the text on screen.
   */
  private Toast toast = null;
  
  // toggles the current time text on and off while playback is paused
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the current flag and then flips it, so the time text alternates between
      // visible and invisible on every run. The view check skips ticks that arrive before the time
      // text has been looked up.
      if (timeCurrentView != null) {
        if (timeBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });
  
  /**
   * Order matters here. The control stub must be inflated before the buttons are looked up,
   * because they live in the inflated layout. Saved state must be read before the playlist set-up,
   * because it decides the cache age. Theme colours come last so that they reach the inflated
   * controls.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Obtained once; onStart and onStop use it to register and unregister the three receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio461448_activity_title);
    
    // setup bottom navigation bar
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub exists only until its first inflation. NO_ID keeps the id declared in the inflated
    // layout instead of replacing it with the stub's id.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(android.view.View.NO_ID);
      View music_controls = stub.inflate();
      if (music_controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // set onClick listener for bottom navigation buttons
    if (playButton == null) {
      // Fields start null on a new instance. updatePlayPauseButtons repeats the same lazy lookup,
      // so either path can run first.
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
    ImageButton shuffleImg = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleImg != null) {
      shuffleImg.setOnClickListener(this);
    }
    ImageButton repeatImg = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatImg != null) {
      repeatImg.setOnClickListener(this);
    }
    
    // The list view is used without a null check here and in several handlers, so the layout set
    // by setContentView must provide it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    
    boolean gettingTrackInfo;
    // gettingTrackInfo ends up true when the track info dialog was showing or a metadata fetch was
    // interrupted by recreation. In that case the cache age passed to the load below becomes 0.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored title is shown at once instead of waiting for the service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    
    Intent startIntent = getIntent();
    if (startIntent != null) {
      // Stays -1 when the extra is absent.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    
    refreshPending = false;
    
    // If the manager service is already loading or expanding, its broadcast will deliver the
    // playlist, so nothing new is started. Otherwise the list is either requested from the manager
    // or built directly.
    if (!Audio461448_PlaylistManager.isLoadingOrExpanding(this)) {
      // set up list data
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio461448_track_types, R.array.Audio461448_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // load playlist from cached data
        long timeoutMilliSecs = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        // Example: a fresh start with no dialog passes 86400000 ms (24 hours) as the maximum cache
        // age; with the track info dialog showing or a fetch pending it passes 0. The result
        // arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        loadPlaylistIfStale(timeoutMilliSecs);
      } else {
        // A list that needs no expansion is built synchronously from the four resource arrays with
        // the stored shuffle and repeat modes, then bound to the view at once, so no manager
        // broadcast is involved.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio461448/playlist_36";
        builder = builder.addTracks(this,
          R.array.Audio461448_track_files,
          R.array.Audio461448_track_titles,
          R.array.Audio461448_track_descriptions,
          R.array.Audio461448_track_types);
        // Load mode, id and owner class are set the same way as in expandPlaylist.
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // With no saved state these flags were not restored, so they are computed here; with saved
      // state the restored values stand.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio461448_track_types, R.array.Audio461448_track_files);
      }
      // task may have just finished
      if (Audio461448_PlaylistManager.isExpanding(this)) {
        // Shows the spinner for an expansion that is still running; startRefreshSpinner defers it
        // if the menu does not exist yet.
        startRefreshSpinner();
      }
    }
    
    // Set the hardware buttons to control the music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // load ads
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    // Save rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // Only the rotation at creation time is stored.
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // -1 makes applyThemeColors derive the colours from the toolbar theme; onToolbarSwatchReady
    // later re-applies them with a real swatch.
    applyThemeColors(-1);
  }
  
  /**
   * Pairs with onStop. The service bind and the three local receivers exist only between the two
   * calls, and each registration is guarded so that a receiver already held is not registered
   * twice. updatePlaybackUi runs before the bind completes, so the controls show the idle state
   * until onServiceConnected refreshes them.
   */
  @Override
  public void onStart() {
    super.onStart();
    // bind to audio service
    playerType = PodcastPreferences.getPlayerType(this);
    // BIND_AUTO_CREATE creates the service if needed; audioConnection then receives it and sets
    // serviceBound.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // register audio service receiver
    if (audioServiceReceiver == null) {
      // create intent receiver for audio service
      IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
      filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
      filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
      filter.addAction("com.TorteTro.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
      // process reach them.
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    // register set ringtone service receiver
    if (setRingtoneReceiver == null) {
      // create intent receiver for set ringtone service
      IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Receives the outcome broadcasts of SetRingtoneService, which setAsSound starts.
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    // register playlist manager service receiver
    if (playlistManagerReceiver == null) {
      // create intent receiver for playlist manager service
      IntentFilter filter = new IntentFilter(
        "com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.TorteTro.Audio461448.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The manager reports load, expand, save and error outcomes with these actions;
      // PlaylistManagerReceiver handles them.
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }
  
  /**
   * Broadcasts sent while the activity was stopped were missed because the receivers were
   * unregistered, so the manager's stored status is checked instead. After an expansion, another
   * expansion is started; after a save, the saved file is loaded again with a 24 hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // set up list data
    if (playlistExpandable) {
      AdManager.refresh();
      // playlist might have just been loaded or expanded
      PlaylistStatus status = Audio461448_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }
  
  /**
   * Scrolls to the index that saveScrollPosition stored in the activity's private preferences, or
   * to the top when none was stored.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * The scroll position is saved on every pause, so it survives both recreation and later visits.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingConfig = false;
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  /**
   * The playlist is saved before the service is unbound. The cached title view and seek bar are
   * dropped so that the next updatePlaybackUi or setTrackTitle looks them up again. The spinner is
   * stopped because no receiver remains to stop it.
   */
  @Override
  public void onStop() {
    super.onStop();
    
    // save playlist
    if (playlistExpandable && !Audio461448_PlaylistManager.isSavingOrExpanding(this)) {
      // A running expansion already asked the manager to save its result, so no second save is
      // started over it.
      savePlaylist();
    }
    
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    
    // unbind from audio service
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false; // allow rebinding
    }
    // unregister audio service receiver
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // unregister set ringtone service receiver
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    // unregister playlist manager receiver
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }
  
  /**
   * onSaveInstanceState has already parcelled any pending item by this point, so clearing it here
   * does not lose a fetch that a recreated activity should resume.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Keys must match the ones read in onCreate, including the spelling LastBad7Html. The scroll
   * offset is written only while the track info view is showing; otherwise onCreate falls back to
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollViewer = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewer != null) {
        trackInfoScrollY = scrollViewer.getScrollY();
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The share item is pinned to the toolbar with its icon when shareMenuEnabled is on, and removed
   * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
   * stored so that the spinner methods can expand or collapse its action view. A spinner requested
   * earlier starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
    
    // add in any appended menus
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  /**
   * Runs each time showDialog is called for an id. Id 2 fills the track info view from the
   * trackInfo fields. Id 3, the progress dialog, starts the metadata fetch for
   * pendingTrackInfoItem, and closes itself when there is nothing to fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title falls back to the track_has_no_title string instead of hiding the row.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional row below follows one rule: heading, divider and text are all shown when
        // the value is non-empty, and all set to GONE otherwise, so no heading is left without its
        // text.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posting defers the scroll until the view has handled the newly set text, so the
            // offset applies to the filled description.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Picks the fetch by item kind. A live stream with a new uri uses TrackLoader, and a live
      // stream that matches lastBadHtml opens the info dialog with empty metadata. An asset uses
      // AssetInfoTask on an opened file descriptor, and anything else uses StreamInfoTask on the
      // uri. Every listener ends in showTrackInfo, which closes this dialog and opens id 2.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo2 info) {
                Audio461448.this.showTrackInfo(item, info);
              }
            };
            TrackLoader task = new TrackLoader(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        pendingTrackInfoItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(TrackInfo2 info) {
            Audio461448.this.showTrackInfo(item, info);
          }
        };
        // Assets are resolved inside the playlist folder; for example, folder "music" and uri
        // "intro.mp3" open "music/intro.mp3". A null playlist falls back to the fixed playlist id
        // as the folder, and an empty folder leaves the uri unchanged.
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          trackInfoTask = task;
          try {
            String assetPath = item.uri;
            String folder = (playlist != null) ? playlist.folder : "Audio461448/playlist_36";
            if (folder != null && !"".equals(folder)) {
              assetPath = folder + "/" + assetPath;
            }
            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
            task.execute(new AssetFileDescriptor[]{assetFd});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(listener);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no item to fetch, the progress dialog is closed the same deferred way.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Marks the submenu entries that match the current modes each time the menu opens, so changes
   * made with the bottom buttons are reflected.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu shuffle_mode = menuItem.getSubMenu();
      if (shuffle_mode != null) {
        MenuItem checkedItem = shuffle_mode.findItem(
          getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeat_mode = menuItem.getSubMenu();
      if (repeat_mode != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selection = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            selection = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selection = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = repeat_mode.findItem(selection);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    // add in any appended menus
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Shuffle choices leave handled false, so they also reach the superclass; repeat choices count
   * as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        // The stop action name comes from the bound service; the item counts as handled even when
        // no service is bound.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Refresh re-runs the expansion of the resource list through the manager. The scroll
      // position is saved first so that refreshList can restore it when the expanded list arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio461448");
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Builds the shared text. With no loaded track, it describes the selected playlist item.
      // With one, it uses the service's now playing text unless that is the no_track string, then
      // appends the uri of a remote item after a space. If the text is still empty, the
      // listening_to string with the app name is used.
      case R.id.share:
        String nowPlayingText = "";
        if (audioService == null || !audioService.hasTrack()) {
          // not playing, what is selected?
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlayingText = buildTrackLabel(audioItem);
          }
        } else {
          String statusText = audioService.getNowPlayingText();
          if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, statusText);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.isRemote()) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
              }
              nowPlayingText += audioItem.uri;
            }
          }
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
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * The manager service reads the playlist from its static loaded-playlist slot, so that slot is
   * filled before the SAVE intent is sent. The file name matches the one used for loading.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.TorteTro.Audio461448.PlaylistManager.action.SAVE", null,
      Audio461448.this, Audio461448_PlaylistManager.class);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461448_playlist.json");
    Audio461448_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Asks the manager service to load the saved playlist file if it is younger than the given age.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * triggers expandPlaylist.
   */
  private void loadPlaylistIfStale(long timeoutMilliSecs) {
    Intent intent = new Intent("com.TorteTro.Audio461448.PlaylistManager.action.LOAD", null, this,
      Audio461448_PlaylistManager.class);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461448_playlist.json");
    intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliSecs);
    startService(intent);
  }
  
  /**
   * Places an empty playlist with the current id, modes and owner class in the manager's slot,
   * then passes the resource array ids so the service can fill it. SAVE_AFTER_EXPANDING is set, so
   * no separate save request follows. The spinner started here is stopped by PLAYLIST_EXPANDED, or
   * by an ERROR broadcast whose status is ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.TorteTro.Audio461448.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio461448_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio461448/playlist_36";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio461448_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio461448_track_files);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio461448_track_titles);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio461448_track_descriptions);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio461448_track_types);
    intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461448_playlist.json");
    intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }
  
  /**
   * Stores the first fully visible row, falling back to 0 when none is fully visible (for instance
   * with an empty list). When a playlist exists, it also stores the player state and current
   * index. commit writes synchronously.
   */
  private void saveScrollPosition() {
    // save list position for next time
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }
  
  /**
   * The adapter is created once and afterwards only given the new playlist. Auto-play then needs
   * both a playlist and a bound service. A pending AutoPlayTrack plays if the service is stopped,
   * or is paused on another playlist, and is consumed either way; refreshPending does the same
   * with track 0. With neither pending, the method returns early.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    
    // set list adapter
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio461448));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // apply saved scroll position
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      // Example: autoPlayTrack 2 while the service is paused on this same playlist plays nothing,
      // yet autoPlayTrack is still reset to -1 so later refreshes do not retry it.
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylistPlaying
          = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused()) {
          if (!isSamePlaylistPlaying) {
            playTrack(autoPlayTrack);
          }
        }
        autoPlayTrack = -1;
      } else if (refreshPending) {
        boolean isSamePlaylistPlaying
          = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused()) {
          if (!isSamePlaylistPlaying) {
            playTrack(0);
          }
        }
      } else {
        return;
      }
      refreshPending = false;
    }
  }
  
  /**
   * Play hands the activity's playlist to the service and starts it at the current index, or at 0
   * without a playlist. Prev and next drive the service only when it holds this playlist;
   * otherwise they just move the selection in the local playlist and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // make sure audio service uses the current playlist
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // start playing
          Intent intent = new Intent(audioService.getPlayAction(), null, Audio461448.this,
            audioService.getClass());
          intent.putExtra("com.TorteTro.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio461448");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio461448.this,
            audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio461448.this,
            audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio461448.this,
            audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio461448.this,
            audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes and confirms the change with a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
  }
  
  /**
   * loadRepeatMode returns null only when no preferences object is available, and yields OFF when
   * nothing was stored. The playlist and service values are therefore consulted only in that null
   * case.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // check preferences first
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      // check playlist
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
  
  /**
   * Applies the mode to the service, the local playlist, the indicator and the stored preference
   * in one step, so all four agree. Menu choices pass a null message and show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain icon in the secondary colour, ONE_TRACK the single-repeat icon in the
   * primary colour, and ALL_TRACKS the plain icon in the primary colour. The final SRC_IN filter
   * decides the visible tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Same precedence as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, wins unless
   * no preferences object is available.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // check preferences first
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      // check playlist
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
  
  /**
   * Turning shuffle on reshuffles the activity's playlist and the service's playlist. The
   * service's list is left alone when it already has the same order as the activity's, so the two
   * are not shuffled apart. Switching to SEQUENTIAL only changes the mode fields; nothing is
   * reordered here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      boolean shufflePlaylist = true;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (audioPlaylist.hasSameOrder(playlist)) {
            shufflePlaylist = false;
          }
        }
        if (shufflePlaylist) {
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and only tints it with the primary colour; SEQUENTIAL
   * resets the icon and uses the secondary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton sequentialImg = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (sequentialImg != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          sequentialImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          sequentialImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          sequentialImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      sequentialImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Called after the playlist or service changes, so the indicators show the modes that
   * getShuffleMode and getRepeatMode now resolve.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Modes are written with name(), so valueOf reads them back. A stored string that is not a
   * constant name would make valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }
  
  /**
   * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
   * preferences that hold the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.TorteTro.AudioActivity", Activity.MODE_PRIVATE);
  }
  
  /**
   * -1 means no swatch was produced. In that case the navigation bar keeps its background and
   * applyThemeColors derives the colours from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int titleTextSwatch, int bodyTextSwatch) {
    if (titleTextSwatch != -1) {
      // set background of bottom navigation layout
      toolbarColor = titleTextSwatch;
      LinearLayout btn_nav_bar = (LinearLayout) findViewById(R.id.music_controls);
      if (btn_nav_bar != null) {
        btn_nav_bar.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyTextSwatch);
  }
  
  /**
   * If the toolbar theme attribute does not resolve (id 0), primaryColor keeps its current value.
   * The secondary colour is derived from the theme and the primary colour, or else equals the
   * primary. Transport buttons and texts get the primary colour and both mode indicators the
   * secondary one, until updateModeIndicators recolours the active modes.
   */
  private void applyThemeColors(int bodyTextSwatch) {
    if (bodyTextSwatch == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        bodyTextSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryColor = bodyTextSwatch;
      }
    } else {
      primaryColor = bodyTextSwatch;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }
    // set color of bottom navigation buttons
    ImageView play_img = (ImageView) findViewById(R.id.play);
    if (play_img != null) {
      play_img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause_img = (ImageView) findViewById(R.id.pause);
    if (pause_img != null) {
      pause_img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title_text = (TextView) findViewById(R.id.track_title);
    if (title_text != null) {
      title_text.setTextColor(primaryColor);
    }
    TextView time_text = (TextView) findViewById(R.id.time_current);
    if (time_text != null) {
      time_text.setTextColor(primaryColor);
    }
    ImageView prev_img = (ImageView) findViewById(R.id.prev);
    if (prev_img != null) {
      prev_img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next_img = (ImageView) findViewById(R.id.next);
    if (next_img != null) {
      next_img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle_img = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle_img != null) {
      shuffle_img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat_img = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat_img != null) {
      repeat_img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(primaryColor);
    }
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Retries loading the ad into the same container when the base class signals a delayed load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // load ads
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Id 3 is an indeterminate progress dialog. Cancelling it cancels the running fetch and removes
   * the dialog, so the next showDialog(3) builds a fresh one and runs onPrepareDialog again. Id 2
   * inflates the track info view for each created dialog and stores it in trackInfoView for
   * onPrepareDialog and onSaveInstanceState.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    
    switch (id) {
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      case 2:
        // inflate View object from XML
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // create the track info dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              // Both ways of closing clear the flag that is saved with the instance state.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
        dialog = builder.create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  /**
   * True only for a non-null uri that differs from lastBadHtml; for example, with lastBadHtml
   * null, any non-null uri counts as new.
   */
  private boolean isNewHtml(String html) {
    boolean isNew = html != null && !html.equals(lastBadHtml);
    return isNew;
  }
  
  /**
   * Can be called from a task listener, so the fetch state is cleared at once and all dialog work
   * is posted to the handler. There, the progress dialog is removed, the fields are filled and the
   * scroll offset is reset. showDialog(2) then triggers onPrepareDialog, which copies the fields
   * into the view.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // remove progress dialog
          Audio461448.this.removeDialog(3);
          prepareTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  private void prepareTrackInfo(AudioItem item, TrackInfo2 info) {
    String statusText;
    // For items that are not live streams, the fetched tags are used when present, and the empty
    // instance otherwise.
    TrackInfo2 tags = info != null && !item.type.isLiveStream() ? info : TrackInfo2.empty();
    // Reference comparison: only the very object returned by empty() counts as no metadata. The
    // stream section is then blank and onPrepareDialog hides it, as for any item that is not a
    // live stream.
    if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
      // Example: item title "Radio" with song title "Tune" gives "Radio", two line separators,
      // then "Tune"; an empty song title leaves just "Radio". The status block shows online or
      // offline depending on whether info.status is non-zero, then current and unique listeners,
      // peak, maximum and bitrate, one per line.
      String separator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title
          + separator + separator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      statusText
        = getString(info.status != 0
        ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + separator
        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
        + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
        + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
        + separator + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      // Without stream metadata, the tag title wins when it is non-empty, and the empty status
      // text hides the stream row.
      trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
      statusText = "";
    }
    trackInfoShoutcast = statusText;
    // Artist, album and year come from a file's metadata. A live stream empties them, so those
    // dialog rows stay hidden and only title, stream status and description are shown.
    trackInfoArtist = tags.artist;
    trackInfoAlbum = tags.album;
    trackInfoYear = tags.year;
    trackInfoDescription = item.description;
  }
  
  /**
   * Before the options menu exists, or when the refresh item was removed, the request is only
   * recorded, and onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }
  
  /**
   * Also drops any recorded request, so a later menu creation does not restart the spinner.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Controls are live only when the service is bound and holds this playlist. The title is taken
   * from the service only when no title view is cached or the current text is missing or no_track,
   * so an error message is kept. A -1 position or duration shows 0:00. While the service is
   * playing, progressRunner is scheduled to tick after 1000 ms.
   */
  private void updatePlaybackUi() {
    // Pick up on the latest audio metadata and show it
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        boolean trackLoaded = audioService.hasTrack();
        if (trackLoaded) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
            // update the activity's track title from the service
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          // restart stopped seek-bar
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunner, 1000L);
          }
        } else {
          // nothing is playing
          seekBar.setProgress(0);
        }
        // The listener is installed on every call. Only user drags act on it: the service seeks
        // only while it holds this playlist, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Change the progress TextView to the user's current drag position
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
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
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Looks up the seek bar again if onStop dropped it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * statusText is updated even when the view is missing, so later checks and the saved state see
   * the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }
  
  /**
   * The blink may have left the text invisible, so it is forced visible; nothing happens before
   * the time view has been looked up.
   */
  private void stopBlinking() {
    if (blinkRunner != null && timeCurrentView != null) {
      blinkRunner.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }
  
  private void setCurrentTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }
  
  private void setTotalTimeText(String timeText) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeText);
    }
  }
  
  /**
   * True when the service holds a playlist that isSamePlaylist matches, whether that playlist is
   * playing, paused or stopped. Receivers and controls use it to ignore playback that belongs to
   * another playlist.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean isPlaying = audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
    return isPlaying;
  }
  
  /**
   * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends by
   * itself on pause or stop, and updatePlaybackUi starts it again.
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // restart finished seek-bar
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunner, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Each entry's item id is the playlist index, and its group id selects the action that
   * onContextItemSelected performs. The track info entry appears only for an existing item, and
   * the ringtone entry only on devices with telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
    if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
      AudioItem item = playlist.getItem(menuItemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhone()) {
        menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19 control download and
   * playback for the row whose index is the item id. Unknown groups and an item id of -1 go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuItemIndex = item.getItemId();
    if (menuItemIndex != -1) {
      Intent intent;
      switch (item.getGroupId()) {
        case 1:
          // set as ringtone
          if (ringtoneEnabled) {
            // Setting a sound needs two grants: first write-settings, prompted through a system
            // screen, then the storage permission inside setRingtoneWithPermission.
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, menuItemIndex);
            } else {
              requestWriteSettingsPermission(1, menuItemIndex);
            }
          }
          break;
        case 2:
          // set as notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, menuItemIndex);
            } else {
              requestWriteSettingsPermission(2, menuItemIndex);
            }
          }
          break;
        case 3:
          // set as alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, menuItemIndex);
            } else {
              requestWriteSettingsPermission(3, menuItemIndex);
            }
          }
          break;
        case 4:
          // share
          if (shareEnabled) {
            // intent stays null unless an item was found, so a failure only shows a toast.
            intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(menuItemIndex);
              if (audioItem != null) {
                String nowPlayingText = buildTrackLabel(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                intent = share;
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
        // The play intent is wrapped in a PendingIntent and handed to the cache service together
        // with the download request, with autoplay on. It carries the track index, the playlist
        // id, the manager prefix and a nested PendingIntent that reloads the saved playlist file.
        // Each PendingIntent gets its own IdGenerator request code, so separate requests are not
        // merged by the system.
        case 11:
          // start playing track and start offline download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              int playRequestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this,
                AudioService.class);
              playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", menuItemIndex);
              playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                Audio461448_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.TorteTro.extra.TITLE", title);
              }
              Intent managerIntent = Audio461448_PlaylistManager.createLoadIntent(this,
                "Audio461448_playlist.json");
              playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
              PendingIntent downloadIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
              if (downloadIntent != null) {
                // When the cache service is not bound, the same request goes out as a DOWNLOAD
                // intent with autoplay on and the PendingIntent attached.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, downloadIntent);
                } else {
                  Intent cacheIntent
                    = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", downloadIntent);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461448");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Queues a download without playback; live streams and items that are not downloadable are
        // skipped.
        case 12:
          // download for offline playing
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri);
              } else {
                intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling works only through a bound cache service; no intent is sent when it is
        // unbound.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        case 15:
          // start playing track
          playTrack(menuItemIndex);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio461448");
          break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds. Auto-resume is turned off and the start position reset before the service action
        // is sent.
        case 16:
          // pause playing
          if (audioService != null) {
            if (playlist != null) {
              boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemIndex);
              if (playing) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // pause audio on service
                intent = new Intent(audioService.getPauseAction(), null, Audio461448.this,
                  audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case 17:
          // stop playing
          if (audioService != null) {
            if (playlist != null) {
              boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemIndex);
              if (playing) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // stop play audio on service
                intent = new Intent(audioService.getStopAction(), null, Audio461448.this,
                  audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        // When the row is playing, the service seeks to 0. In both cases a bound cache service has
        // the size recorded for the row's uri reset to 0, and the list is redrawn only if
        // something changed.
        case 18:
          // rewind track to the start
          if (audioService != null) {
            if (playlist != null) {
              boolean updated = false;
              boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemIndex);
              if (playing) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setSize(playlist.getUri(menuItemIndex), 0);
                }
                updated = true;
              } else {
                if (audioCacheService != null) {
                  audioCacheService.setSize(playlist.getUri(menuItemIndex), 0);
                  updated = true;
                }
              }
              if (updated) {
                // update display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        // Deletes the cached file through the bound cache service, or through a DELETE intent when
        // it is not bound.
        case 19:
          // delete downloaded file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFromCache(audioItem.uri);
              } else {
                intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
        // fetch.
        case 6:
          // track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * 50 is the request code used when opening the write-settings screen. Its result code is not
   * used; canWriteSettings decides instead. When the grant exists and a request is pending, the
   * flow continues to the storage permission step; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      // Permission for ACTION_MANAGE_WRITE_SETTINGS
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingItemIndex != -1) {
          setRingtoneWithPermission(pendingType, pendingItemIndex);
        }
      } else {
        pendingType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Before API 23 the write-settings grant comes at install time, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }
  
  /**
   * The sound type doubles as the permission request code, so onRequestPermissionsResult maps 1, 2
   * and 3 back to ringtone, notification and alarm with the stored index. If a rationale should be
   * shown, a confirm dialog asks first. If the permission is already held, the sound is set at
   * once and the pending request cleared.
   */
  private void setRingtoneWithPermission(final int type, final int menuItemIndex) {
    pendingType = type;
    pendingItemIndex = menuItemIndex;
    if (ContextCompat.checkSelfPermission(Audio461448.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio461448.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain to the user why we need to save files
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              switch (id) {
                case Dialog.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio461448.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  pendingType = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingType = -1;
              pendingItemIndex = -1;
            }
          }
        );
      } else {
        // Request the permission.
        // The result will be received in onRequestPermissionsResult().
        ActivityCompat.requestPermissions(Audio461448.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // Permission already granted
      switch (type) {
        case 1:
          setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingItemIndex = -1;
    }
  }
  
  /**
   * grantResults is empty when the request was cancelled, which counts as denied. The pending
   * request is cleared after every outcome, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result array is empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      
      case 2: {
        // If request is cancelled, the result array is empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      
      case 3: {
        // If request is cancelled, the result array is empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingType = -1;
    pendingItemIndex = -1;
  }
  
  /**
   * Opens the system screen that grants write-settings to this package, with request code 50;
   * declining or cancelling drops the pending request.
   */
  private void requestWriteSettingsPermission(final int type, final int menuItemIndex) {
    pendingType = type;
    pendingItemIndex = menuItemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          switch (id) {
            case Dialog.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.TorteTro"));
              startActivityForResult(intent, 50);
              break;
            }
            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingType = -1;
              pendingItemIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingItemIndex = -1;
        }
      }
    );
  }
  
  /**
   * The same listener serves both buttons and tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch goes to the
   * cancel listener.
   */
  private void showConfirmDialog(final String message,
                                 DialogInterface.OnClickListener positiveButtonClickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, positiveButtonClickListener)
      .setNegativeButton(android.R.string.cancel, positiveButtonClickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }
  
  /**
   * Empty text is ignored. The one Toast is created on first use, and its text is replaced on
   * later calls.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
   * live stream, and, for a ringtone only, a telephony device. Each failure shows its own toast.
   * On success, the item, folder and type go to SetRingtoneService, whose outcome broadcasts reach
   * SetRingtoneReceiver.
   */
  private void setAsSound(int menuItemIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(menuItemIndex)) {
          item = playlist.getItem(menuItemIndex);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(Audio461448.this, SetRingtoneService.class);
              intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(Audio461448.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio461448.this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audio461448.this,
            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio461448.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio461448.this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Assumes a phone when no TelephonyManager is available.
   */
  private boolean isPhone() {
    boolean phone = true;
    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      // devices without telephony cannot use a ringtone
      phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return phone;
  }
  
  private static boolean isExternalStorageMounted() {
    boolean state = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    return state;
  }
  
  /**
   * False when the cache service is unbound or the name is empty; otherwise the service resolves
   * the name to a path and the file is checked on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * On connect, the UI is refreshed and blinking starts if this playlist is paused. The playlists
   * are then reconciled: an empty service gets the activity's list, a service holding the same
   * playlist supplies its own copy for the activity and adapter, and a different playlist is left
   * untouched. Pending auto-play or refresh playback runs last, and then the mode indicators are
   * updated.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to ServiceBinder and the service taken from its reference; the later
      // steps check audioService for null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isCurrentPlaylistPlaying()
        && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          // audio service does not have its own playlist, so share current one
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSamePlaylist(currentPlaylist)) {
            // audio service has an updated version of this playlist
            playlist = currentPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }
        // Pending playback is handled here for the case where refreshList ran before the service
        // was bound and therefore could not act.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      updateModeIndicators();
    }
    
    // Only the flag is cleared; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };
  
  /**
   * Selects the index in the playlist, then needs a row item from the adapter and a bound service
   * object; without either, nothing more happens. When not yet bound, the play intent is also used
   * to bind, so onServiceConnected refreshes the UI; when bound, the UI is refreshed at once.
   * trackTitleView is cleared so the title view is looked up again.
   */
  private void playTrack(int menuItemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(menuItemIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(menuItemIndex) : null;
    if (audioItem != null && audioService != null) {
      // make sure audio service uses the current playlist
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      // start playing
      Intent intent = new Intent(audioService.getPlayAction(), null, Audio461448.this,
        audioService.getClass());
      intent.putExtra("com.TorteTro.extra.TRACK_INDEX", menuItemIndex);
      startService(intent);
      trackTitleView = null;
      // bind service to activity
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }
  
  /**
   * On connect, selects the shared cache file and then calls mergeAndDelete with this activity's
   * own cache file name. On disconnect, the bound flag and the listener are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio461448_cache.dat");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheListener = null;
    }
  };
  
  // Runs when user clicks on an audio file
  @Override
  public final void onTrackClick(int menuItemIndex) {
    // Negative indices, such as a row without a position, are ignored.
    if (menuItemIndex < 0) {
      return;
    }
    playTrack(menuItemIndex);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio461448");
  }
  
  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Only the three RingtoneManager types are accepted; any other value throws.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
  }
  
  /**
   * Example: title "T" with album "A", artist "R" and year "Y" becomes "T (A, R, Y)"; with only
   * artist and year it becomes "T (R, Y)". A remote item then gets a space and its uri appended.
   * With no title, the uri alone is used. The result is always formatted into the listening_to
   * string.
   */
  private String buildTrackLabel(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        boolean hasAlbum = item.album != null && item.album.length() > 0;
        boolean hasArtist = item.artist != null && item.artist.length() > 0;
        boolean hasYear = item.year != null && item.year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String label = title + " (";
          if (hasAlbum) {
            label += item.album;
            if (hasArtist) {
              label += ", " + item.artist;
            }
            if (hasYear) {
              label += ", " + item.year;
            }
          } else if (hasArtist) {
            label += item.artist;
            if (hasYear) {
              label += ", " + item.year;
            }
          } else if (hasYear) {
            label += item.year;
          }
          title = label + ")";
        }
        if (item.isRemote()) {
          nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          nowPlayingText = title;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        nowPlayingText = item.uri;
      }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio461448_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  // syncs the service's playlist and current track with a newly loaded playlist
  private void syncServicePlaylist(Playlist updatedPlaylist) {
    // Both callers assign the new list to playlist first, so the isEqualTo test compares the
    // service's list with the new one. When the two differ and are not the same playlist, the
    // method returns without handing anything to the service.
    if (audioService != null && updatedPlaylist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.logState();
        if (!audioPlaylist.isEqualTo(playlist)) {
          if (!audioPlaylist.isSamePlaylist(updatedPlaylist)) {
            return;
          }
          // The service's index is kept when its item is still the one playing. Otherwise the
          // playing item is searched for in the new list, first by item and then by uri. Example:
          // a track at index 3 that moved to 5 ends with the new list's current index set to 5; a
          // track absent from the new list gives -1, which isValidIndex rejects.
          int trackIndex = audioPlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
            audioService.getCurrentItem())) {
            // set current track index by comparing similarity
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackIndex = updatedPlaylist.indexOf(item);
              if (trackIndex == -1) {
                trackIndex = updatedPlaylist.indexOfUri(item.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (updatedPlaylist.isValidIndex(trackIndex)) {
            updatedPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes over the service's player state before it is installed, and
        // startPosition is reset to 0.
        updatedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(updatedPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Reconciles the cache service's records for every playlist item with the files on disk and with
   * the service's playback state, off the main thread. It returns whether any record changed so
   * that onPostExecute can redraw the list. The loop checks isCancelled for each item, so the
   * cancel in onStop ends it early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    
    Audio461448 activity;
    
    @Override
    protected Boolean doInBackground(Void... args) {
      Playlist currentPlaylist = activity.playlist;
      boolean cacheUpdated = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Both conditions are read once before the loop, so a change during the pass is seen only
        // on the next run.
        boolean mediaMounted = NetworkState.canUseCache();
        boolean connected = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service holds another playlist, items are compared against AudioItem.empty(),
          // so no row matches as playing.
          AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int groupCount = activity.playlist.size();
          for (int i = 0; i < groupCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean itemPlaying = item.isSameTrack(currentItem);
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                // A flagged download whose file is gone, or whose storage cannot be used, is
                // unflagged. An unflagged entry in DOWNLOADED state is flagged when the file
                // exists and reset to NONE when it does not.
                if (cacheItem.downloaded) {
                  if (!(mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(key, false);
                    cacheUpdated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  cacheUpdated = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // When connected, QUEUED items are queued again. PLAYING or STREAMING entries that
                // are not the active item are marked STOPPED.
                if (connected && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING
                  || status == CacheItem.CacheState.STREAMING)
                  && (!playlistPlaying || !itemPlaying)) {
                  // stop streaming or playing because another item is active
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  cacheUpdated = true;
                }
              }
              // The active item gets STREAMING or PLAYING while the service plays, PAUSED while it
              // is paused, and is left unchanged in any other state.
              if (playlistPlaying && itemPlaying) {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  // if its a live stream, set status to STREAMING, otherwise PLAYING
                  newStatus = activity.audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(key, newStatus);
                cacheUpdated = true;
              }
            }
          }
        } else {
          // Without a service, only the file checks run.
          int groupCount = activity.playlist.size();
          for (int i = 0; i < groupCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                if (cacheItem.downloaded) {
                  if (mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(key, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                cacheUpdated = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return cacheUpdated;
    }
    
    @Override
    protected void onPostExecute(Boolean cacheUpdated) {
      // A cancelled task never redraws, and neither does one that changed nothing.
      if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected void onCancelled() {
      
    }
  }
  
  /**
   * Every broadcast is ignored unless the service holds this playlist. A state change updates the
   * controls for the new state and then redraws the list, so the row indicators follow.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.TorteTro.broadcast.STATE_CHANGED".equals(intentAction)) {
        String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
        intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
        
        // valueOf requires the extra to carry an exact PlayerState name.
        switch (AudioService.PlayerState.valueOf(playerStateName)) {
          case Preparing:
            // update the activity's track title from the service
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            // Preparing already shows the pause button and a zeroed position before playback
            // starts.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // A stopped player clears the title unless it already shows no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(intentAction)) {
        // Position updates apply only while a seek bar is cached; onStop drops it.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        // An empty text shows no_track. While the service is stopped, a non-empty text is replaced
        // by a blank title unless the title is no_track, matching the Stopped handling above.
        String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if ((audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.TorteTro.broadcast.ERROR".equals(intentAction)) {
        // An error message becomes the title, and updatePlaybackUi then keeps it because it is not
        // no_track.
        String errorText = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
    
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Whether the service was on this playlist, or had none, is computed before the playlist is
   * replaced. The modes are read first, so the stored preferences win over the loaded list's
   * values. A loaded list is synced to the service, bound, saved back and shown. An expanded list
   * follows the same steps without a save here, because the expand request set
   * SAVE_AFTER_EXPANDING, and the spinner stops either way.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      boolean isSamePlaylistPlaying;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if ("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        isSamePlaylistPlaying = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio461448_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // set loaded playlist
          playlist = loadedPlaylist;
          // restore repeat and shuffle modes set by user
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // set the track index of the audio service to that of the refreshed playlist
          syncServicePlaylist(playlist);
          // bind the loaded list to the view
          refreshList();
          // update shuffle and repeat indicators on UI
          updateModeIndicators();
          savePlaylist();
          if (isSamePlaylistPlaying) {
            // sync active player with reloaded playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // update the activity's track title from the service
          updatePlaybackUi();
          // restart paused state
          if (audioService != null && isCurrentPlaylistPlaying()
            && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // redownload the list
        expandPlaylist();
      } else if ("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        isSamePlaylistPlaying = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // get repeat and shuffle settings
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio461448_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // set expanded playlist
          playlist = loadedPlaylist;
          // restore repeat and shuffle modes set by user
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // set the track index of the audio service to that of the refreshed playlist
          syncServicePlaylist(playlist);
          // bind the expanded list to the view
          refreshList();
          // update shuffle and repeat indicators on UI
          updateModeIndicators();
          if (isSamePlaylistPlaying) {
            // sync active player with reloaded playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
      } else if ("com.TorteTro.Audio461448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
      } else if ("com.TorteTro.Audio461448.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        // Only an ERROR_EXPANDING status stops the spinner; valueOf requires an exact
        // PlaylistStatus name.
        String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
            stopRefreshSpinner();
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }
  
  /**
   * Playback counts only when the service holds this playlist. Exactly one of play and pause is
   * visible, and each button is looked up lazily.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
}
