/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and drives playback through a bound AudioService.
 * The playlist either comes from Audio461450_PlaylistManager, which loads a saved JSON file or
 * expands the track resource arrays and reports back through local broadcasts, or it is built
 * directly from those arrays in onCreate. onStart binds the player and registers three broadcast
 * receivers, and onStop undoes both. Once the player connection is made, the activity's playlist
 * and the service's playlist are lined up so that both point at the same current track. Control
 * taps and context menu choices become intents sent to AudioService, SetRingtoneService or
 * AudioCacheService. The track info flow runs from the context menu through progress dialog 3 and
 * a background task to showTrackInfo and dialog 2.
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
import android.widget.AdapterView;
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
 * Acts as the click listener for the control buttons and as the row listener for PlaylistAdapter.
 * The adapter reports taps through onTrackClick and asks for per-row context menus through
 * onCreateTrackContextMenu.
 */
public class Audio461450 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private int swatchColor;
    private String statusText;
    /**
     * Filled in by playerConnection from the binder and cleared in onDestroy. It stays null before
     * the connection is made, so the code here either checks it first or goes through
     * isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the download, download-and-play and delete menu
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is reset to 0 for each new dialog and
     * restored after a configuration change.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, shown by onPrepareDialog and carried
     * through onSaveInstanceState into onCreate, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null while progress dialog 3 is pending
     * and is saved as a Parcelable so a recreated activity knows a fetch was underway.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read from another thread. A live stream whose uri equals this
     * value skips the network fetch in onPrepareDialog and gets empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays mark the playlist as expandable. In that case the
     * playlist comes from the manager service, is saved in onStop and may be reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available. Each
     * consumer clears it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the options menu is not built or the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until the user presses OK or cancels it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same playlist, this field is
     * replaced by the service's instance so both share current index and player state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheOp;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it once, and the share actions use it for the
     * fallback text.
     */
    int appNameId = -1;

    // Used for setting ringtone, notifications, etc.
    private int pendingRequestCode = -1;
    /**
     * Holds the second argument given to setRingtoneWithPermission or
     * requestWriteSettingsPermission, which the context menu supplies as the row position.
     * onRequestPermissionsResult passes it to setRingtoneForItem as the track index. -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * This starting value remains only if applyThemeColors gets -1 and finds no toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Replaced in applyThemeColors by the toolbar theme's secondary color when a theme is found,
     * otherwise by accentColor.
     */
    private int iconColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not issue a second bind while one is in
     * flight. onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    // Context menu
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionVisible = true;

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper. Task callbacks post dialog changes through
     * it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. It reconciles playlists once bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            // serviceRef.get() may still give null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so it reflects whatever playlist the service already
            // held.
            updatePlayerUi();

            // Update the blinker
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused track of this playlist shows a blinking time, matching the Paused
                // branch of AudioServiceReceiver.
                startBlinking();
            }

            // If the service holds a non-empty playlist with the same identity, the activity
            // adopts the service's instance so current index and state are shared. If the
            // service's playlist is empty or missing, the activity's playlist is pushed. A
            // non-empty but different playlist is left alone, so playback of another playlist
            // continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoResume off are set with every playlist hand-off
                        // here, so the next play request begins from the track start.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter must show the adopted instance, or its rows would read a
                        // stale playlist object.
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

                // An explicit autoplay request takes priority over playFirstOnConnect. Both are
                // cleared here so refreshAdapter will not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    // Start playing first item in list
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // Make sure UI is set correctly for shuffle and repeat modes
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Connection for accessing Audio Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // selectCache runs before mergeAndDelete, so the shared "audio_cache.dat" is chosen
            // first and this activity's own cache file name is passed afterwards.
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461450_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending cache operation cannot outlive the connection it needed.
            pendingCacheOp = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. stopBlinking stops the timer
     * and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once per second while the service reports playing.
     * Once it reports not playing, the runnable stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // -1 means the service has no position. ProgressBar clamps the -1 to its minimum, and
            // the text is forced to "0:00".
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar, so the loop ties itself to that view's handler.
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by the non-empty album, artist and
     * year in parentheses, then the uri for remote items, all wrapped in the listening_to string.
     * For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". With
     * album "LP" as well the result is "Song (LP, Band, 1999)". With no title, only the uri is
     * used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title stays "Song".
                if (foundAlbum || foundArtist || foundYear) {
                    title += " (";
                    if (foundAlbum) {
                        title += album;

                        if (foundArtist) {
                            title += ", " + artist;
                        }

                        if (foundYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (foundArtist) {
                            title += artist;

                            if (foundYear) {
                                title += ", " + year;
                            }
                        } else if (foundYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                nowPlayingText = title;

                // Remote items get their uri after a space, for example "Song (Band) " followed by
                // the uri.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                // An item without a title falls back to its uri. If the uri is empty as well, the
                // formatted text gets an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(com.TorteTro.R.string.listening_to, nowPlayingText);
    }

    // Called when the playlist manager reports on loading, expanding or saving the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes. Because && binds tighter than ||, the
                // value is false when there is no service, or when the service holds a non-null
                // playlist that is not this one. A service with a null playlist still gets
                // updated.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Read before the field is replaced, so getRepeatMode and getShuffleMode fall back
                // on the old playlist rather than the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461450_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;  // Restore original repeat mode
                    playlist.shuffleMode = shuffleMode;  // Restore original shuffle mode

                    // Carries the service's current track index into the loaded playlist before
                    // the adapter redraws it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Make sure UI is set correctly for shuffle/repeat modes
                    updateModeIndicators();

                    // The loaded playlist is written straight back through the manager, under the
                    // same file name used for loading.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes seek bar, title and buttons now that the playlist identity may
                    // have changed.
                    updatePlayerUi();

                    // Update the blinker
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461450_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;  // Restore original repeat mode
                    playlist.shuffleMode = shuffleMode;  // Restore original shuffle mode

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Make sure UI is set correctly for shuffle/repeat modes
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the refresh progress whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio461450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. An unknown name makes
                // valueOf throw IllegalArgumentException.
                String statusCode = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        // ERROR_EXPANDING is the only error status handled; it hides the refresh
                        // progress so it does not spin forever.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives messages from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles messages from Audio Player Service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and must name a PlayerState constant. A missing
                // or unknown value makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and rewinds the displayed position to 0:00
                    // before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped rewinds the seek bar and shows the play button.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // Clear the status text unless it already says there is no track
                        if (statusText != null && !statusText.equals(getString(com.TorteTro.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Tell the adapter to refresh list to update play/stop icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string. A real text is blanked while
                // the service is stopped, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.TorteTro.R.string.no_track);
                } else {
                    // Clear the status text while stopped unless it already says there is no track
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.TorteTro.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Used for setting ringtone, notifications, etc.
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
     * Runs the ringtone request once external storage write permission is granted. selection picks
     * the sound kind (1 ringtone, 2 notification, 3 alarm), and ringtoneType carries the row
     * position that becomes setRingtoneForItem's track index. Both are stored first, so a later
     * permission answer can finish the work. For example, (2, 5) on a device that already has the
     * permission calls setRingtoneForItem(5, TYPE_NOTIFICATION) at once.
     */
    private void setRingtoneWithPermission(int selection, int ringtoneType) {
        pendingRequestCode = selection;
        pendingRingtoneType = ringtoneType;

        final String permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionGranted = ContextCompat.checkSelfPermission(this, permissionType);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType);
            // After an earlier denial, the rationale dialog is shown first, and the system prompt
            // follows only if the user agrees.
            if (shouldExplain) {
                // Permission was denied previously.  Explain reason for permission
                String explanation = getString(com.TorteTro.R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesDelegate = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The selection is used as the request code, so
                            // onRequestPermissionsResult can tell which sound kind was asked for.
                            case DialogInterface.BUTTON_POSITIVE:  // Yes, show permission pop-up
                                ActivityCompat.requestPermissions(Audio461450.this,
                                        new String[] { permissionType },
                                        pendingRequestCode);
                                break;
                            // Cancel and any other button clear the pending request, so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:  // No, don't do action
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelDelegate = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                // Returns without acting; the dialog's listeners decide what happens next.
                showPermissionDialog(explanation, yesDelegate, cancelDelegate);  // Wait for answer
                return;
            }

            // The result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    selection);
            return;
        }

        // Permission granted
        switch (selection) {
            case 1:  // Ringtone
                setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:  // Notification
                setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:  // Alarm Sound
                setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the synchronous path so onActivityResult cannot repeat it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     * Dismissing with back or an outside tap goes to cancelDelegate instead.
     */
    private void showPermissionDialog(String explanation,
                                      DialogInterface.OnClickListener yesDelegate,
                                      DialogInterface.OnCancelListener cancelDelegate) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, yesDelegate)
                .setNegativeButton(android.R.string.cancel, yesDelegate)
                .setOnCancelListener(cancelDelegate)
                .create()
                .show();
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing maxAge in milliseconds.
     * PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED broadcasts, and on NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.TorteTro.Audio461450.PlaylistManager.action.LOAD",
                null,
                this,
                Audio461450_PlaylistManager.class);
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461450_playlist.json");
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Fills in the track info dialog texts from the item and its stream or file metadata
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // File metadata is used only for a non-live item with a result; otherwise the tags come
        // from TrackInfo2.empty().
        TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
        // Compared by reference, so only the very object returned by empty() counts as no
        // metadata. Only a live stream gets the stream block.
        if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
            // For a stream titled "Radio" playing "Tune", the title becomes "Radio", two line
            // separators, then "Tune". With no song title it stays "Radio".
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Builds five lines: online or offline depending on whether status is non-zero,
            // current and unique listeners, peak listeners, maximum listeners, and bitrate. Each
            // line uses its own formatted string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? com.TorteTro.R.string.metadata_status_online
                            : com.TorteTro.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.TorteTro.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.TorteTro.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(com.TorteTro.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(com.TorteTro.R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // The tag's song title wins over the item title when present.
            trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from a file's metadata. For a live stream they are blank,
        // so those dialog rows stay hidden and only the title, stream block and description show.
        trackInfoArtist = tags.artist;
        trackInfoAlbum = tags.album;
        trackInfoYear = tags.year;
        // The description always comes from the playlist item, never from fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Called with a fetch result. It clears the task and item first, so a state save afterwards
     * does not record a fetch as still pending. The dialog work is posted to uiHandler: it removes
     * progress dialog 3, fills the fields, resets the scroll and shows dialog 2, which
     * onPrepareDialog then populates.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in iconColor. SHUFFLE only recolors whatever icon is
     * shown, using accentColor. Any other value resets the icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.TorteTro.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.TorteTro.R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.TorteTro.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's, saves it under
     * PLAYLIST_MODE and optionally shows a toast. When both fields point at one shared instance,
     * the first shuffle already reorders it, hasSameOrder then holds, and the service side is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A separate service playlist is shuffled only when its order differs from the
                // activity's, or when the activity has no playlist.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before any later read through
                // getShuffleMode.
                editor.commit();
            }
        }

        // The options menu passes null and gets no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK shows the repeat-one icon in
     * accentColor, and ALL_TRACKS shows the plain icon in accentColor. Any other value resets the
     * icon and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.TorteTro.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.TorteTro.R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.TorteTro.R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.TorteTro.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.TorteTro.R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.TorteTro.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the REPEAT_MODE
     * preference. A null toastMessage, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save repeat mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of play and pause. The flag is forced false when the service holds another
     * playlist, so this screen offers play while someone else's track runs.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Update the state of the play and pause buttons
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // Both button views are looked up lazily and cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.TorteTro.R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.TorteTro.R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the cache service to turn the file name into a path. A null service or an empty name
     * gives false without touching storage.
     */
    private boolean isSavedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml. While lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Explains why system settings access is needed and, if the user agrees, opens the system
     * screen for managing it. startActivityForResult uses request code 50, and onActivityResult
     * checks for 50, re-checks access and retries setRingtoneWithPermission with the stored
     * pending values.
     */
    private void requestWriteSettingsPermission(int selection, int ringtoneType) {
        pendingRequestCode = selection;
        pendingRingtoneType = ringtoneType;

        String explanation = getString(com.TorteTro.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesDelegate = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:  // Yes, show write settings screen
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.TorteTro"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:  // No, don't do action
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelDelegate = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(explanation, yesDelegate, cancelDelegate);  // Wait for answer
    }

    // Lines the service's playlist up with the given one and keeps the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.logState is called before the comparison.
                Playlist.logState();
                // This compares against the current field, not newPlaylist. When the service
                // already equals that playlist, the index carry-over is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A playlist of different identity is left alone, and nothing is pushed to the
                    // service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused only if the item at that index is still the
                    // service's current item. For example, index 3 holding the playing track is
                    // copied unchanged, but if the track sits elsewhere, newPlaylist is searched
                    // for it by item and then by uri.
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = newPlaylist.indexOf(currentItem);

                            // If track not found by item, try its uri
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // Guards against -1 or an index past the end of the new playlist, which leaves
                    // its own current index unchanged.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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

    // Theme colors
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.TorteTro.R.attr.toolbar_theme);
            if (themeId != 0) {
                // With no toolbar theme and a -1 input, accentColor keeps its previous value.
                customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = customColor;
            }
        } else {
            accentColor = customColor;
        }

        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.TorteTro.R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(com.TorteTro.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.TorteTro.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.TorteTro.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(com.TorteTro.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(com.TorteTro.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.TorteTro.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.TorteTro.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.TorteTro.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(com.TorteTro.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at trackIndex, using ringtoneType as a
     * RingtoneManager type. Checks run in order: external storage mounted, playlist present, valid
     * index, not a live stream, and a phone radio when the type is TYPE_RINGTONE. Each failed
     * check shows its own toast and stops.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        // Determine if external storage is available
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Determine if track index is valid
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    // Live streams cannot be used as ringtones
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants used here.
                        Toast.makeText(this, getString(com.TorteTro.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Current device does not have a phone radio
                        Toast.makeText(this, com.TorteTro.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along so the service can locate the item's file.
                    ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    // Create the ringtone in a service
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, com.TorteTro.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(com.TorteTro.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the total time view on first use; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.TorteTro.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position current and plays it. The item comes from the adapter, which shares the
     * playlist through setPlaylist. If the service is not bound yet, the same play intent is also
     * used to bind, and the UI refresh then comes from onServiceConnected. With no adapter, no
     * item or no service, only the playlist index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Make sure the playlist is lined up with the one that's playing
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updatePlayerUi treat the title as unset and pull the
            // new track's text from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.TorteTro.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.TorteTro.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.TorteTro.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.TorteTro.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title can be restored after
     * recreation and compared with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.TorteTro.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and to
     * save the result to the playlist file. The builder installed here as the current playlist has
     * no tracks added; the arrays travel as resource ids in the intent. Progress shows until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.TorteTro.Audio461450.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio461450_PlaylistManager.class);
        // The id and owner class must match what isSamePlaylist compares, or the expanded playlist
        // would not be recognised as the one the service holds.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio461450/playlist_38";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio461450_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                com.TorteTro.R.array.Audio461450_track_files);
        expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                com.TorteTro.R.array.Audio461450_track_titles);
        expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.TorteTro.R.array.Audio461450_track_descriptions);
        expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.TorteTro.R.array.Audio461450_track_types);

        expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461450_playlist.json");
        expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. A pending autoplay starts only when the service is stopped, or paused on
     * another playlist. For example, with this playlist paused, an "AutoPlayTrack" of 2 is dropped
     * rather than interrupting it.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.TorteTro.R.layout.audio_list_row_audio461450));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If waiting for a play request, play track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The request is used up even if nothing was played.
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }

            playFirstOnConnect = false;
        }
    }

    // Used for preferences
    private SharedPreferences getAppPrefs() {
        // Preferences shared under a fixed name for the modes. saveListPosition and
        // restoreListPosition use getPreferences instead, which is scoped to this activity class.
        return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. If there are no preferences, it falls back to the
     * playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use repeat mode from user preferences, if available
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

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Use shuffle mode from user preferences, if available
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

    /**
     * A missing key yields OFF. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, together
     * with the playlist's player state and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Shows position zero, looking up the seek bar if onStop had cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.TorteTro.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Determine if the currently loaded playlist is playing
    private boolean isCurrentPlaylistPlaying() {
        // This checks identity only: it is also true while the service is paused or stopped, as
        // long as it holds this playlist.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so the check is needed only from
     * Marshmallow on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio, so ringtone options stay available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount reports a different state and counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The menu may not exist yet, for example during onCreate. The request is then remembered and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Delay showing the progress icon until the refresh item is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes every player control from the service. The seek bar is looked up on each call
     * because onStop nulls it. When this playlist is the service's, it sets range, position, times
     * and buttons, re-installs the seek listener and starts progressUpdater if playing. Otherwise
     * everything resets to zero, the title shows no_track and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(com.TorteTro.R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the view cache was cleared or
                // nothing meaningful is shown, so an error message set earlier is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.TorteTro.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getCurrentPosition();
                String currentTime;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                // A duration of -1 shows as "0:00".
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek. Programmatic setProgress calls from the updater arrive
                    // with fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // Clear time
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(com.TorteTro.R.string.no_track));
        stopBlinking();

        // Alert adapter that current track stopped
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is filled before
     * the service is started. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.TorteTro.Audio461450.PlaylistManager.action.SAVE",
                null,
                this,
                Audio461450_PlaylistManager.class);
        saveIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461450_playlist.json");
        Audio461450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // The results of these two calls are discarded; the event is logged with literal values.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461450");
    }

    /**
     * Encodes the action in the group id and the row in the item id; onContextItemSelected decodes
     * both. For example, the notification entry for row 4 is group 2 with id 4. The ringtone entry
     * is offered only on devices with a phone radio, and track info only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.TorteTro.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.TorteTro.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, com.TorteTro.R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.TorteTro.R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.TorteTro.R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.TorteTro.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.TorteTro.R.string.Audio461450_activity_title);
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
        // Returns the string array resource listing the parent activity class names.
        return getResources().getStringArray(com.TorteTro.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * For request 50 the outcome is judged by querying canWriteSettings, not by resultCode. A
     * retry happens only if both pending values survived.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {  // Response from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play re-sends the playlist and starts its current track, or 0 without a playlist. Prev and
     * next move playback when this playlist is active, and otherwise only move the local cursor.
     * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case com.TorteTro.R.id.play:
                if (audioService != null) {
                    // Make sure current playlist is still loaded
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461450");
                }
                break;
            case com.TorteTro.R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case com.TorteTro.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case com.TorteTro.R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // With another playlist playing, only the highlighted row moves; nothing
                        // is sent to the service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.TorteTro.R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.TorteTro.R.id.indicator_shuffle:
                String message = null;

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.TorteTro.R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.TorteTro.R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, message);
                break;
            case com.TorteTro.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.TorteTro.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.TorteTro.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.TorteTro.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. INVALID_POSITION goes to
     * super. Groups 11 to 19 are handled here as well, and any group not listed goes to super.
     * Every listed group returns true even when its preconditions stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        AudioItem item;

        switch (groupId) {
            case 1:  // Ringtone
                if (ringtoneMenuEnabled) {
                    // Without system settings access the user is sent to the settings screen
                    // first, and the request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:  // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:  // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:  // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            // Falls back to the app name when the built text is empty.
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                nowPlaying = getString(com.TorteTro.R.string.listening_to,
                                        appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, com.TorteTro.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.TorteTro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and opens progress dialog 3. onPrepareDialog starts the actual
            // fetch.
            case 6:  // Track info
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        gettingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Applies only to remote, non-live items. It builds a PendingIntent that plays this
            // row in AudioService once the download completes, carrying the playlist id, the
            // manager action prefix, the title and a PendingIntent that reloads the saved
            // playlist. It hands everything to the cache service directly when bound, or through a
            // DOWNLOAD intent.
            case 11:  // Download and play
                {
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator value as request code,
                            // so the load and play PendingIntents are not treated as matching.
                            int requestId = IdGenerator.next();
                            // This local copy shadows the field for the rest of the block.
                            Playlist playlist = this.playlist;
                            String title = item.title;

                            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio461450_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio461450_PlaylistManager.createLoadIntent(this,
                                    "Audio461450_playlist.json");
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestId, playIntent, 0);

                            // A null PendingIntent means no download is started and an error toast
                            // is shown.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TorteTro.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio461450");
                            } else {
                                Toast.makeText(this,
                                        com.TorteTro.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:  // Download
                {
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        // Queues the download only for remote, non-live items; a bound cache
                        // service is used directly, otherwise an intent with AUTOPLAY false is
                        // sent.
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", item.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:  // Cancel download
                {
                    // Requires a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:  // Play
            case 15:  // Resume
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461450");
                break;
            // Pause acts only when the row is the current track of the playlist the service holds.
            case 16:  // Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Tell service to pause
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, playback seeks to 0. For any row, the cache size for its uri
            // is set to 0 when the cache service is bound, and the list is redrawn only if
            // something changed.
            case 18:  // Reset
                boolean saveChanges = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Reset playback position
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        }
                        saveChanges = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                        saveChanges = true;
                    }

                    if (saveChanges) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:  // Delete
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Order matters: the layout and controls exist before listeners and the list are set up, and
     * state is restored before the playlist source is chosen. The playlist comes from the manager
     * for expandable lists, is built directly from resources otherwise, or is waited for if the
     * manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.TorteTro.R.string.Audio461450_activity_title);

        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(com.TorteTro.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.TorteTro.R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play/pause button listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.TorteTro.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.TorteTro.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(com.TorteTro.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.TorteTro.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.TorteTro.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.TorteTro.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up list
        recyclerView = (RecyclerView) findViewById(com.TorteTro.R.id.recycler);
        // Row insertions do not change the RecyclerView's own size, so it can skip full layout
        // passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore state after a configuration change
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A restored fetch in progress also counts as a pending track info, which sets the
            // load age to 0 below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set status text view
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Determine if a notification starting this activity is requesting a track be played
        Intent intent = getIntent();
        if (intent != null) {
            // Only the "AutoPlayTrack" extra is kept; the notification flag is read and discarded.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only an explicit "AutoPlayTrack" extra can start playback.
        playFirstOnConnect = false;

        // If the manager is idle, a new load or build starts here. If it is still busy, for
        // example after a rotation mid-load, no second request is sent and its result arrives
        // through PlaylistManagerReceiver.
        if (!Audio461450_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.TorteTro.R.array.Audio461450_track_types,
                    com.TorteTro.R.array.Audio461450_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86,400,000 ms is 24 hours. A track info dialog being restored makes the maximum
                // age 0 instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;  // One day old
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio461450/playlist_38";
                builder = builder.addTracks(
                        this,
                        com.TorteTro.R.array.Audio461450_track_files,
                        com.TorteTro.R.array.Audio461450_track_titles,
                        com.TorteTro.R.array.Audio461450_track_descriptions,
                        com.TorteTro.R.array.Audio461450_track_types);

                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Flags restored from the bundle are kept; they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.TorteTro.R.array.Audio461450_track_types,
                        com.TorteTro.R.array.Audio461450_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio461450_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume buttons change media volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.TorteTro.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's own colors; onToolbarSwatchReady may apply others later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate fetch progress. Dialog 2
     * is built once and refilled by onPrepareDialog each time it shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:  // Track info
                trackInfoView = LayoutInflater.from(this).inflate(com.TorteTro.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.TorteTro.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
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
            case 3:  // Get track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(com.TorteTro.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            // Cancelling the progress dialog cancels the running task, clears the
                            // pending item and removes dialog 3, so the next showDialog(3) builds
                            // a fresh one and onPrepareDialog starts a new fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.TorteTro.R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with a share icon.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(com.TorteTro.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.TorteTro.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.TorteTro.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.TorteTro.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.TorteTro.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.TorteTro.R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference. Unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Handle menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.TorteTro.R.id.goto_current_track:
                Toast.makeText(this, com.TorteTro.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.TorteTro.R.id.refresh:
                // The row is saved before expanding, so refreshAdapter can scroll back to it after
                // the reload.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461450");

                handled = true;
                break;
            case com.TorteTro.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.TorteTro.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.TorteTro.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.TorteTro.R.id.share:
                {
                    String nowPlaying = "";
                    // The no_track placeholder is never shared as a track title.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0
                                && !nowPlayingText.equals(getString(com.TorteTro.R.string.no_track))) {
                            nowPlaying = getString(com.TorteTro.R.string.listening_to,
                                    nowPlayingText);
                        }

                        // Append track uri, if external
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlaying.length() == 0) {
                        String appName = AppInfo.getAppName(this, appNameId);
                        nowPlaying = getString(com.TorteTro.R.string.listening_to, appName);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);

                    handled = true;
                }
                break;
            case com.TorteTro.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.TorteTro.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.TorteTro.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        // Pass the event to the parent if it was not handled here
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so restoreListPosition finds a recent row.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title (or a placeholder) and shows the artist, album, year, stream
     * and description rows only when their text is non-empty. For dialog 3, picks a fetch: live
     * streams use TrackLoader unless the uri is lastBadHtml, assets use AssetInfoTask and other
     * items use StreamInfoTask. Each task reports to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {  // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View view;

                textView = (TextView) trackInfoView.findViewById(com.TorteTro.R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(com.TorteTro.R.string.track_has_no_title));
                }

                // Artist
                heading = trackInfoView.findViewById(com.TorteTro.R.id.artist_heading);
                view = trackInfoView.findViewById(com.TorteTro.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.TorteTro.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(com.TorteTro.R.id.album_heading);
                view = trackInfoView.findViewById(com.TorteTro.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.TorteTro.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(com.TorteTro.R.id.year_heading);
                view = trackInfoView.findViewById(com.TorteTro.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.TorteTro.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                heading = trackInfoView.findViewById(com.TorteTro.R.id.shoutcast_heading);
                view = trackInfoView.findViewById(com.TorteTro.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.TorteTro.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description info
                heading = trackInfoView.findViewById(com.TorteTro.R.id.description_heading);
                view = trackInfoView.findViewById(com.TorteTro.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.TorteTro.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.TorteTro.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before layout the view has
                            // no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {  // Get track information
            final AudioItem theItem = gettingTrackInfoItem;
            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    // Skip streams that already returned bad HTML
                    if (isNewBadHtml(theItem.uri)) {
                        gettingTrackInfoItem = theItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(theItem, result);
                            }
                        };
                        TrackLoader loader = new TrackLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[] { theItem.uri });
                        return;
                    }
                    // A stream matched by lastBadHtml gets empty info at once, with no network
                    // request.
                    showTrackInfo(theItem, TrackInfo2.empty());
                    return;
                }

                gettingTrackInfoItem = theItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 result) {
                        showTrackInfo(theItem, result);
                    }
                };

                if (theItem.isAsset()) {
                    // Get track info from assets
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = theItem.uri;
                        // For example, folder "music" with uri "a.mp3" opens "music/a.mp3", while
                        // an empty folder opens "a.mp3". Without a playlist, the fixed playlist id
                        // is used as the folder.
                        String folder = (playlist != null) ? playlist.folder : "Audio461450/playlist_38";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(theItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Get track info from URLs
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] { theItem.uri });
                return;
            }

            // With no item, for example after recreation without a pending fetch, the progress
            // dialog is simply removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.TorteTro.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.TorteTro.R.id.shuffle_mode_off : com.TorteTro.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.TorteTro.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = com.TorteTro.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = com.TorteTro.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.TorteTro.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Check permission callback handler
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:  // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Notifications
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Disable other pending requests
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the file if it is no older than one day. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461450_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate exactly, including "LastBad7Html". The scroll
     * offset is read from the live view here, because scrolling is not tracked while the dialog is
     * open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Preserve form state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.TorteTro.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player only when neither bound nor already requested, registers each receiver only
     * if it is not yet registered, and ends with updatePlayerUi. Before the connection arrives,
     * that resets the controls to the stopped look.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read playback mode from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register receiver to receive messages from AudioService
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register receiver to receive messages from SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register receiver to receive messages from PlaylistManager
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TorteTro.Audio461450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TorteTro.Audio461450.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist if the manager is idle, cancels the cache task, unbinds,
     * unregisters the receivers registered in onStart and forgets cached views. The next onStart
     * then starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Persist current playlist
        if (playlistExpandable && !Audio461450_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        // Nulling trackTitleView makes the next updatePlayerUi pull the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch id of -1 leaves the controls background unchanged. accentId goes to
     * applyThemeColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int accentId) {
        if (swatchId != -1) {
            swatchColor = swatchId;
            LinearLayout layout = (LinearLayout) findViewById(com.TorteTro.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(accentId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide every view id looked up in this activity.
        this.setContentView(com.TorteTro.R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with storage and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio461450 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // These are read once per run, so a network change during the loop is not seen
                // until the next run.
                boolean cacheAvailable = NetworkState.canUseCache();
                boolean autoDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Get currently playing track (if any)
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current track.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as downloaded whose file is missing, or whose
                                // cache cannot be used, loses the flag. A record in DOWNLOADED
                                // state without the flag gets the flag back if the file exists, or
                                // is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isSavedFileAvailable(cacheItem.fileName))) {
                                        // Unable to find in storage
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isSavedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are queued again while the network
                                // is connected.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Fix any tracks that are playing, paused or streaming
                            if (isCurrentPlaylist && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {  // service stopped
                    // With no service, only the downloaded flag and state are reconciled; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isSavedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isSavedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or state was changed, since the
                                // unchanged cases continue earlier.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for a finished run that changed something and while the
            // RecyclerView exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Cache items have changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
