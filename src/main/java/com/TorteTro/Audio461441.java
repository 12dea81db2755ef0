/*
 * Activity that lists a playlist's tracks in a RecyclerView and drives playback through a bound
 * AudioService, a playlist manager service reached by start intents, and a cache service. onCreate
 * either builds the playlist straight from resource arrays or asks the manager to load or expand
 * it, and the manager's local broadcasts later hand the result to PlaylistManagerReceiver. onStart
 * binds to the audio service and registers the receivers. The service connection then reconciles
 * the activity's playlist with the service's and may start a requested track, and onStop saves,
 * unbinds and unregisters. Fields such as currentPlaylist, audioService, the pending set-as
 * request and the track info strings carry state between callbacks, dialogs and saved instance
 * state.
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
 * Audio player activity: shows the playlist and the transport controls.
 */
public class Audio461441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. The list
     * then comes from the playlist manager service, is saved in onStop and may be reloaded or
     * expanded again in onRestart. The value is restored from saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameId; the resolved id names the
     * app in fallback share text.
     */
    int appNameId = -1;
    /**
     * Holds the dominant swatch color that onToolbarSwatchReady last applied to the music controls
     * background.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or the
     * refresh item was removed; startRefreshAction and stopRefreshAction touch it only when it is
     * non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that startRefreshAction ran before the refresh item existed, so that
     * onCreateOptionsMenu starts the progress once it finds the item; it is saved and restored
     * with instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists in onCreate and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the toast already showing instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Active color tints the transport buttons and time texts, and inactive color tints the
     * shuffle and repeat indicators when they are off. applyColorTheme recomputes both from the
     * theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as request that
     * waits on the write-settings screen or the storage permission dialog; -1 means nothing is
     * pending. Grant, denial and cancel paths of that flow reset both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested keeps onStart from calling bindService again while a bind is
     * still on its way, and onStop clears it after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; onCreateTrackContextMenu adds an
     * entry only when its switch is on, and onContextItemSelected checks the same switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current time text; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Track info
     * callbacks go through it, so dialog changes happen there and only after the current callback
     * returns.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the binder arrives and again after onDestroy. Most methods check it before use
     * and fall back to changing only the local list when it is null.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Playlist shown in the list. onServiceConnected may swap in the service's own instance, and
     * the manager broadcasts replace it with the freshly loaded or expanded list.
     */
    private Playlist currentPlaylist;
    /**
     * Each receiver is created in onStart only while its field is null, and onStop unregisters it
     * and sets the field back to null, so every registration has exactly one matching unregister.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    /**
     * Bound cache service, or null. Most callers fall back to starting AudioCacheService with
     * DOWNLOAD or DELETE intents when it is null; cancelling a download has no such fallback.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background check of the cache states; onStop cancels it and clears the field.
     */
    private CacheSyncTask syncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * All receivers are registered through this in-process manager, so they hear only broadcasts
     * sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcast;
    /*package*/ boolean showingTrackInfo;
    /**
     * Root of the track info dialog's custom view. onCreateDialog(2) inflates it, and
     * onPrepareDialog and onSaveInstanceState read from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track info dialog. fillTrackInfo writes the strings and
     * onPrepareDialog(2) shows them. onSaveInstanceState stores them together with
     * showingTrackInfo, the item being fetched and lastBad7Html, so a recreated activity can show
     * the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /*package*/ AudioItem trackInfoItem;
    /*package*/ TrackInfoTask trackInfoTask;
    /*package*/ volatile String lastBad7Html;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The no_track
     * comparisons in the receiver and in updatePlaybackUi read it, and it survives recreation
     * through saved state.
     */
    private String statusText;
    /**
     * Asks for track 0 to start once both a playlist and the service are available; onCreate sets
     * it false, and onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean playFirstTrack;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when the extra is absent. Whichever
     * of onServiceConnected and refreshList first has both a playlist and a service consumes it
     * and sets it back to -1. It takes precedence over playFirstTrack.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService: the binder is cast to ServiceBinder, and its serviceRef yields
     * the service instance used by the rest of the activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed from the service first, so the seek bar and buttons
            // reflect any session that was already running before the playlists are reconciled.
            updatePlaybackUi();

            // AudioServiceReceiver only reacts to state broadcasts, so a pause already in effect
            // when the binding arrives would leave the time text steady; the blink is started here
            // for a paused session of this playlist.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                // A service with a non-empty list keeps its own playback, and the activity adopts
                // that list only when it is the same playlist. A service with no list, or an empty
                // one, is given the activity's list instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    // Adopt the service's instance if it holds the same playlist.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance keeps the current index, shuffle order
                        // and player state that the rows show in step with what the service plays.
                        currentPlaylist = servicePlaylist;
                        // startPosition goes to 0 and auto resume is switched off, the same reset
                        // playTrack applies before each play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance, so row states come from
                        // the list the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the launch intent wins over playFirstTrack; both are
                // cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Both getters read the saved preferences first, so the indicators show the stored
            // modes even when the service's list carries different ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // selectCache runs before mergeAndDelete is called with the per-activity file name;
            // the two calls are kept in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461441_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache API object is dropped along with the binding.
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentText is looked up lazily by setCurrentTime, so a tick before the first
            // lookup does nothing and leaves blinkVisible unchanged.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: each run copies the service position into the seek bar and time text, then
     * reposts itself one second later while the service is playing. The loop ends when the service
     * is null, when seekBar is null (onStop clears it) or when the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the time text then
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the position again in one second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }

        }
    };

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is dropped unless the
     * service holds this activity's playlist, so playback of another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; Enum.valueOf throws
                // for a null or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                // Playing: a full refresh, which also starts the one-second progress loop, then
                // the pause button is shown and any blink stops.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Preparing: the service's now playing text is shown and progress is reset to 0:00
                // before the new track has a position.
                case Preparing:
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
                // Paused: the play button is shown and the time text blinks until a later state
                // stops it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                // Stopped: progress resets and the title is cleared unless it already shows the
                // no_track text. For example an error message shown as the title is blanked, while
                // the no_track text stays.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // The rows are redrawn after every state change so each row's playing state
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast goes to both the bar and the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track message. Otherwise, when the service is
                // stopped and the title shows something other than no_track, the new text is
                // replaced by an empty string, matching the blanking done on Stopped.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String msg = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the results of the playlist manager service that loadPlaylist, expandPlaylist and
     * savePlaylistToFile start.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old currentPlaylist before it is replaced: true when the
                // service has no list or holds the same playlist, so the service is given the new
                // instance below. The current modes are captured before the swap as well and
                // copied onto the loaded list, so a reload keeps what the user chose.
                boolean alreadyPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Remember the options the user might have changed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes the loaded list through a static getter; null leaves the
                // activity unchanged.
                Playlist newList = Audio461441_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    currentPlaylist = newList;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Order matters here: the service's current track is carried onto the new list
                    // before refreshList binds it to the adapter and may start autoplay, and the
                    // save runs last so the file gets the synced index and modes.
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylistToFile();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a paused session of this list needs the blink
                    // started explicitly.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is built from the track resources instead;
                // that result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since expandPlaylist asks the
                // manager to save after expanding, and without the playback refresh and blink.
                boolean alreadyPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Remember the options the user might have changed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio461441_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    currentPlaylist = newList;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (alreadyPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress stops even when the manager returned no list.
                stopRefreshAction();
            } else if ("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.TorteTro.Audio461441.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect: it ends the refresh progress that expandPlaylist started.
                String statusString = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    default:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        break;
                    }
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
     * Row tap. Positions below zero, such as RecyclerView.NO_POSITION, are ignored; any other
     * position plays that track and logs a Play event.
     */
    @Override
    public final void onTrackClick(int position) {

            if (position < 0) {
                return;
            }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio461441");
    }

    /**
     * Builds the long-press menu. Each entry's item id is the track index and its group id selects
     * the action onContextItemSelected performs: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. An invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {

            if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
                return;
            }

            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasCellularNetwork, so a device whose phone type is
            // NONE does not offer it.
            if (ringtoneEnabled && hasCellularNetwork()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
    }

    /**
     * Return from the write-settings screen started with request code 50. The grant is read from
     * canWriteSettings rather than from resultCode. When it is granted, the pending set-as request
     * moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        setAsWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the transport buttons.
     *
     * @param v The clicked-on view.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play gives the whole list to the service and asks it to play the list's current index,
        // or index 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.TorteTro.extra.TRACK_INDEX", (currentPlaylist != null)? currentPlaylist.getCurrentIndex(): 0);
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Play", "Audio461441");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying implies audioService is non-null. When the service holds
            // this list, the service moves to the previous track; otherwise only the list's own
            // cursor moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Handles item clicks on the track context menu. The menu group tells the action, the item id
     * is the track index.
     *
     * @param item The selected context menu item.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

            // The item id is the track index set in onCreateTrackContextMenu; -1 marks an item
            // that did not come from that menu and goes to the base class.
            int index = item.getItemId();

            if (index == -1) {
                return super.onContextItemSelected(item);
            }

            int groupId = item.getGroupId();

            switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            // Track info: the item is remembered and progress dialog 3 is shown;
            // onPrepareDialog(3) starts the fetch, and showTrackInfo later replaces the progress
            // with dialog 2.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Share: the item's listening_to text goes out as plain text through ACTION_SEND; a
            // missing list or item only shows a toast.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String text = "";
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            text = nowPlayingText;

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
            // Set as ringtone, notification or alarm. With write-settings access the storage
            // permission step runs at once; without it the user is first sent to the system
            // write-settings screen. The type code 1, 2 or 3 travels as the pending request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, index);
                    } else {
                        requestWriteSettingsAndSetAs(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, index);
                    } else {
                        requestWriteSettingsAndSetAs(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, index);
                    } else {
                        requestWriteSettingsAndSetAs(3, index);
                    }
                }
                break;
            // Download then play. The play intent for AudioService carries the track index,
            // playlist id, manager prefix and title, plus a PendingIntent that makes the manager
            // load the saved playlist file. The whole play intent is wrapped in a further
            // PendingIntent that the cache download fires. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own IdGenerator request code; PendingIntent
                        // matching includes the request code, so the load and play PendingIntents
                        // stay separate.
                        int requestCode = IdGenerator.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461441_PlaylistManager.getPackagePrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio461441_PlaylistManager.createLoadIntent(
                                this, "Audio461441_playlist.json");

                        PendingIntent loadPending = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        // Started once the download has finished.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pending);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            Analytics.logEvent("Audio", "Play", "Audio461441");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing it; the unbound path sends AUTOPLAY false and no
            // play intent.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Removes the track from the cache, directly through the bound service or through a
            // DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; while it is null this selection does
            // nothing.
            case 13:
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Play", "Audio461441");
                break;
            }
            // Pause, and stop in group 17, act only when the selected row is the current track of
            // the list the service holds.
            case 16: {

                if ((audioService != null) && (currentPlaylist != null) &&
                        (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                         currentPlaylist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 17: {

                if ((audioService != null) && (currentPlaylist != null) &&
                        (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                         currentPlaylist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Restart: for the service's current track, playback seeks to 0 and the track's cached
            // size is reset to 0; for any other track only the cached size is reset, which needs
            // the cache service. The rows are redrawn only when one of these ran.
            case 18: {
                boolean tellService = false;

                if ((audioService != null) && (currentPlaylist != null)) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setSize(currentPlaylist.getUri(index), 0);
                        }

                        tellService = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(currentPlaylist.getUri(index), 0);
                        tellService = true;
                    }

                    if (tellService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            }

        // Every group other than the default returns true, whether or not its checks let it act.
        return true;
    }

    /**
     * Setup order: inflate the controls, wire the buttons, create the list, restore saved state,
     * read the launch intent, then decide how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        boolean showingInfo = false;

        setToolbarTitle(R.string.Audio461441_activity_title);

        // Inflates the music controls layout into the stub; NO_ID as the inflated id leaves the
        // inflated root with the id from the layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility.
        if (playButton == null) {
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // A non-null trackInfoItem means a track info fetch was running when the activity was
        // destroyed; showingInfo then forces a zero max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to start playing automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // While the playlist manager is busy, wait for its broadcast instead.
        boolean isBusy = Audio461441_PlaylistManager.isLoadingOrExpanding(this);
        if (!isBusy) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio461441_track_types, R.array.Audio461441_track_files);

            if (playlistIsExpandable) {

                needRefreshAction = true;

                // Max age is 0 while track info is showing or being fetched, otherwise 86400000
                // ms, which is 24 hours.
                long maxAge = (showingTrackInfo || showingInfo)? 0L: 86400000L;
                loadPlaylist(maxAge);

            } else {
                // Not expandable: the list is built synchronously from the resource arrays and
                // shown at once, under the same id that expandPlaylist uses.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio461441/playlist_12";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio461441_track_files,
                        R.array.Audio461441_track_titles, R.array.Audio461441_track_descriptions,
                        R.array.Audio461441_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                currentPlaylist = tracksBuilder.build();

                refreshList();
            }
        } else {

                // Only on a fresh start are the expandable and refresh flags computed here; after
                // recreation they come from saved state.
                if (savedInstanceState == null) {
                    playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio461441_track_types, R.array.Audio461441_track_files);
                    needRefreshAction = playlistIsExpandable;
                }

            // If the busy manager is expanding, the refresh progress is shown now; it stops on
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            if (Audio461441_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same load later.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = (windowManager != null)? windowManager.getDefaultDisplay(): null;
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // This local -1 shadows the toolbarColor field, so applyColorTheme falls back to the
        // toolbar theme's primary color.
        int toolbarColor = -1;

        applyColorTheme(toolbarColor);
    }

    /**
     * Dialog 2 shows the track info that onPrepareDialog fills in; dialog 3 is an indeterminate
     * progress shown while that info is fetched. Both the OK button and cancelling dialog 2 clear
     * showingTrackInfo, so a later save records the dialog as closed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
        case 2:
            // Inflated without a parent and kept in trackInfoView so onPrepareDialog can fill it
            // each time the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3: {
            ProgressDialog progress;

            progress = new ProgressDialog(this);
            dialog = progress;

            String message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress cancels the fetch and removes dialog 3, so the next
                    // showDialog(3) builds a new progress dialog through onCreateDialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon when showShareAction is on and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh start
     * that came before the menu existed is applied now.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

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

        // Make sure the progress indicator is set to whatever state it should be in.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Any track info fetch is cancelled; AsyncTask.cancel(true) interrupts the worker, and
     * onPostExecute does not run for a cancelled task.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles item selections.
     *
     * @param item An menu item.
     *
     * @return True if handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String msg = null;

        boolean handled = true;
        // Share text, first choice: the service's now playing text wrapped in listening_to, plus
        // the item's uri when the item is remote, so a title and a stream uri give the
        // listening_to text, a space, then the uri. Second choice: the list's current item through
        // buildNowPlayingText. Last: listening_to with the app name.
        switch (item.getItemId()) {
        default:
            handled = false;
            break;
        case R.id.share:

            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                    (!nowPlayingText.equals(getString(R.string.no_track)))) {

                    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    text = nowPlayingText;
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote())) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                String nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                text = nowPlayingText;
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);

            break;
        // Reports that there is no current track, whatever the list state.
        case R.id.goto_current_track:
            msg = getString(R.string.no_current_track);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            break;
        // The scroll position is saved first so refreshList can restore it after the rebuilt list
        // arrives; then the playlist is expanded again and a Refresh event is logged.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            Analytics.logEvent("Audio", "Refresh", "Audio461441");
            break;
        }
        // Repeat items without a playlist report unhandled and go on to the base class.
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        // The shuffle items set the mode but report unhandled, so the base class also receives
        // them.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(playlistMode, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(playlistMode, null);
            handled = false;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, player state and current track to this activity's
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String message = "";

        switch (id) {
        case 2:
            // Dialog 2 is filled only while showingTrackInfo is set; a null or empty title shows
            // track_has_no_title instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {

                        message = getString(R.string.track_has_no_title);
                        text.setText(message);
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream figures and description follow one pattern: null or
                // empty text hides the heading, divider line and text, otherwise all three are
                // shown.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its content; it happens only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        // Dialog 3 starts the fetch for trackInfoItem. A live stream is fetched with TrackLoader
        // only when isNewHtml accepts its uri, otherwise empty info is shown at once. An asset is
        // read through an AssetInfoTask, and any other item goes to StreamInfoTask with its uri.
        case 3:
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        TrackLoader trackLoader = new TrackLoader(listener);

                        trackInfoTask = trackLoader;
                        trackLoader.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }

                } else {
                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(audioItem, trackInfo);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetName = audioItem.uri;
                            // Assets sit under the playlist folder: folder "music" and uri "a.mp3"
                            // open "music/a.mp3". An empty or null folder opens the uri alone, and
                            // without a playlist the fixed playlist folder is used.
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder
                                    : "Audio461441/playlist_12";
                            if ((folder != null) && (!"".equals(folder))) {
                                assetName = folder + "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException ex) {
                            // An asset that cannot be opened still ends in dialog 2 with empty
                            // info; the dialog switch is posted so it runs after onPrepareDialog
                            // returns.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, TrackInfo2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the next turn of the main thread.
                if (handler != null) {
                    handler.post(new Runnable() {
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

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unlisted
     * repeat mode leaves the OFF entry as the one checked.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int itemId;
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        // Codes 1 to 3 come from setAsWithPermission and map to the RingtoneManager types, so code
        // 3 gives TYPE_ALARM. An empty result array, as on a cancelled request, sets nothing.
        case 1:
            // The result arrays are empty if the request was cancelled.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the background: for an expandable playlist, EXPANDED status runs the expansion
     * again and SAVED reloads the file with a 24 hour max age; other statuses leave the list as it
     * is. The ad is refreshed in both cases.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist if it might have changed.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461441_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is being destroyed but may be recreated.
     *
     * @param outState A bundle to which persistent values can be added.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running fetch stores GettingTrackInfo; onCreate treats its presence as a fetch in
        // progress.
        final AudioItem trackInfoItem = this.trackInfoItem;
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no TrackInfoScrollY is written and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding delivers the connection callback later; bindRequested blocks a second request
        // until onStop resets it.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for broadcasts from PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not bound yet, this shows the idle state until onServiceConnected
        // refreshes the controls again.
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible. Saves the playlist, unbinds from the
     * service and stops receiving broadcasts.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio461441_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop receiving broadcasts.
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next setter look them up again, and a null seekBar
        // ends progressRunnable on its next run.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAction();
    }

    /**
     * @param dominantColor A dominant hue used for the music controls background, or -1.
     * @param vibrantColor A hue used to tint the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {

        // -1 leaves the background unchanged; vibrantColor is passed on to applyColorTheme, where
        // -1 selects the theme color.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing. Don't call super.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies specified color to toolbar-related buttons and text.
     *
     * @param color The color for the buttons and text labels, or -1 to use the toolbar theme's color.
     */
    private void applyColorTheme(final int color) {

        // -1 resolves to the toolbar theme's primary color; if no toolbar theme resolves,
        // activeColor keeps its previous value. The inactive color is then derived from the
        // theme's secondary color and activeColor, or equals activeColor when there is no theme.
        int targetColor = color;

        if (targetColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                targetColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = targetColor;
            }
        } else {
            activeColor = targetColor;
        }

        // activeColor is the play etc. buttons, inactiveColor is the repeat etc. buttons.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    /**
     * Fills the track info fields shown by the track info dialog.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        String shoutcast;
        // Tags are used only for items that are not live streams; a live stream, or a null result,
        // reads from TrackInfo2.empty() instead.
        TrackInfo2 tags = ((trackInfo != null) && !item.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();

        // Only a real result for a live stream adds the song title and the stream figures. For
        // example, title Rain with song Storm gives Rain, two line separators, then Storm.
        if (item.type.isLiveStream() && (trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            // The stream figures are built line by line: online or offline from a non-zero status,
            // then current and unique listeners, peak, maximum and bitrate.
            String separator = System.getProperty("line.separator");

            trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;

            StringBuilder buf = new StringBuilder();

            buf.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline));
            buf.append(separator);

            buf.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            buf.append(separator);

            buf.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            buf.append(separator);

            buf.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            buf.append(separator);

            buf.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

            shoutcast = buf.toString();
        } else {
            // Items that are not live streams prefer the tag's song title and fall back to the
            // item title when that is empty.
            trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from a file's metadata; for a live stream they are
        // cleared, so those sections stay hidden in dialog 2.
        trackInfoArtist = tags.artist;
        trackInfoAlbum = tags.album;
        trackInfoYear = tags.year;
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch tasks' listeners. The task fields are cleared at once, and the dialog
     * switch is posted to the main thread handler: remove progress dialog 3, fill the fields,
     * reset the scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle button state.
     *
     * @param mode The shuffle mode to show.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {

        // SHUFFLE keeps the current image and tints it active; SEQUENTIAL and any other mode set
        // the shuffle image and tint it inactive.
        int colorId = 0;

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (mode) {
        default:
            // Set to inactive state.
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorId = inactiveColor;
            button.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
            return;
        case SHUFFLE:
            // Set to active state.
            colorId = activeColor;
            break;
        case SEQUENTIAL:
            // Set to inactive state.
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorId = inactiveColor;
            break;
        }

        button.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the active shuffle state, the UI and the saved preference.
     *
     * @param mode The shuffle mode to set.
     * @param message If not null or empty, toast this message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

        // The local list is shuffled at once when shuffle is switched on. The service's list gets
        // the same mode and is shuffled as well unless hasSameOrder reports that it already
        // matches the local order. The mode is then shown, committed under PLAYLIST_MODE and
        // toasted.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            // Shuffle immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((currentPlaylist == null) || (!playlist.hasSameOrder(currentPlaylist))) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat button state.
     *
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

        // ONE_TRACK shows the repeat-one image and ALL_TRACKS the repeat image, both tinted
        // active; OFF and any other mode show the repeat image tinted inactive. The final
        // setColorFilter replaces the colorPrimary filter set for ALL_TRACKS.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        int colorId = 0;

        switch (mode) {
        default:
            // Set to inactive state.
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorId = inactiveColor;
            view.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
            return;
        case ONE_TRACK:
            // Set to active state.
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            colorId = activeColor;
            break;
        case ALL_TRACKS:
            // Set to active state.
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            colorId = activeColor;
            break;
        case OFF:
            // Set to inactive state.
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorId = inactiveColor;
            break;
        }

        view.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the active repeat state, the UI and the saved preference.
     *
     * @param mode The repeat mode to set.
     * @param message If not null or empty, toast this message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        // Applies the mode to the service, the local list, the indicator and REPEAT_MODE in the
        // preferences, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener receives both the OK and Cancel clicks and tells them apart by its which
     * argument; cancelHandler covers the dialog being cancelled with back or an outside touch.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * True only for a non-null value that differs from lastBad7Html; a null value gives false.
     */
    private boolean isNewHtml(final String html) {

        return ((html != null) && (!html.equals(lastBad7Html)));
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param value A value of "true" shows the pause button if the current list is playing.
     */
    private void updatePlayPauseButtons(boolean value) {

        // Exactly one of play and pause is visible: pause only when value is true and the service
        // holds this list. For example, value true while another list plays still shows play.
        boolean alreadyPlaying = value && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (alreadyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (alreadyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, then opens the system screen for it.
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param index The track index in the list.
     */
    private void requestWriteSettingsAndSetAs(final int requestCode, final int index) {

        // The request is stored first so onActivityResult(50) can resume it after the user returns
        // from the system screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: data opens the write-settings page for this app's package.
                    Uri uri = Uri.parse("package:com.TorteTro");
                    intent.setData(uri);
                    startActivityForResult(intent, 50);

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Sets the track as a sound once storage permission is available, asking for it if needed.
     *
     * @param permission 1 for ringtone, 2 for notification, 3 for alarm; also the permission request code.
     * @param index The track index in the list.
     */
    private void setAsWithPermission(final int permission, final int index) {

        // Stored before the check so onRequestPermissionsResult finds the track index, and so the
        // rationale dialog can use the type as its request code.
        pendingRequestCode = permission;
        pendingItemIndex = index;

        // Without storage permission, a rationale dialog is shown when the system says one is due,
        // and otherwise the permission is requested directly; either way this call returns and the
        // flow continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // If they already denied it once, explain why the permission is needed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // The rationale dialog's OK requests the permission with pendingRequestCode as
                    // the request code; Cancel, back or an outside touch drops the pending
                    // request.
                    String message = getString(R.string.file_save_permission_request);
                    showConfirmDialog(message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461441.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permission);

                    // The answer arrives in onRequestPermissionsResult.
                }

                return;
        }

        // Permission already held: 1, 2 and 3 map to the ringtone, notification and alarm types,
        // the sound is set and the pending request is cleared.
        switch (permission) {
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {

        // Before API 23 there is no runtime write-settings check, so access is taken as granted.
        boolean canWriteSettings = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                Settings.System.canWrite(this): true;
        return canWriteSettings;
    }

    /**
     * Sets the selected item as a ringtone, notification, or alarm.
     *
     * @param itemIndex The index in the current list of the selected track.
     * @param type 1 for ringtone, 2 for notification, 4 for alarm.
     */
    private void setAsSound(final int itemIndex, final int type) {

        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and for ringtones a phone. The first failure toasts its message and stops; when
        // all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem item = (currentPlaylist.isValidIndex(itemIndex)? currentPlaylist.getItem(itemIndex): null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs a phone; notification and alarm sounds do not.
                if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A phone counts as present unless TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as a phone.
     */
    private boolean hasCellularNetwork() {
        boolean hasCellularNetwork = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            // If unknown, assume there is a phone.
            hasCellularNetwork = true;
        }

        return hasCellularNetwork;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Converts a sound type to a descriptive string.
     *
     * @param type 1 for ringtone, 2 for notification, 4 for alarm.
     *
     * @return A descriptive string.
     */
    private String getSoundTypeName(int type) {

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Tells the playlist manager to save the playlist to file.
     */
    private void savePlaylistToFile() {
        // The list is handed to the manager through its static setter before the SAVE intent
        // naming the file starts the service.
        Intent intent = new Intent("com.TorteTro.Audio461441.PlaylistManager.action.SAVE", null, this,
                Audio461441_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461441_playlist.json");
        Audio461441_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Tells the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Seeds the manager with a list built without tracks that carries the id and current
        // modes, then starts EXPAND with the resource array ids; SAVE_AFTER_EXPANDING asks the
        // manager to write the file as well. The result arrives as PLAYLIST_EXPANDED or an ERROR
        // broadcast, and the refresh progress runs until then.
        Intent intent = new Intent("com.TorteTro.Audio461441.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461441_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio461441/playlist_12";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio461441_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461441_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461441_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461441_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461441_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461441_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAction();
    }

    /**
     * Shows the current playlist in the list and starts any pending automatic playback.
     */
    private void refreshList() {
        // The adapter is created on the first call and given the new list on later calls.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio461441));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scrolls to the position saveListPosition stored.
        restoreListPosition();

        // Automatic play starts only when the service is stopped, or paused on a different list,
        // so it does not interrupt playback. A requested track is cleared even when it was not
        // played; with the service playing another list it is simply dropped.
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Moves the given playlist to the track the service is on and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        // Carries the service's current track over to a freshly loaded list before handing it to
        // the service. When the service list differs from currentPlaylist but is the same
        // playlist, the service's index is kept if its item is the service's current item;
        // otherwise the current item is searched in the new list by item, then by uri. A different
        // playlist returns without handing anything over.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's own current index
                    // in place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the list; saveListPosition later
                // stores it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ensures that the blinking paused state is reset.
     */
    private void stopBlinking() {

        // Stops the timer and makes the time text visible so a blink does not leave it hidden;
        // nothing happens before the text view has been looked up.
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeros it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds the "listening to" text describing the specified item.
     *
     * @param audioItem The item to describe.
     *
     * @return The text to share.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        // Format: the title, then artist, album and year in parentheses, joined by commas and each
        // left out when empty, then the uri for remote items. For example title Rain, artist Ann
        // and year 1999 give "Rain (Ann, 1999)". Without a title the uri alone is used, and the
        // result is wrapped in the listening_to string.
        String title = "";
        if (audioItem != null) {
            String nowPlayingText = audioItem.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                title = nowPlayingText;

                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;

                boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
                boolean hasAlbumTitle = ((albumName != null) && (albumName.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtistName || hasAlbumTitle || hasYear) {
                    title += " (";

                    if (hasArtistName) {
                        title += artistName;

                        if (hasAlbumTitle) {
                            title += ", " + albumName;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbumTitle) {
                        title += albumName;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                nowPlayingText = audioItem.uri;
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                    title = audioItem.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Shows the refresh progress on the refresh menu item, or remembers to do so once it exists.
     */
    private void startRefreshAction() {

        // Expanding the refresh item's action view shows the progress; before the menu exists the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Updates the refresh menu item to show that the playlist is no longer being expanded.
     */
    private void stopRefreshAction() {
        // The remembered request is cleared too, so a menu built later does not start the progress
        // again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Updates the seek bar, times, track title and buttons from the service state.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Service missing or holding another list: seeking is disabled and the idle state with the
        // no_track title is shown.
        if ((audioService == null) || (!isCurrentPlaylistPlaying())) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when none is set yet or it shows no_track, so an error
            // message set earlier stays.
            if ((trackTitleText == null) || (statusText == null) ||
                (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int dur = audioService.getDuration();
            if (dur != -1) {
                setTotalTime(TimeFormatter.format(dur));
            } else {
                setTotalTime("0:00");
            }

            // Starts the one-second progress loop while the service is playing.
            if (audioService.isPlaying()) {
                // Update the position again in one second.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each call. A user drag seeks the service only
        // when it holds this list, while the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                   }
                }
            }
        });

        // Play or pause follows whether the service is playing right now.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True when the service holds this list, whether or not audio is playing; paused and stopped
     * sessions count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Updates the text view showing the total track time.
     *
     * @param text The currently playing track's total time string.
     */
    private void setTotalTime(final String text) {

        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Named preferences that any activity can open by this name; they hold the shuffle and repeat
     * modes, while the per-activity getPreferences file holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns the stored mode, or OFF by default, whenever preferences exist, so
     * the list and service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored value that is not the name of a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * -1 means no row is fully visible, as with an empty list, and 0 is stored then. The list's
     * player state and current index are saved alongside when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the location
     * the service maps that path to.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * statusText is updated even when the view cannot be found, because saved state and the
     * no_track checks read the field.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Starts the playlist manager service to load the saved playlist file. The result comes
     * back through a broadcast.
     *
     * @param maxAge The max age the playlist manager should allow the playlist to be.
     */
    private void loadPlaylist(long maxAge) {

        // Results come back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts that
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.TorteTro.Audio461441.PlaylistManager.action.LOAD", null, this,
                Audio461441_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461441_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The list's current index moves first, so the selection changes even without a service. The
     * item comes from the adapter's list; with a service, the list is handed over and a play
     * intent for the index is started.
     */
    private void playTrack(int index) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(index): null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleText = null;

            // If unbound, the same play intent is used to bind and onServiceConnected refreshes
            // the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Updates the text view showing the current track time.
     *
     * @param text The currently playing track's position string.
     */
    private void setCurrentTime(final String text) {

        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461441_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the
     * playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose list, services and view this task reads; it is dereferenced without a
         * null check, so it must be set before execute.
         */
        Audio461441 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a service,
         * each track's downloaded flag and state are checked against the file on disk, queued
         * downloads are resumed while connected, and stale PLAYING or STREAMING marks become
         * STOPPED; the service's current track then gets PLAYING, STREAMING or PAUSED. Without a
         * service only the file checks run, and cancellation stops the loops between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, isCurrent compares each item against
                    // AudioItem.empty().
                    AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is gone, or whose storage cannot be
                                // used, is cleared. A DOWNLOADED state without the flag is
                                // confirmed when the file exists and reset to NONE when it does
                                // not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state read before the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again only while connected and only when
                                // downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isCurrent)) {
                                    // A playing or streaming mark on anything other than the
                                    // service's current track becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing list gets the live state; a service
                            // that is neither playing nor paused leaves it unchanged.
                            if (isPlayingList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the downloaded flag and the DOWNLOADED state are
                    // checked against the files.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only for a run that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
