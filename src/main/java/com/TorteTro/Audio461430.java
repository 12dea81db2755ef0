package com.TorteTro;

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
import android.support.v4.view.MenuItemCompat;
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
 * The activity passes itself to the PlaylistAdapter constructor in refreshList. onTrackClick and
 * onCreateTrackContextMenu are the callbacks PlaylistAdapter declares for row taps and row context
 * menus. onClick serves the transport buttons wired up in onCreate.
 */
public class Audio461430 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // A playlist containing the content to play.
    private Playlist playlist;
    /**
     * Set only by cacheServiceConnection and null until then. While it is null, the download,
     * queue and delete actions fall back to starting AudioCacheService with an intent, cancelling
     * a download does nothing, and CacheSyncTask skips all of its work.
     */
    private AudioCacheService cacheService;

    // The toolbar swatch color.
    private int toolbarColor;

    /**
     * Resource id of the app's name, as returned by AppInfo.getAppNameId. The share actions pass
     * it to AppInfo.getAppName to build the fallback text used when a description comes out empty.
     */
    int appNameId = -1;

    // The permission request that is waiting to be completed.
    private int pendingPermissionRequest = -1;

    // This index is used for setting the ringtone, notification, or alarm.
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then kept, so each later shuffle or repeat message
     * replaces the text of the same Toast before it is shown again.
     */
    private Toast toast = null;

    // The accent color used for the music controls.
    private int accentColor = 0xdfffffff;

    // Separate accent color for the shuffle and repeat indicators.
    private int secondaryColor = 0xdfffffff;

    // Set after we've bound to the AudioService.
    private boolean serviceBound = false;

    // Set when we've bound to the cache service.
    private boolean cacheServiceBound;

    // Set if we've started binding to the AudioService so we don't start binding twice.
    private boolean bindRequested = false;

    // Enable context menu items.
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags is checked twice: once when the row's context menu is built and again
     * when an entry is picked. Clearing one therefore both hides the entry and ignores a stale
     * selection. The ringtone entry also needs hasTelephony().
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu between two outcomes: pinning the share item as an
     * always-visible action with its own icon, or removing it from the menu.
     */
    private boolean showShareAction = true;

    // Handles broadcast messages from AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Handles broadcast messages from SetRingtoneService.
    private SetRingtoneReceiver ringtoneReceiver;

    // Handles broadcast messages from PlaylistManager.
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager for registering/unregistering broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;

    // Used for synchronizing our playlist with the cache.
    private CacheSyncTask cacheTask;

    // The track info view that is contained within the dialog.
    private View trackInfoView;

    // The scroll position of the track info dialog.
    int trackInfoScrollY;

    // The dialog box title.
    String trackInfoTitle;

    // The track album information. Shown only if not empty.
    String trackInfoAlbum;

    // The track artist information. Shown only if not empty.
    String trackInfoArtist;

    // The track year. Shown only if not empty.
    String trackInfoYear;

    // The track Shoutcast metadata. Shown only if not empty.
    String trackInfoShoutcast;

    // The track description, which can be empty depending on the track.
    String trackInfoDescription;

    // The AudioItem that we're getting info for.
    AudioItem trackInfoItem;

    // AsyncTask used to get detailed info about the selected media track.
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewBadUrl before a live stream's details are fetched. When the stream's uri
     * equals this value, the dialog opens with empty details instead of starting a TrackLoader.
     * The value survives recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadUrl;

    // If set, the user can refresh the playlist and there's a Refresh action.
    private boolean playlistExpandable;

    // These variables are used to restore the state of the activity.
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no autoplay index is pending, the first track (index 0) is played once both
     * the playlist and the service are available. onServiceConnected and refreshList clear it
     * after acting on it, and onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance when the activity is kept across a
     * configuration change, and set false again in every onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the Refresh action only while the options menu has one. It stays null before the menu
     * is created and whenever needRefreshAction is false, so start/stopRefreshAnimation check it
     * before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu starts it once refreshMenuItem is set, and the flag is saved in the
     * instance state so a rotation in mid-refresh keeps it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its Refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is not found. It is saved
     * under "StatusText" and compared with the no-track string before the title is cleared or
     * replaced.
     */
    private String statusText;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
     * details only while it is set, and onSaveInstanceState reads the dialog's scroll offset only
     * then.
     */
    boolean showingTrackInfo;

    // Called when the audio service is ready for use.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the binder is a ServiceBinder; any other binder type would throw
            // ClassCastException. The checks below still test audioService for null after this
            // assignment.
            Audio461430.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs as soon as the service is known, so the seek bar, times, title and play/pause
            // buttons reflect what the service is already doing, for example a track that kept
            // playing while the activity was away.
            Audio461430.this.updateSeekBar();
            // If we're paused, start the blinker.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // If the service already has a playlist, see if it's the same as
            // this activity's playlist. If so, replace this activity's playlist
            // with the service's. If there's no playlist in the service,
            // use this activity's playlist with the service.
            if (Audio461430.this.playlist != null && audioService != null) {
                // Reconciles the two lists in three cases. A non-empty service list that
                // isSamePlaylist with ours replaces ours, so both sides share one object and its
                // current index. A non-empty but different service list is left alone on both
                // sides. An absent or empty service list is replaced by ours.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio461430.this.playlist.isSamePlaylist(serviceList)) {
                        Audio461430.this.playlist = serviceList;
                        // Adopting the service's list also resets its start position and turns
                        // auto-resume off. The same pair of calls appears in playTrackAt and in
                        // the pause, stop and restart context actions.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted list so the rows show the
                        // service's current index and order.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio461430.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // From here on the service plays from this activity's list object.
                    audioService.setPlaylist(Audio461430.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the launching intent's "AutoPlayTrack" extra wins over
                // startPlaybackPending. Both are cleared after use so playback starts only once.
                // This runs only when the activity already had a playlist; otherwise refreshList
                // handles it when the playlist arrives.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Runs even with no playlist, because getShuffleMode and getRepeatMode read the stored
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    // Called when the cache service is ready for use.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Keeps the service taken from the binder and marks it bound. From now on, the
            // context-menu download actions call it directly instead of sending intents.
            Audio461430.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio461430_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceTask = null;
        }

    };

    /**
     * These view references start null and are looked up lazily where they are first needed.
     * onStop sets trackTitleView and seekBar back to null so that the next use looks them up
     * again.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheApi serviceTask;
    /**
     * Phase of the blink: false means the next tick hides the current time, and true means the
     * next tick shows it.
     */
    private boolean blinkVisible = false;

    // Controls the blinking of the current time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time text between visible and invisible. Starting from
        // blinkVisible false, the first tick hides the text and sets the flag to true, the second
        // tick shows it again, and so on. startBlinking runs this while paused, and stopBlinking
        // leaves the text visible.
        @Override
        public void run() {
            // The view may not have been looked up yet. In that case the tick does nothing and the
            // phase does not advance.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created together with the activity, so it posts to the activity's thread. showTrackInfo and
     * the error paths in onPrepareDialog use it to run dialog changes there.
     */
    private final Handler mainHandler = new Handler();

    // Used for updating the progress bar.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads the position once and shows it on the seek bar and the current-time text. It
            // reposts itself one second later while the service is playing, so the ticks stop by
            // themselves after a pause or stop. updateSeekBar starts the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the text then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // If we're playing, keep updating the seekbar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    // Audio service that manages the media player.
    private AudioService audioService;

    // The display rotation when the activity was created.
    private int lastRotation = -1;

    /**
     * A color of -1 means none was given. The accent then becomes the toolbar theme's primary
     * color, or keeps its field default when the theme attribute cannot be resolved; any other
     * value becomes the accent directly. The secondary color starts equal to the accent and is
     * replaced by the theme's secondary color for that accent when the theme resolves. The play,
     * pause and skip buttons, the title and both time texts get the accent, while the shuffle and
     * repeat indicators get the secondary color.
     */
    private void applyThemeColor(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarSwatchColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeAttr));
                accentColor = toolbarSwatchColor;
            }
        } else {
            accentColor = toolbarSwatchColor;
        }

        secondaryColor = accentColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeAttr),
                    accentColor);
        }

        // Apply color to drawables.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each drawable's shape (its alpha) and replaces its color with the given
            // one, so the icon is tinted uniformly.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The result decides whether the ringtone, notification and alarm actions may go straight to
     * the storage-permission step; false sends them through requestWriteSettingsThenSet first.
     * Releases before API 23 always return true.
     */
    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean canWriteSettings;
        if (sdkVersion >= 23) {
            // WRITE_SETTINGS has to be granted by the user in a separate settings screen.
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps run in a fixed order. The controls are inflated and wired, the list view and
        // layout manager are created, saved state is restored, the launching intent is read, and
        // the playlist is built or requested. The theme colors are applied last, because
        // applyThemeColor looks up the inflated controls.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461430_activity_title);

        // Inflate the music controls and hook up the control buttons.
        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls layout into the stub. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            container.setInflatedId(View.NO_ID);
            if (container.inflate() == null) {
                container.setVisibility(View.GONE);
            }
        }
        // The button fields are filled lazily here and again in updatePlayPauseButtons, so either
        // place may run first.
        if (Audio461430.this.playButton == null) {
            Audio461430.this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (Audio461430.this.playButton != null) {
            Audio461430.this.playButton.setOnClickListener(Audio461430.this);
        }
        if (Audio461430.this.pauseButton == null) {
            Audio461430.this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (Audio461430.this.pauseButton != null) {
            Audio461430.this.pauseButton.setOnClickListener(Audio461430.this);
        }
        // The skip, shuffle and repeat buttons are not kept in fields; onClick tells them apart by
        // view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio461430.this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio461430.this);
        }

        // recyclerView is used here and in several later methods without a null check, so the
        // layout must contain R.id.recycler. setHasFixedSize tells the RecyclerView that changes
        // to its items do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label's string id has not been read yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the restored state still holds the item whose details were being
        // fetched. The playlist load below then uses a maximum age of 0 instead of one day.
        boolean pageCached = false;
        if (savedInstanceState != null) {
            // Each key here is written by onSaveInstanceState under the same name. Strings that
            // were never saved come back as null, and the scroll offset defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                pageCached = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A valid index is played once the service and the
            // playlist are both ready, by onServiceConnected or by refreshList.
            autoPlayTrackIndex = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }

        startPlaybackPending = false;

        // When the manager is neither loading nor expanding, this activity decides now how to
        // obtain the playlist. Otherwise the manager's pending broadcast delivers it.
        if (!Audio461430_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is obtained through the manager service and arrives
            // asynchronously. A non-expandable one is built here from the four track resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461430_track_types, R.array.Audio461430_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a one-day maximum age unless we're restoring the track info.
                boolean loadSynchronously = !showingTrackInfo && !pageCached;
                // The age is 24 * 60 * 60 * 1000 = 86,400,000 milliseconds. The answer arrives
                // later in PlaylistManagerReceiver: PLAYLIST_LOADED replaces the list, and
                // PLAYLIST_NOT_LOADED triggers expandPlaylist.
                loadPlaylistIfStale(loadSynchronously ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The list built in expandPlaylist gets the same id. The same string is also the
                // asset folder that onPrepareDialog uses when there is no playlist.
                expander.id = "Audio461430/playlist_2";
                // addTracks returns the expander that carries the tracks, and the modes and owner
                // are set on that returned object before build is called.
                Playlist.PlaylistExpander expander2 = expander.addTracks(this,
                        R.array.Audio461430_track_files,
                        R.array.Audio461430_track_titles,
                        R.array.Audio461430_track_descriptions,
                        R.array.Audio461430_track_types);
                expander2.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so the new list starts in
                // the modes the user last chose.
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                // refreshList also handles a pending autoplay, but only when audioService is
                // already set; otherwise onServiceConnected does it.
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed now; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461430_track_types, R.array.Audio461430_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding the playlist, show the refresh progress.
            if (Audio461430_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(
                R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the rotation the activity was created in.
            lastRotation = display.getRotation();
        }
        // Runs last because it looks up the control views inflated above; -1 asks it to derive the
        // colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // There are two managed dialogs: id 2 shows the track details, and id 3 is the spinner
        // shown while they are fetched. Android creates each one once, reuses it on later
        // showDialog calls and calls onPrepareDialog before every show. removeDialog(3) discards
        // the spinner so that the next request builds a new one.
        Dialog dialog;
        switch (id) {
            case 2:
                // Create a custom track info view.
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new details view replaces the field each time dialog 2 is created;
                // onPrepareDialog fills whichever view is current.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The dialog is dismissed either way. The flag goes false, so
                                // later state saves and onPrepareDialog treat the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio461430.this.showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // No progress value is ever set, so the spinner runs until showTrackInfo or an
                // error path removes the dialog.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Backing out of the spinner cancels the lookup, with interruption
                        // allowed, and forgets the item. removeDialog makes the next showDialog(3)
                        // create a fresh dialog and start a new lookup in onPrepareDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the ids that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    /**
     * Returned as the analytics activity type, and lower-cased by getEventName.
     */
    private static final String EVENT_NAME_BASE = "Audio";

    private static String getEventName() {
        // For "Audio" this gives "audio_event".
        String name = EVENT_NAME_BASE.toLowerCase();
        return (name + "_event");
    }

    /**
     * If the menu already has the Refresh item, its action view is expanded now. Otherwise the
     * request is stored in startProgressWhenReady, and onCreateOptionsMenu repeats this call once
     * the item exists.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // The options menu hasn't been created yet.
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Clearing startProgressWhenReady as well means a menu created afterwards does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBound only turns true in the connection callback, so bindRequested prevents a
        // second bind in the gap between bindService and that callback. onStop resets both flags
        // after unbinding.
        if (!serviceBound && !bindRequested) {
            // If we're not bound or we haven't started binding, bind.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not already running. The action and
            // the player type extra travel with the bind intent.
            Intent intent = new Intent(
                    "com.TorteTro.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Create the receivers.
        if (audioServiceReceiver == null) {
            // Receives the state, title, position, track and error broadcasts from AudioService.
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls all three, so every start registers them exactly once.
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null){
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Receives the manager's load, save, expand and error results for this activity's
        // playlist.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.TorteTro.Audio461430.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Start the progress bar updates.
        updateSeekBar();
    }

    /**
     * onReceive has an empty body, so any broadcast delivered here is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onStop() {
        // Gives up what onStart acquired and resets the bind flags and receiver fields to the
        // values onStart tests, so the next start binds and registers again.
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio461430_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands this activity's list to the manager to be written to
            // Audio461430_playlist.json. This is skipped when the manager reports it is already
            // saving or expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt the worker, and the loop in doInBackground checks
            // isCancelled before each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Both flags go false so that the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Destroy the receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The next use looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // -1 means no swatch, and the control bar background is left as it is. If foregroundColor
        // is also -1, applyThemeColor derives the colors from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels any running detail lookup and drops the item and service references before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(
                R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461430_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME_BASE;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown items, so they reach the base class. The repeat items
        // count as handled only when a playlist exists.
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.stop:
                // Sends the service its own stop action as a startService intent; nothing happens
                // when the service is not set.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Builds the share text from the most specific source available. First choice is
                // the service's now-playing text, skipped when empty or equal to the no-track
                // string, plus a space and the uri for a remote item. Next is a description of the
                // playlist's current item, and last the app's name. For a now-playing text "T" and
                // a remote uri "U", the result is the listening_to string formatted with "T",
                // followed by " U".
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // Always answers with the no-current-track toast, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshList can return to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461430");
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat is off.
                if (playlist != null) {
                    // A null message means no toast is shown.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat list.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat single.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Sequential.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // Shuffle.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row, the playlist's player state and its current index are
        // stored on every pause.
        saveListPosition();

        // Cleared here; only onRetainCustomNonConfigurationInstance sets it again.
        retainedForConfigChange = false;
    }

    // Called when an activity we launched exits.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsThenSet uses for the system write-settings
        // screen. The result code is not consulted; instead the permission is checked again
        // directly. When it is granted, the remembered action moves on to the storage-permission
        // step; otherwise the pending action is dropped.
        if (requestCode == 50) {
            // We launched the screen that lets the user grant permission
            // to write settings, so check whether it was granted.
            if (canWriteSettings()) {
                // If we were awaiting a permission request, fire it off.
                if (pendingPermissionRequest != -1 &&
                        pendingItemIndex != -1) {
                    ensureStoragePermissionThenSet(
                            pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // Clear out the pending items so we can receive another selection.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
        // ensureStoragePermissionThenSet. An empty grantResults array, which Android delivers when
        // the request is interrupted, counts as denied. The pending pair is cleared afterwards for
        // every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    // Handles button presses.
    @Override
    public void onClick(View view) {
        int id;

        if (view != null) {
            id = view.getId();
            // Hands this activity's list to the service and starts the play action at the list's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // The intent contains the selected track we want to play first.
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461430");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service does the skipping. Otherwise only
                // the activity's cursor moves and the rows are redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    // Skip backward.
                    Intent backIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // Skip forward.
                    Intent fwdIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(fwdIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the stored mode, so it flips relative to the last saved
                    // choice.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle between off, repeat one, and repeat list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                // the new mode each time. The options menu instead sets a mode directly, without a
                // toast.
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

    // Given an audio item, returns a rich description of the item.
    private String describeItem(AudioItem item) {
        // Appends whichever of album, artist and year are non-empty, in parentheses,
        // comma-separated and in that order. Title "T" with album "A", artist "R" and year "Y"
        // gives "T (A, R, Y)"; with only year "Y" it gives "T (Y)". A remote item adds a space and
        // its uri. Without a title the uri alone is used, and a null item gives an empty
        // description. The result always passes through the listening_to format string.
        String itemText = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                itemText = title;
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    // Returns the formatted time as a string.
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Second step of setting a sound. The request code (1 ringtone, 2 notification, 3 alarm) and
     * the row are remembered first, because a permission prompt finishes later in
     * onRequestPermissionsResult. Without WRITE_EXTERNAL_STORAGE, it either shows an explanation
     * first, when Android says one is due, or asks at once. With the permission, the sound is set
     * immediately and the pending pair is cleared.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Only the positive button continues. The same listener also
                                // serves the Cancel button, which lands in the else branch.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio461430.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionRequest);
                                } else {
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The requestCode doubles as the permission request code, so the answer maps back to
            // the same sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step when WRITE_SETTINGS is not granted. After the user agrees, the system
     * write-settings page for this package opens with request code 50. onActivityResult then
     * re-checks the permission and continues with ensureStoragePermissionThenSet. Declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.TorteTro"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener is attached to both OK and Cancel, so callers compare which with
     * BUTTON_POSITIVE. The cancel listener covers dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Sets the selected track as a ringtone (1), notification sound (2) or alarm sound (4).
    private void setSound(int itemIndex, int soundType) {
        // The checks run in order, and each failure ends with its own toast: storage mounted,
        // playlist present, index valid and item present, item not a live stream, and a phone
        // radio for a ringtone. Only then is SetRingtoneService started with the item, the
        // playlist's folder and the sound type. SetRingtoneReceiver listens for its RINGTONE_SET
        // and ERROR broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName turns the type into the text for the toast, for example
                        // TYPE_ALARM into the alarm_sound string.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone needs a phone radio. Notification and alarm sounds are allowed
                    // without one.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types, and any other value throws
     * IllegalArgumentException. Its callers in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored. Any other index goes to playTrackAt, which itself checks
        // that the adapter has an item there.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461430");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and its item id carries the row index, which onContextItemSelected reads back.
        // Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row with no item gets a generic header and no details entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateTrackContextMenu; -1 is left to the base
        // class.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows the spinner dialog. The lookup itself is started by
        // onPrepareDialog for id 3, and showTrackInfo later replaces the spinner with the details.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;

                    // Show a progress spinner while the track info is retrieved.
                    showDialog(3);
                }
            }
            return true;
        }

        boolean played = false;
        Intent intent = null;

        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm share one chain: the write-settings page first
                // when that permission is lacking, then storage permission, then setSound. For
                // example, on API 23 without write-settings permission, picking the alarm entry
                // for row 4 stores code 3 and index 4 and opens the settings page. Once permission
                // is granted, onActivityResult resumes with ensureStoragePermissionThenSet(3, 4).
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, listIndex);
                    } else {
                        requestWriteSettingsThenSet(1, listIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, listIndex);
                    } else {
                        requestWriteSettingsThenSet(2, listIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, listIndex);
                    } else {
                        requestWriteSettingsThenSet(3, listIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // An empty description falls back to the app's name. A null playlist or item
                    // only shows an error toast.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    // Only downloadable, non-live items qualify. A play intent for this row is
                    // wrapped in a PendingIntent and handed to the cache service, to be fired when
                    // the download completes. The intent carries the playlist id, the manager's
                    // preferences prefix, the title, and a PendingIntent that asks the manager to
                    // load Audio461430_playlist.json.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one with the same action. Android would otherwise
                        // return that earlier one with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.TorteTro.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461430_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio461430_PlaylistManager.createLoadIntent(this,
                                "Audio461430_playlist.json");
                        // The load PendingIntent also gets its own fresh request code.
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound, it gets the PendingIntent directly.
                            // Otherwise the same request goes to it as a DOWNLOAD intent, with the
                            // autoplay flag and the intent as extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // The cache service isn't bound to this activity.
                                intent = new Intent(
                                        "com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            // Counted as played for analytics, even though playback only starts
                            // after the download.
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same as above but without playback: the download is queued directly when
                        // the service is bound, and otherwise sent as a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; this case has no intent fallback.
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both codes simply play the row.
                playTrackAt(listIndex);
                played = true;
                break;
            case 16:
                // Pause the track if it's the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    // Acts only when the service holds this list and the row is its current track;
                    // other rows are ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop the track if it's the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Restart the track from the beginning.
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    // The current track is also rewound with seekTo(0). The cached size is reset
                    // to 0 whenever the cache service is bound, and the rows are redrawn when
                    // either of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(listIndex), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(listIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        // Deletes directly through the bound cache service, or sends a DELETE
                        // intent when it is not bound.
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.TorteTro.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Logs one Play analytics event for the play entries and a started download-and-play.
        if (played) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio461430");
        }
        // Every recognized group is reported as handled, even when its action was skipped.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs whenever Android recreates the menu, so the share and refresh decisions are taken
        // again from the current flags.
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshMenuItem is captured only here, and a refresh requested before this point is
            // replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Make sure there's no Refresh action button.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflate, menu, true);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields, which fillTrackInfo sets or saved state
        // restores. Dialog 3 starts the lookup that produces them.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Artist, album, year, stream details and description each have a heading, a rule
                // and a text view. The three are shown together when the value is non-empty and
                // all hidden otherwise. A track without a title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    // The dialog box title.
                    TextView titleWidget = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleWidget != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleWidget.setText(trackInfoTitle);
                        } else {
                            titleWidget.setText(R.string.track_has_no_title);
                        }
                    }

                    // The track artist.
                    View labelWidget = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentWidget = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setText(trackInfoArtist);
                            contentWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setVisibility(View.GONE);
                        }
                    }

                    // The track album.
                    labelWidget = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    contentWidget = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setText(trackInfoAlbum);
                            contentWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setVisibility(View.GONE);
                        }
                    }

                    // The track year.
                    labelWidget = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    contentWidget = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setText(trackInfoYear);
                            contentWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setVisibility(View.GONE);
                        }
                    }

                    // The track Shoutcast metadata.
                    labelWidget = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentWidget = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setText(trackInfoShoutcast);
                            contentWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setVisibility(View.GONE);
                        }
                    }

                    // The track description.
                    labelWidget = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    contentWidget = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setText(trackInfoDescription);
                            contentWidget.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelWidget != null) {
                            labelWidget.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (contentWidget != null) {
                            contentWidget.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the lookup by item type. A live stream uses TrackLoader unless its uri
                // equals lastBadUrl, an asset opens its file descriptor for AssetInfoTask, and
                // anything else goes to StreamInfoTask. The listener given to each task calls
                // showTrackInfo with the result.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadUrl(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            TrackLoader trackLoader = new TrackLoader(callback);
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = audioItem.uri;
                                // An asset path is the playlist folder plus the item's uri: folder
                                // "F" and uri "a.mp3" open "F/a.mp3". An empty or null folder
                                // opens the uri as it is, and without a playlist the folder is
                                // "Audio461430/playlist_2".
                                String folder = (playlist != null) ? playlist.folder : "Audio461430/playlist_2";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // spinner removed. The removal is posted, so it happens after the
                                // current dialog preparation returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }

                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed by the same posted step.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }

                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display of the menu, checks the radio entries that match the stored shuffle
        // and repeat modes. An unknown repeat mode leaves OFF checked.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                modeItem = subMenu.findItem(shuffleId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are affected. A manager status of EXPANDED re-runs the
        // expansion, SAVED reloads the file if it is no older than 86,400,000 ms (one day), and
        // any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461430_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being recreated for a configuration change. The base class's
        // retained object is returned unchanged.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the same keys that onCreate reads. The item being looked up is stored only while
        // a lookup is pending. The scroll offset is taken from the live dialog only while it is
        // showing; otherwise onCreate reads 0 for it.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save our scroll position so we can restore it when the dialog is shown again.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText",
                statusText);
    }

    // Asks the playlist manager to load the saved playlist if it isn't older than maxAge.
    private void loadPlaylistIfStale(long maxAge) {
        // The manager's broadcast answer is handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.TorteTro.Audio461430.PlaylistManager.action.LOAD", null, this,
                Audio461430_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461430_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Asks the playlist manager to rebuild the playlist from the track resources.
    private void expandPlaylist() {
        // Before the service starts, the manager is given a playlist built without added tracks,
        // carrying this list's id, modes and owner. The intent also carries the four resource ids
        // for files, titles, descriptions and types, and asks for the result to be saved to
        // Audio461430_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.TorteTro.Audio461430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461430_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461430/playlist_2";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461430_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461430_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461430_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461430_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461430_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461430_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461430.PlaylistManager.action.SAVE", null, this,
                Audio461430_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461430_playlist.json");
        // The list is placed in the manager's static slot before the save service starts, so the
        // service writes this activity's current list.
        Audio461430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcastText;
        TrackInfo2 tags = (trackInfo != null && !audioItem.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
        // Only a live stream's non-null result other than the object returned by TrackInfo2.empty()
        // (compared by reference) adds stream details.
        if (audioItem.type.isLiveStream() && trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // The parts are joined with two line separators. A stream titled "R" playing "T" on a
            // system whose separator is a newline shows "R", a blank line, then "T", and an empty
            // song title leaves just "R". The details list online or offline (status other than 0
            // means online), current and unique listeners, peak, maximum and bitrate, one per
            // line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            // Files use the song title from their tags when it is non-empty, and otherwise the
            // item's title.
            trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from a file's metadata; for a live stream they are cleared,
        // so those sections stay hidden. The description comes from the item.
        trackInfoArtist = tags.artist;
        trackInfoAlbum = tags.album;
        trackInfoYear = tags.year;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the lookup listeners. The work is posted to mainHandler so the dialog changes run
     * on the activity's thread. The task and item are cleared at once, so a later cancel or state
     * save no longer sees a pending lookup. The posted step removes the spinner, fills the fields,
     * scrolls back to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from lastBadUrl. With lastBadUrl null, every non-null
     * url counts as new; a null url never does.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Sequential restores the plain shuffle icon, tinted with the secondary color. Shuffle keeps
     * the current icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's list, then the service's list, then the indicator and the stored
     * preference. The service's list is reshuffled only when its order differs from this
     * activity's, so a service list already in the same order keeps it. commit writes the
     * preference synchronously before the toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to this activity's list, the indicator and the
     * REPEAT_MODE preference; no reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Brings both indicators in line with the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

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
     * Called from CacheSyncTask's worker thread. A cached file counts as present only when the
     * cache service is bound, the name is non-empty, and the path it maps to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the current track if it's the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list, and with no service list the new list is
        // handed over directly. When the service list equals this activity's current one, only the
        // player state is copied before the hand-over. When it differs and is also not the same
        // playlist as the new one, nothing is handed over. Otherwise the new list takes over the
        // service's track. It uses the service list's index if that still points at the playing
        // item, else searches for the item by identity, then by uri. An invalid result leaves the
        // cursor alone.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int cue = serviceList.getCurrentIndex();
                    // Example: the service list's index is 2, but the item the service is playing
                    // sits at position 5 of the new list; the new list's cursor moves to 5.
                    if (cue == -1 || !AudioItem.areSame(serviceList.getItem(cue), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            cue = newPlaylist.indexOf(currentItem);
                            if (cue == -1) {
                                cue = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            cue = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(cue)) {
                        newPlaylist.setCurrentIndex(cue);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the list cursor first. It then starts the service's play action only when the adapter
     * has an item at the index and the service is set. The title view reference is dropped so the
     * next title update looks it up again. When serviceBound is false although audioService is
     * set, the play intent is also used to bind again, and the seek bar update is left to
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * On first use it creates the adapter, otherwise it swaps in the new list; then it scrolls to
     * the saved row. With both list and service present, a pending autoplay runs only when the
     * service is stopped, or paused on a different playlist. Because && binds before ||, a service
     * paused on this same list keeps its paused track. The autoplay index and pending flag are
     * then cleared; without a service they wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461430));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Shuffle and repeat are stored in this named private file, separate from the per-activity
     * file that saveListPosition and restoreListPosition use.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatMode already falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule for the shuffle mode stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences uses a private file named after this activity's class. An absent
        // listIndex scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0. The playlist's player state name and current index are saved alongside
            // it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Returns the seek bar and the current time to zero; the Stopped broadcast uses it.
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

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist with this one, in any player state,
        // including paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A null manager is treated as having telephony, and only PHONE_TYPE_NONE counts as no
        // radio. That result hides the ringtone entry and makes setSound refuse ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the MEDIA_MOUNTED value, so read-only or removed storage fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void updateSeekBar() {
        // Always looks the seek bar up again, since onStop nulls it. When the service holds this
        // list, the bar is enabled and its maximum set to the track duration. Position and total
        // time come from the service, as does the title when none is shown yet or it shows the
        // no-track text. Progress ticks start while it plays. Otherwise every control returns to
        // its idle state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code reports fromUser false and is
                        // ignored. The time text follows the drag even when the service has moved
                        // to another list.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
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
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // Leaves the time visible even if the blink stopped on its hidden phase. This only happens
        // once the time view is known.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hides or shows the play and pause buttons.
    private void updatePlayPauseButtons(boolean playingState) {
        boolean playing;
        // Pause is shown only when the given state is playing and the service holds this list; in
        // every other case Play is shown. When both buttons exist, exactly one of them is visible.
        if (playingState && isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        // Show Pause, hide Play.
        if (Audio461430.this.playButton == null) {
            Audio461430.this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (Audio461430.this.playButton != null) {
            if (playing) {
                Audio461430.this.playButton.setVisibility(View.GONE);
            } else {
                Audio461430.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audio461430.this.pauseButton == null) {
            Audio461430.this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (Audio461430.this.pauseButton != null) {
            if (playing) {
                Audio461430.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio461430.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks the owner's playlist on a worker thread and reconciles each cache record with the file
     * on disk. When the service is set, it also reconciles each record with the playback state. It
     * returns whether any record changed, and onPostExecute redraws the rows in that case. owner
     * must be assigned before execute, because doInBackground uses it without a check. Nothing
     * happens when the owner has no playlist or cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461430 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Storage and network availability are read once per run and applied to every
                // item.
                boolean storageAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A record flagged as downloaded loses the flag when its file is
                                // gone or its storage cannot be used.
                                if (cacheItem.downloaded) {
                                    // Mark the item as not downloaded if its file is gone.
                                    if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when a network connection is
                                // available.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Stop any item that isn't the current one.
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record then takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                // Indicate whether the current item is playing, streaming or paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not bound, so just check the downloaded files.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both ringtone results arrive here, and neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action is taken.
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
                // No action is taken.
            }
        }
    }

    // Updates the controls when the audio service broadcasts a change.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is unset or holds another list, so
            // another playlist's playback does not move these controls.
            String action = intent.getAction();

            // If we're not playing this playlist, ignore the message.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the state extra is absent, and
                // IllegalArgumentException if it is not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and the Pause button, with the time at 0:00.
                    // Stopped resets the bar and clears the title unless it already shows the
                    // no-track text. Playing re-reads everything through updateSeekBar, which also
                    // restarts the progress ticks. Paused shows Play and makes the time blink. The
                    // rows are redrawn after every state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title unless it shows the no-track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();

                        // Hide Play, show Pause.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Hide Pause, show Play.
                        updatePlayPauseButtons(false);

                        // Start blinking the current time.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar with the current playback position.
                if (seekBar != null) {
                    // A broadcast without the position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string. A non-empty text while the service is
                // stopped blanks the title, unless it currently shows the no-track text. For
                // example, with the service stopped and title "T" shown, a new text "U" leaves the
                // title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // If the player is stopped, clear the title unless it shows the no-track text.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
                // We don't need to do anything here.
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // Show the error message as the status.
                String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                // Errors are shown in the title area; a broadcast without a message is ignored.
                if (message != null) {
                    Audio461430.this.setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Applies the playlist manager's results; it is registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceHasPlaylist is computed against the old list, before it is replaced, and is
            // also true when the service has no list at all. The manager's list then takes over
            // with the stored modes and is reconciled with the service. It is shown, written back
            // through savePlaylist, and, when flagged, handed to the service; the seek bar and
            // blinker then follow the service's state.
            if ("com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio461430_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If we're paused, start the blinker.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED, but without the save, since the expansion was requested with
                // SAVE_AFTER_EXPANDING, and without the seek bar update. The refresh animation
                // ends in every case, even if no list arrived.
                boolean serviceHasPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio461430_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio461430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.TorteTro.Audio461430.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status. Only
                    // ERROR_EXPANDING changes anything, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
