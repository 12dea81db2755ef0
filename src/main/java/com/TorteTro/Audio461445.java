/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService that it sends command intents to.
 * Playback state flows back as local broadcasts that AudioServiceReceiver turns into seek bar,
 * time, title and button updates, while PlaylistManagerReceiver takes playlists that
 * Audio461445_PlaylistManager loaded or expanded, stores them in the playlist field and hands them
 * to the service. Repeat and shuffle modes are kept in shared preferences and applied to both the
 * activity's playlist and the service's. Each track's context menu offers a track info dialog,
 * setting the track as a ringtone, notification or alarm sound after the needed permissions,
 * sharing, and cache download actions. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service fields are null-checked
 * almost everywhere.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

public class Audio461445 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * Created in onCreate before any playlist is shown; refreshPlaylistView scrolls it to the
     * saved index and saveListPosition reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate; playTrack, refreshPlaybackUi and both receivers call getAdapter on it
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * The activity's own playlist object; it may or may not be the object the service plays, so
     * isPlaylistActive compares the two with isSamePlaylist rather than by identity.
     */
    private Playlist playlist;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist can be expanded and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu exists, and set back to null when the refresh item is removed,
     * so the refresh animation methods null-check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound and serviceBinding together keep onStart from calling bindService twice:
     * serviceBinding is set before each bind and both are cleared only in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * When true, track 0 starts once both a playlist and the service are present;
     * onServiceConnected or refreshPlaylistView clears it after acting on it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none; it is used
     * once, by whichever of onServiceConnected or refreshPlaylistView first sees both playlist and
     * service, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    private AudioCacheApi pendingRequest;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread;
     * the track info callbacks use it to reach the dialogs from whatever thread they are called
     * on.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;

    // Blinks the current time view while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        // Each tick shows the time view if blinkVisible is set and hides it otherwise, then flips
        // the flag, so ticks alternate; resetBlink stops the timer and forces the view back to
        // VISIBLE.
        @Override
        public void run() {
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
     * These flags decide which items onCreateTrackContextMenu adds and are checked again in
     * onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share action always on the toolbar; when false it
     * removes the share item.
     */
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;

    /**
     * Holds the REQUEST_SET_* code across the write settings screen and the runtime permission
     * dialog; -1 means no request is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this stores the track index that onContextItemSelected passed in, which
     * requestSoundPermission later hands to setAsSound; -1 means nothing is waiting.
     */
    private int pendingRingtoneType = -1;

    /**
     * True while the track info dialog is meant to be on screen; saved in instance state so the
     * dialog fields are kept and the playlist load in onCreate uses a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched behind the progress dialog; onPrepareDialog reads it
     * to start the fetch, and it is saved as a Parcelable so a recreated activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill its fields
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;


    /**
     * The trackInfo fields hold what the info dialog shows, so onPrepareDialog can refill the
     * reused dialog and onCreate can restore them from the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it can also stay
     * null when the bound binder yields no service.
     */
    private AudioService audioService;
    /**
     * Set only from cacheConnection; when null, the download and delete actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * The receivers are created and registered with localBroadcastManager in onStart and
     * unregistered and nulled in onStop, so they only get in-process broadcasts while the activity
     * is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheServiceBound;

    /**
     * Stream URL whose Shoutcast info last came back empty; volatile so a write from the info
     * task's callback is seen by reads on the UI thread, and it is saved under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;

    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Cancelled and cleared in onStop so a cache sync never outlives the started state.
     */
    private CacheSyncTask cacheTask;

    /**
     * Mirrors what setTrackTitle last wrote to the title view; compared with R.string.no_track to
     * decide whether a new title may overwrite it, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Last toolbar color from onToolbarSwatchReady, used as the background of the music controls
     * panel.
     */
    private int toolbarColor;

    /**
     * Defaults until applyThemeColors replaces them; primaryColor tints the main controls and
     * active indicators, secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate resolves it through AppInfo; the share fallbacks use it to name the app.
     */
    int appNameId = -1;

    // Setup a connection to maintain communication between service and app
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // The platform calls this only when the service connection is lost unexpectedly, not
            // after unbindService, so onStop clears the flags itself.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and its get can yield null, which is
            // why the steps below check audioService before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            // Runs before the playlists are reconciled, so the UI first reflects whatever playlist
            // the service already holds.
            refreshPlaybackUi();

            if (audioService != null) {

                // While unbound the Paused broadcast may have been missed, so blinking restarts
                // here when the service is already paused on this activity's playlist.
                if (isPlaylistActive() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Reconciles playlists: a service with none gets this activity's; a service already on
            // the same playlist keeps its object and the activity and adapter adopt it, so index
            // and state are shared; any other playlist in the service is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over pendingAutoPlay; both are consumed
                // here so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {

                    int autoTrackIndex = autoPlayTrack;
                    playTrack(autoTrackIndex);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are set from the resolved modes only after the service is known, because
            // resolution can fall back to the service's modes.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }
    };

    // Setup a connection to maintain communication between service and app
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // A queued cache request is dropped with the connection, since it can no longer be
            // delivered.
            cacheServiceBound = false;
            pendingRequest = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            // Both calls run on every connection, selectCache first, with the two cache file names
            // given as literals.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461445_cache.dat");
        }
    };


    // BroadcastReceiver that receives progress and info updates from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers on the main thread, so the views can be updated directly
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is ignored while the service plays a different playlist, so playback
            // started elsewhere never changes this screen, errors included.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {

                String playerTypeName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState constant,
                // so the service must always send a valid name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerTypeName);

                switch (playerState) {
                    // Preparing shows the pause button at once and zeroes the position display, so
                    // a new track never shows the previous track's time.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        // onStop sets seekBar to null, so it is looked up again here before the
                        // position is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked unless it already reads "no track"; for example an
                        // error message set earlier is cleared when playback stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // refreshPlaybackUi re-reads the duration for the seek bar maximum and
                        // posts progressUpdater, which then keeps the position moving.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();

                        break;

                    case Paused:

                        // Paused shows the play button and starts blinking the current time; the
                        // other states call resetBlink to end it.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration, so it can be passed straight to
                    // setProgress.
                    int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Track metadata changed.
                String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track"; non-empty text while the service is stopped
                // becomes empty unless the title already reads "no track", so a stopped player
                // does not show a stale track name.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a broadcast without a message leaves the
                // title unchanged.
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
    // BroadcastReceiver that receives progress updates from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set.
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
                // Set ringtone error
            }
        }
    }

    // BroadcastReceiver that receives progress updates from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist has status information.
            if ("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist: true when the service has none or holds an older copy of
                // this activity's playlist.
                boolean restartService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap because resolution may fall back to the old
                // playlist's fields; copying them onto the new playlist keeps the user's choice
                // through a reload.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The manager keeps the loaded playlist in static state, and this receiver reads
                // it from there rather than from the intent.
                Playlist newPlaylist = Audio461445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist maps the service's current track into the new playlist
                    // before the list view and indicators are refreshed.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // A freshly loaded playlist is written back through the manager, with the
                    // modes copied onto it above.
                    savePlaylist();

                    // When the service held no playlist or the old copy of this one, it is pointed
                    // at the new object and told to start from position 0.
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // if service is running, blink
                    if (audioService != null) {

                        // The service may already be paused on the new playlist, and no Paused
                        // broadcast follows, so blinking starts here.
                        if (isPlaylistActive() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no playlist saved.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded.
                boolean restartService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The expanded branch repeats the loaded branch except that it does not save,
                // since expandPlaylist already asked the manager to save after expanding, and it
                // stops the refresh animation.
                Playlist newPlaylist = Audio461445_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh indicator always ends
                // when expansion finishes.
                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved.
            } else if ("com.TorteTro.Audio461445.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error processing the playlist.
                String playlistStatus = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                // valueOf throws on a status name with no PlaylistStatus constant; a missing extra
                // leaves status null and nothing happens.
                PlaylistStatus status = null;

                if (playlistStatus != null) {
                    status = PlaylistStatus.valueOf(playlistStatus);
                }

                if (status != null) {
                    switch (status) {

                        default:
                            break;

                        // Only a failed expansion needs a reaction here: the refresh animation
                        // started by expandPlaylist is stopped.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every track with the files on storage and with what the service
     * is playing, off the UI thread, and returns whether any entry changed. The activity field is
     * dereferenced in doInBackground and onPostExecute, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio461445 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing is reconciled without both a playlist and the cache service; the result is
            // then false and the list is not redrawn.
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both checks are taken once before the loop, so every track is judged against the
                // same storage and network state.
                boolean isMountedReadable = NetworkState.canUseCache();
                boolean isNetworkAccessible = NetworkState.isConnected();

                // With a service the pass also marks the current track's playing state; without
                // one only downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean playlistServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is used for
                    // comparison, so no track here counts as the current one.
                    AudioItem currentAudioItem = playlistServiceActive ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistCount = activity.playlist.size();

                    // The loop stops early on cancellation, which onStop triggers.
                    for (int i = 0; (i < playlistCount) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean processingCurrentTrack = item.isSameTrack(currentAudioItem);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Is the item marked as downloaded?
                                if (cacheItem.downloaded) {
                                    // Does downloaded file exist?
                                    if (!(isMountedReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // File does not exist, so reset cache item.
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Does downloaded file exist?
                                    if (isMountedReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // File exists, so mark as downloaded.
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        // File does not exist, so reset cache item.
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are resubmitted only while the network is up,
                                // and never for live streams or tracks that cannot be downloaded.
                                if (isNetworkAccessible && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistServiceActive || !processingCurrentTrack) {

                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays it, PAUSED while paused, and left alone in any other state.
                            if (playlistServiceActive && processingCurrentTrack) {
                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    update = true;
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);

                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; (i < playlistCount) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Same file checks as above: a downloaded track whose file exists
                                // and a track not in DOWNLOADED state skip via continue, so only
                                // real changes set update.
                                if (cacheItem.downloaded) {
                                    if (isMountedReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isMountedReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                update = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The Boolean is autoboxed into the Object result and unboxed again in onPostExecute.
            return update;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean update = (Boolean)result;

            // onPostExecute runs on the UI thread, and a cancelled task or a pass without changes
            // does not redraw the list.
            if (!isCancelled() && update) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share text for one track. Example: title "T", album "A", no artist, year "Y"
     * gives "T (A, Y)"; a remote track then gets a space and its URI appended. Without a title the
     * URI alone is used, and with neither the description is empty. The result is always passed
     * through R.string.listening_to.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String trackDescription = title + " (";

                    if (hasAlbum) {
                        trackDescription += album;

                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";

                    title = trackDescription;
                }

                if (track.isRemote()) {
                    // There is a link, so add it.
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += track.uri;
                }

                description = title;
            } else {
                // There is no title. If there
                // is a link, use it for description.

                String trackUri = track.uri;

                if ((trackUri != null) && (trackUri.length() > 0)) {
                    description = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M the write settings permission is granted at install, so only M and
        // later ask the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // Determine if device has telephony capabilities.

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
        // false.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted read-write state counts; a read-only mount returns false.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress indicator; without a menu
        // yet the request is recorded and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both branches so a stopped animation is never replayed when the menu is
        // created later.
        startProgressWhenReady = false;
    }

    private void setCurrentTimeText(String text) {
        // Views are looked up lazily and cached; onStop drops titleView and seekBar so they are
        // found again after the activity restarts.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop clears the field and the layout may have changed
        // since.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Without a service or with another playlist in it, the controls are disabled and
            // reset to zero times and "no track".
            if ((audioService == null) || !isPlaylistActive()) {
                // No service or no playlist loaded, so disable the playback UI.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // There is an audio service and it is loaded with a playlist,
                // so enable the playback UI.
                seekBar.setEnabled(true);

                // Without a loaded track only the progress is reset; duration, times and title
                // keep their previous values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is no view
                    // yet, no status, or the status is "no track", so an error or blanked title
                    // set by a broadcast survives.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // -1 means the service has no position yet, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Each refresh while playing schedules progressUpdater one second later,
                        // and the updater reschedules itself from there.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh; only user drags seek, and only while
                // this activity's playlist is the one playing, though the time label follows the
                // drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons follow the actual service state, and updatePlayPauseButtons still
                // shows play when another playlist is active.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and time once per second by reposting itself while the service plays;
     * it stops when the service pauses or stops, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    private SharedPreferences getAudioPrefs() {
        // Repeat and shuffle modes live in this named file, separate from the activity-private
        // preferences that getPrefs uses for list position.
        return getSharedPreferences(PREF_ACTIVITY_AUDIO, MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            // A missing key yields OFF; valueOf throws if the stored string names no RepeatMode,
            // so only names written by setRepeatMode are expected here.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            // The key is "PLAYLIST_MODE" and a missing key yields SEQUENTIAL; as with repeat, an
            // unknown stored name throws.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then OFF; the
     * fallbacks are reached only when readSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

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
     * Same precedence as resolveRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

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
     * Applies the mode to the service and the playlist, updates the indicator, stores it with a
     * synchronous commit, and shows the message when one is given; the options menu passes null so
     * no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences.Editor prefsEditor = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            // The mode is stored by enum name, which readSavedRepeatMode turns back with valueOf.
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            // Choosing SHUFFLE reorders the activity's playlist at once; choosing SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If a shuffle was not shared between playlists,
                // or if there is no separate playlist to share with,
                // shuffle the current playlist.

                boolean resetShuffle = true;

                // When the service playlist already has the same order as the just-shuffled
                // activity playlist, it is not shuffled again, so both keep one order; otherwise
                // it gets its own shuffle.
                if ((playlist != null) && servicePlaylist.hasSameOrder(playlist)) {
                    resetShuffle = false;
                }

                if (resetShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences.Editor prefsEditor = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            prefsEditor = prefs.edit();
        }

        if (prefsEditor != null) {
            // Stored under "PLAYLIST_MODE", the key readSavedShuffleMode reads.
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEditor.commit();
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onTrackClick(int index) {

        // The adapter can report a negative index for a click it could not map to a row; such
        // clicks do nothing.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461445");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Every item uses the row position as its item id and an AUDIO_CONTEXT_MENU_GROUP_* value
        // as its group, which is how onContextItemSelected finds both the track and the action.
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony, while notification and alarm items depend
            // only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The info fetch ends here: infoTask and pendingItem are cleared at once, so a recreated
     * activity does not fetch again, and the dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called when track info has been retrieved for a stream.

        infoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_INITIAL_TRACK_INFO_PROGRESS);
                    String shoutcastInfo = "";

                    // The result is compared by identity with the shared empty instance, so only a
                    // real Shoutcast reply fills the stream lines.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // We got track info from Shoutcast.
                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song goes below the track title after two line
                            // separators, for example "Radio", a blank line, then "Song".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusId = R.string.metadata_status_offline;

                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }

                        // The stream lines are status, current and unique listeners, peak, maximum
                        // and bitrate, separated by the platform line separator.
                        shoutcastInfo = getString(statusId) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // We did not get track info from Shoutcast.
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when the title view cannot be found, so it is still saved in
        // instance state and compared by the receivers.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    // Returns true unless the URL is the last one whose track info failed to load.
    private boolean isNewHtml(final String html) {
        // A null URL is never new.
        return (html != null) && !html.equals(lastBadHtml);
    }


    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int shuffleTintColor = secondaryColor;

            // SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL
            // restores the shuffle icon with secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleTintColor = secondaryColor;
                    break;

                case SHUFFLE:
                    shuffleTintColor = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            int tintColor = secondaryColor;

            // Any mode without its own case falls through to OFF, with the plain repeat icon in
            // secondaryColor; ONE_TRACK swaps in the repeat-one icon.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int repeatButtonColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(repeatButtonColor);

                    tintColor = primaryColor;

                    break;
            }
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrack(int index) {

        if (playlist != null) {
            // The index is set on the activity's playlist first, so the play intent's TRACK_INDEX
            // and the playlist agree.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem nextItem = null;

        if (listAdapter != null) {
            // The adapter item is only used to check that the index names a track; without it, or
            // without a service, nothing is played.
            nextItem = listAdapter.getItem(index);
        }

        if ((nextItem != null) && (audioService != null)) {
            // The service is pointed at this playlist before the play intent, so the index refers
            // to the right list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
            // Sent with startService so the service keeps playing after onStop unbinds it.
            startService(trackIntent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            // When not bound yet, bindService with the same intent leads to onServiceConnected,
            // which refreshes the UI; when bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(trackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // -1 means no toolbar color was derived, so the panel keeps its background, but the accent
        // is still applied.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorAccent);

    }



    private void applyThemeColors(int colorAccent) {
        ImageView imageView;

        // With no accent, primaryColor comes from the toolbar theme; if that theme attribute is
        // unset, primaryColor keeps its previous value.
        if (colorAccent == -1) {
            // No accent color given, so take it from the toolbar theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                colorAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = colorAccent;
            }
        } else {
            primaryColor = colorAccent;
        }
        // secondaryColor starts as primaryColor and is replaced by the theme's secondary color
        // whenever the toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // Play, pause, previous, next and the time and title texts use primaryColor; the shuffle
        // and repeat indicators use secondaryColor until their update methods retint them.
        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int resourceId;

        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);

        // Both buttons share the same click listener, which tells them apart by the which
        // argument; back-button cancel goes to the separate cancel listener.
        alert.setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener);
        alert.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void requestWriteSettingsPermission(final int pendingRequest, final int ringtoneType) {
        // The pending request and track index are stored before the dialog, because
        // onActivityResult continues from them once the settings screen returns.
        pendingPermissionRequest = pendingRequest;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User clicked yes button, so request permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the package named in this literal, and
                        // its result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.TorteTro"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User clicked no or another button; ask later.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // User cancelled dialog by back button, so ask later.
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };

        int messageId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(messageId), alertListener, cancelListener);
    }

    private void requestSoundPermission(final int pendingRequest, final int ringtoneType) {
        pendingPermissionRequest = pendingRequest;
        pendingRingtoneType = ringtoneType;

        // Storage permission is needed in addition to write settings; only its runtime grant is
        // checked here.
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                // If the user denied a previous request, but didn't check
                // "Don't ask again", provide additional rationale.

                DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked yes button, so request permission.
                                String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The pending request code is reused as the permission request
                                // code, which is how onRequestPermissionsResult knows which sound
                                // type to set.
                                ActivityCompat.requestPermissions(Audio461445.this, new String[]{permissionName},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User clicked no or another button; ask later.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled dialog by back button, so ask later.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };

                int messageId = R.string.file_save_permission_request;
                showConfirmDialog(getString(messageId), alertListener, cancelListener);
            } else {
                // Sound permissions have not been granted, and provided
                // rationale is not required, so request permissions.
                ActivityCompat.requestPermissions(Audio461445.this, new String[]{permissionName},
                        pendingRequest);
            }
        } else {
            // Sound permission has been granted, so set sound.

            switch (pendingRequest) {
                // The ringtoneType parameter carries the track index here, and the request code
                // selects the RingtoneManager type passed to setAsSound.
                case REQUEST_SET_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Pending values are cleared once the sound was handled directly, so a later
            // permission result does not repeat it.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_SET_RINGTONE:

                // Only the first grant result is checked, since exactly one permission is
                // requested.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Sound permission has been granted, so set ringtone.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Sound permission has been granted, so set notification sound.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SET_ALARM_SOUND:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Sound permission has been granted, so set Alarm sound.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not and for unrelated codes too, so a stale
        // request never fires later.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * index is a playlist position and ringtoneType a RingtoneManager type. Storage must be
     * mounted, the index valid, and the track not a live stream; a ringtone also needs telephony.
     * Example: on a device without telephony a notification sound is set while a ringtone shows
     * the toast.
     */
    private void setAsSound(int index, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            int messageId = R.string.unable_to_set_no_external_storage;
            String messageString = getString(messageId, getSoundTypeName(ringtoneType));
            Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    // Live stream. Notify user.
                    int messageId = R.string.unable_to_set_live_stream;
                    String messageString = getString(messageId, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type; SetRingtoneReceiver gets its broadcasts.
                    Intent intent = new Intent(Audio461445.this, SetRingtoneService.class);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position placed by onCreateTrackContextMenu, and -1 means no
        // track, passed to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            int selectedGroupId = item.getGroupId();

            switch (selectedGroupId) {
                case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = trackItem;
                            showDialog(DIALOG_INITIAL_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:

                    if (ringtoneEnabled) {
                        // Write settings is checked first; without it the user goes to the
                        // settings screen and onActivityResult continues into
                        // requestSoundPermission.
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_ALARM:

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_SHARE:

                    Intent shareIntent = null;
                    String messageString = "";

                    if (shareEnabled) {

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                messageString = describeTrack(trackItem);

                                // Falls back to naming the app when the description comes back
                                // empty.
                                if (messageString.length() == 0) {
                                    messageString = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, messageString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the play and load PendingIntents stay distinct instead of being
                            // merged with earlier ones that match them.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = trackItem.title;

                            // The PLAY intent is wrapped in a PendingIntent for the cache service
                            // to fire after the download, carrying the index, player type,
                            // playlist id, manager action prefix and title, so the service can
                            // find the track without this activity.
                            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio461445_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                            }

                            // A nested PendingIntent loads the saved playlist file, for the
                            // service to use when it gets the track before the playlist is in
                            // memory.
                            Intent loadIntent = Audio461445_PlaylistManager.createLoadIntent(this,
                                    "Audio461445_playlist.json");
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {

                                // A bound cache service takes the download directly; otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD intent with
                                // autoplay set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio461445");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                            // Without a bound cache service the download is started by intent with
                            // autoplay off; with one it is only queued.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.queueDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:

                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_PLAY:
                case AUDIO_CONTEXT_MENU_GROUP_RESUME:

                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461445");
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_PAUSE:

                    if ((audioService != null) && (playlist != null)) {

                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing; any other row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_STOP:

                    if ((audioService != null) && (playlist != null)) {

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_RESET:

                    if ((audioService != null) && (playlist != null)) {
                        boolean resetNeeded = false;

                        // The current track is rewound with seekTo(0); in both branches the cached
                        // size is set to 0 when the cache service is bound, and the list is
                        // redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            resetNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            resetNeeded = true;
                        }

                        if (resetNeeded) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case AUDIO_CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {

                            // Without a bound cache service the deletion is sent to
                            // AudioCacheService as a DELETE intent.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Event not handled.
            return super.onContextItemSelected(item);
        }
        // Reached only by the handled groups; unknown groups returned the superclass result above.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // The result code is not used; whether settings can now be written is checked again
            // directly, and if so the saved request continues into the storage permission step.
            if (canWriteSettings()) {

                if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
                    requestSoundPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {

                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        // The superclass sees every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461445_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order matters: controls and the list are set up before the saved state is read, and the
     * playlist is loaded or built last, because the loaders' broadcasts and refreshPlaylistView
     * need the recycler view and layout manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        boolean showingDialog = false;


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461445_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control click goes to onClick, which tells the buttons apart by view id.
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

        ImageButton replayButton = (ImageButton)findViewById(R.id.prev);
        if (replayButton != null) {
            replayButton.setOnClickListener(this);
        }

        ImageButton skipButton = (ImageButton)findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);

        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it skips relayout of the list itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; a saved pendingItem also
            // counts as a dialog being shown.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingDialog = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();


        if (intent != null) {
            // -1 when the extra is absent, so no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, its broadcast will bring the
        // playlist, so nothing new is started.
        if (!Audio461445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461445_track_types,
                    R.array.Audio461445_track_files);

            if (playlistExpandable) {
                // Display playlist controls.

                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms is passed as the maximum age of the saved
                // playlist; when a dialog is being restored 0 is passed instead.
                long expandAfterMillis = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || showingDialog) {
                    expandAfterMillis = 0;
                }

                loadPlaylist(expandAfterMillis);    // 24 hours
            } else {
                // No playlist controls, so load playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio461445/playlist_32";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio461445_track_files, R.array.Audio461445_track_titles,
                        R.array.Audio461445_track_descriptions, R.array.Audio461445_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a first start works out expandability here; a recreated activity keeps the
            // flags restored from the bundle.
            if (savedInstanceState == null) {
                // First time for this activity in application life cycle.
                // Must initialize.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461445_track_types,
                        R.array.Audio461445_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its refresh animation back, deferred until the menu exists
            // if needed.
            if (Audio461445_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        // These are managed dialogs: each is created once and reused, refilled by onPrepareDialog
        // on every showDialog, until removeDialog discards it.
        switch (dialogId) {
            case DIALOG_INITIAL_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and forgets the item, so showTrackInfo
                        // and the metadata callback are not reached for it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_INITIAL_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;

            case DIALOG_TRACK_INFO:

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing the dialog with OK and cancelling it clear the
                                // flag, so the dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                android.support.v7.app.AlertDialog trackInfoDialog = alert.create();
                dialog = trackInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section is shown with its heading and divider only when its text is non-empty;
        // empty or null text hides all three.
        if (dialogId == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTitleView != null) {

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        // An empty title is replaced by the "no title" string rather than hiding
                        // the title.
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                ScrollView scrollView;

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the saved offset can
                        // be applied; it is done only when there is a description.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);


                        if (scrollView != null) {

                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_INITIAL_TRACK_INFO_PROGRESS) {
            // Managed dialogs are shown again after recreation, so a restored pendingItem restarts
            // the fetch here.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A stream whose URL last failed is shown at once with empty info instead of
                    // being fetched again.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {

                                // A reply other than the empty instance goes straight to
                                // showTrackInfo; an empty one records the URL first.
                                if (info != TrackInfo2.empty()) {
                                    showTrackInfo(item, info);
                                    return;
                                }

                                // The url is remembered so the same stream is skipped next time,
                                // and it is saved across recreation.
                                lastBadHtml = item.uri;

                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        TrackLoader shoutcastTask = new TrackLoader(callback);
                        infoTask = shoutcastTask;

                        // The task receives the stream URL as its only argument.
                        String[] urls = {item.uri };
                        shoutcastTask.execute(urls);
                    } else {

                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(final TrackInfo2 metadata) {
                            // Called when the metadata task has completed.

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_INITIAL_TRACK_INFO_PROGRESS);

                                    String trackTitle = "";
                                    String trackArtist = "";
                                    String trackAlbum = "";
                                    String trackYear = "";
                                    String trackShoutcast = "";
                                    String trackDescription = item.description;

                                    // Missing fields are empty, and onPrepareDialog treats them
                                    // like null ones.
                                    if (metadata != TrackInfo2.empty()) {
                                        // We got track info from metadata. A file without a
                                        // title tag keeps the item title.
                                        trackTitle = (metadata.getSongTitle().length() > 0) ? metadata.getSongTitle() : item.title;

                                        trackArtist = metadata.artist;
                                        trackAlbum = metadata.album;
                                        trackYear = metadata.year;
                                    } else {
                                        // We did not get track info from metadata.
                                        trackTitle = item.title;
                                    }

                                    trackInfoTitle = trackTitle;
                                    trackInfoArtist = trackArtist;
                                    trackInfoAlbum = trackAlbum;
                                    trackInfoYear = trackYear;
                                    trackInfoDescription = trackDescription;
                                    // Files have no Shoutcast data, so that section stays empty
                                    // and hidden.
                                    trackInfoShoutcast = trackShoutcast;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        infoTask = task;

                        try {
                            String fileName = item.uri;
                            // Asset paths are the playlist folder plus the track name; with no
                            // playlist the literal folder is used, and an empty folder leaves the
                            // name alone.
                            String assetFolder = (playlist != null) ? playlist.folder : "Audio461445/playlist_32";
                            String assetFilePath = fileName;

                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetFilePath = assetFolder + "/" + fileName;
                            }

                            // openFd throws IOException for a missing or compressed asset, handled
                            // below.
                            task.execute(getAssets().openFd(assetFilePath));
                        } catch (IOException e) {

                            e.printStackTrace();
                            // On failure the task and item are dropped and the dialog shows the
                            // item's own title and description with no tags.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public void run() {
                                        removeDialog(DIALOG_INITIAL_TRACK_INFO_PROGRESS);

                                        String trackTitle = "";
                                        String trackArtist = "";
                                        String trackAlbum = "";
                                        String trackYear = "";
                                        String trackDescription = "";
                                        trackTitle = item.title;
                                        trackDescription = item.description;
                                        trackInfoTitle = trackTitle;
                                        trackInfoArtist = trackArtist;
                                        trackInfoAlbum = trackAlbum;
                                        trackInfoYear = trackYear;
                                        trackInfoDescription = trackDescription;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;

                        // Tracks that are neither assets nor streams are read by StreamInfoTask
                        // from their URI.
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next UI loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {

                        public void run() {

                            removeDialog(DIALOG_INITIAL_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the appropriate icons.

        if (showShareAction) {
            // The share item is forced onto the toolbar with its icon when sharing is enabled and
            // removed otherwise.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; finding it here lets a deferred
        // animation start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Jumping to the current track is not offered here and only shows a message.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:

                // Repeat choices need a playlist; without one the superclass handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    return super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    return super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    return super.onOptionsItemSelected(item);
                }
                break;

            case R.id.shuffle_mode_on:
                // Shuffle changes are applied and the superclass still sees the item, whose result
                // is returned.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.refresh:

                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter's data and refreshPlaylistView scrolls back to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461445");

                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:

                String messageString = "";

                // Share text is, in order: the now-playing text plus the URI for a remote track,
                // else a description of the previewed current track, else the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    // We have an Audio Service and there is a track loaded.
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        messageString = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        // There is a link, so add it.
                        if (messageString.length() > 0) {
                            messageString += " ";
                        }

                        messageString += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // User is previewing audio track. There is no current audio service.
                    messageString = describeTrack(playlist.getCurrentItem());
                }

                if (messageString.length() == 0) {
                    messageString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageString);

                startActivity(shareIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);
            }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // Only SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int displaySubitem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subitem = shuffleSubmenu.findItem(displaySubitem);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                // OFF and any unlisted repeat mode check the "off" item.
                int displaySubitem = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        displaySubitem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        displaySubitem = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem subitem = repeatSubmenu.findItem(displaySubitem);

                if (subitem != null) {
                    subitem.setChecked(true);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Start or resume playback.

                if (audioService != null) {
                    // The service is given this playlist and starts at the playlist's current
                    // index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461445");
                }
            } else if (viewId == R.id.pause) {
                // Pause playback.

                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playback.

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous button pressed.

                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next button pressed.

                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle mode button pressed.

                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set shuffle mode on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set shuffle mode off. Do not shuffle.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat mode button pressed.

                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        // Set repeat mode to the current song.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Set repeat mode to all songs.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Repeat mode currently set to all songs. Set to OFF.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled so its callback does not reach a destroyed activity; the
        // service was already unbound in onStop, so only the reference is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Create connection to service, if it doesn't already exist.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then reconciles
        // playlists and applies any auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent starterIntent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            starterIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(starterIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing, and onStop nulls them again,
        // so each start registers them once.
        if (audioServiceReceiver == null) {
            // Receive progress updates from AudioService.
            IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Receive progress updates from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receive progress updates from PlaylistManager.
            IntentFilter filter = new IntentFilter("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461445.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection completes, so the controls start disabled until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reread: EXPANDED expands again, SAVED reloads with a
        // 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461445_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000);    // 24 hours
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // replace its current playlist in between.
        if (playlistExpandable) {

            if (!Audio461445_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding does not stop a service started by a play intent, so playback continues after
        // the activity stops.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
            // Stop receiving broadcasts from PlaylistManager.

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so later updates look them up again; this also ends progressUpdater at
        // its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so it is kept even if the activity is
        // destroyed without stopping cleanly.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained over a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, and only while the info dialog is open.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        // Keys here must match the ones onCreate reads back.
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds a playlist with this activity's id, modes and owner, makes it the manager's current
     * playlist, then asks the manager to expand it from the resource arrays and save the result;
     * the reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent expanderIntent = new Intent("com.TorteTro.Audio461445.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461445_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio461445/playlist_32";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = resolveShuffleMode();
        playlistExpander.repeatMode = resolveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = playlistExpander.build();
        // The manager reads the playlist to expand from its static current playlist, so it must be
        // set before the intent is sent.
        Audio461445_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expanderIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461445_track_files);
        expanderIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461445_track_titles);
        expanderIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461445_track_descriptions);
        expanderIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461445_track_types);
        expanderIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461445_playlist.json");
        expanderIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The animation starts after the request, and stopRefreshAnimation ends it when the
        // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file if it is no older than the given age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long expandAfterMilliseconds) {
        Intent loaderIntent = new Intent("com.TorteTro.Audio461445.PlaylistManager.action.LOAD", null,
                this, Audio461445_PlaylistManager.class);
        loaderIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
                "Audio461445_playlist.json");
        loaderIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expandAfterMilliseconds);
        startService(loaderIntent);
    }

    private void savePlaylist() {

        Intent saverIntent = new Intent("com.TorteTro.Audio461445.PlaylistManager.action.SAVE", null, this,
                Audio461445_PlaylistManager.class);
        saverIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461445_playlist.json");

        // The manager saves its static current playlist, so it must be set before the intent is
        // sent.
        Audio461445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    private void resetBlink() {

        // Only a time view that was already looked up is reset; otherwise it is left to
        // setCurrentTimeText.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this activity's playlist; in every other case play shows,
        // and exactly one of the two buttons is visible.
        boolean displayPause = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {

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

    private SharedPreferences getPrefs() {
        // Activity-private preferences hold the list scroll index and the last player state and
        // track.
        return getPreferences(Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key scrolls to the top.
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, and is saved as 0.
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPrefs();

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPosition);

                    // The player state and current index are stored with the scroll position, but
                    // only when a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {

        // The receivers can run before onCreate sets up the list, and then nothing is done.
        if (recyclerView == null) {
            // Activity has not been initialized.
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap in the new playlist.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.
            audio_list_row_audio461445);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int autoTrackIndex = autoPlayTrack;

                // Auto-play starts a track only when the service is stopped, or paused on another
                // playlist, so playback in progress is never interrupted; the request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(autoTrackIndex);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void updateServicePlaylist(Playlist newPlaylist) {

        // With no current service playlist the new one is handed over as is; otherwise the current
        // track and player state are carried over first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.logState();

                // The receivers set the playlist field to newPlaylist before calling this, so the
                // comparison is with the new playlist; an equal one needs no remapping.
                if (!currentPlaylist.isEqualTo(playlist)) {

                    // A service playing a different playlist is left untouched and is not given
                    // the new one.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = currentPlaylist.getCurrentIndex();

                    // When the service's playlist index no longer matches its current item, the
                    // item is searched in the new playlist, by item first and then by URI.
                    // Example: the service plays X at index 3 and the reloaded list has X at 5, so
                    // the new index is 5.
                    if ((currentTrack == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index not found, -1, leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's player state so rows show the right state
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty file name, so callers treat
        // those as missing files.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlaylistActive() {
        // True only when the service holds the same playlist as this activity; it gates seeking,
        // button display, the broadcasts and the previous and next routing.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Context menu group ids: onCreateTrackContextMenu adds items under them and
     * onContextItemSelected switches on them, with the track position as item id.
     */
    static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
    static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    static final int AUDIO_CONTEXT_MENU_GROUP_RESUME = 15;
    static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    static final int AUDIO_CONTEXT_MENU_GROUP_RESET = 18;
    static final int AUDIO_CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_INITIAL_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These codes serve as both the pending request and the runtime permission request code, and
     * each selects a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the write settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name of the preferences file for repeat and shuffle modes.
     */
    private static final String PREF_ACTIVITY_AUDIO = "com.TorteTro.AudioActivity";
}
