/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls plus per-track
 * context actions such as ringtones, sharing, downloads and track info. The playlist is built in
 * onCreate from string-array resources, or it comes from the playlist manager service, whose
 * LOADED, NOT_LOADED and EXPANDED broadcasts replace the shared playlist field and hand it to the
 * player service. onStart binds the player and registers the local broadcast receivers, and onStop
 * undoes both. Repeat and shuffle modes are read from shared preferences before any playlist or
 * service value is used.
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
 * The activity is its own listener for the control buttons, and onCreate and refreshPlaylistView
 * pass it to PlaylistAdapter as the row-click and context-menu listener, so taps on rows come back
 * here as onTrackClick and onCreateTrackContextMenu.
 */
public class Audio461471 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    // Intent extras
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Layout settings
    private final static String LIST_INDEX_KEY = "listIndex";

    // Player settings
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * The player state and current track index are written together with the list index by
     * saveListPosition into the activity's own preferences from getPreferences, not into the named
     * file that getPrefs opens.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Both mode keys store an enum's name() in the preferences from getPrefs and are parsed back
     * with valueOf. The shuffle key's stored string is PLAYLIST_MODE, so renaming that string
     * would lose modes that users have already saved.
     */
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    // Context menu groups
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    private static final int MENU_ITEM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_GROUP_ALARM_SOUND = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    /**
     * Each context-menu entry carries one of these values as its group id and the track index as
     * its item id, and onContextItemSelected dispatches on the group. onCreateTrackContextMenu
     * adds only the track info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
    private static final int MENU_ITEM_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_ITEM_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_TRACK_PLAY = 14;
    private static final int MENU_ITEM_GROUP_TRACK_SELECT = 15;
    private static final int MENU_ITEM_GROUP_MUSIC_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_MUSIC_STOP = 17;
    private static final int MENU_ITEM_GROUP_TRACK_RESET_POSITION = 18;
    private static final int MENU_ITEM_GROUP_TRACK_DELETE = 19;

    // Permission request codes
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    /**
     * These values serve both as permissionRequestType and as the requestCode given to
     * requestPermissions, so onRequestPermissionsResult can tell which sound slot the user was
     * setting. Example: 2 leads to RingtoneManager.TYPE_NOTIFICATION.
     */
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. It is kept apart
     * from 1 to 3 so onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids used with the managed showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog calls. The progress dialog's id also triggers the info fetch inside
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Category, action and label passed to Analytics.logEvent on play and refresh. getEventName
     * lowercases the category into audio_event.
     */
    private static final String EVENT_LABEL = "Audio461471";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    private static final String EVENT_ACTION_PLAY = "Play";

    /**
     * The instance is static, so every instance of this activity shares it. isParentReachable asks
     * it with the style name material.
     */
    private static AndromoActivity.ParentChecker parentNavigator =
        new AndromoActivity.ParentChecker();

    // Toolbar color
    private int toolbarColor;

    // Status text
    private String statusText;

    // Player service
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while the field is null, and onStop
     * unregisters it and sets it back to null, so the null check stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service.
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. When it is null, the download, queue and delete actions start
     * AudioCacheService with an intent instead of calling it directly, and cancel and reset-size
     * do nothing.
     */
    private AudioCacheService audioCacheService;

    // Set ringtone receiver.
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and set to null in onStop so a background sync does not outlive the stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog.
     * onSaveInstanceState stores them and onCreate restores them, so an open info dialog can be
     * rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched, from the context-menu choice until showTrackInfo
     * clears it. A non-null value in saved state makes onCreate pass a playlist max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares this with a live stream's URI; when they match, onPrepareDialog skips
     * the network lookup and shows empty info. It is kept across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the manager to expand them. It decides whether onRestart
     * reloads, whether onStop saves the playlist, and, through needRefreshAction, whether the
     * refresh menu item stays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or view refresh plays track 0 and then clears the
     * flag. onCreate sets it false.
     */
    private boolean resumePlaylist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh UI elements
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu sees it and expands the refresh item then.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should show its content. The dialog's OK and cancel
     * handlers clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After onServiceConnected finds the same playlist in the
     * service, this may be the very object the service holds, so changes to its index or modes are
     * seen by both.
     */
    private Playlist playlist;
    private AudioCacheApi infoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource id is not yet known; onCreate resolves it once, and share
     * messages use it as a fallback.
     */
    int appNameId = -1;
    private int permissionRequestType = -1;
    /**
     * -1 in both fields means no permission flow is pending. They carry the sound type and track
     * across the confirm dialog, the settings screen and the asynchronous permission result.
     */
    private int permissionTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick successive messages replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    // Toolbar and control colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * Starting tints only: applyThemeColors overwrites accentColor and controlColor in onCreate
     * and again when the toolbar swatch is ready.
     */
    private int controlColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    /**
     * serviceBinding is set before bindService, so onStart does not bind again while a connection
     * is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBinding = false;

    // Context menu enable/disable status.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareItemVisible = true;

    /**
     * Toggled on each blink tick to alternate the visibility of the current-time text.
     */
    private boolean trackInfoBlinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, the main
     * thread, so runnables posted from fetch callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra, where -1 means none. It is consumed
     * once by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it reconciles the activity's playlist with the
     * service's playlist and then performs any pending auto-play or resume.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service object from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are redrawn first, before the playlist is reconciled, so the seek bar and
            // buttons reflect what the service is doing right away.
            updateProgressUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Reconciliation needs both a loaded playlist and a service. If the service holds a
            // non-empty list that is the same playlist, the activity adopts the service's object
            // and points the adapter at it. If the service holds none or an empty one, it is given
            // the activity's list. A different playlist in the service is left untouched.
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
                // A pending auto-play index wins over a resume request, and both are cleared after
                // one use, so a reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlaylist = false;
                } else if (resumePlaylist) {
                    playTrackAt(0);
                    resumePlaylist = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service object from the binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The cache file is selected first, and then the entries from the older per-activity
            // file name are merged and that file is deleted.
            cacheBound = true;
            // Ask for the file name to store cache data.
            audioCacheService.selectCache("audio_cache.dat");
            // Load from the older file name.
            audioCacheService.mergeAndDelete("Audio461471_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The info loader depends on the cache connection, so it is dropped along with it.
            infoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips visibility, so the time display blinks while playback is paused.
                // stopTitleBlink stops the timer and forces the text back to VISIBLE.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(trackInfoBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    trackInfoBlinkVisible = !trackInfoBlinkVisible;
                }
            }
        });

    /**
     * Keeps the seek bar and current-time text in step with the service. While the service reports
     * that it is playing, each run schedules the next run 1000 ms later on the seek bar, so the
     * chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the text then reads 0:00
                    // while the bar is given -1 as its progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, followed by artist, album and year in
     * parentheses for whichever of them are non-empty. Example: title Intro, no artist, album Live
     * and year 1999 gives Intro (Live, 1999). Title Intro with artist A and album Live gives Intro
     * (A, Live). A remote item also has its URI appended after a space.
     */
    private String formatNowPlaying(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message += trackTitle + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = trackTitle;
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // With no title, the text is the item's URI. With no URI either, an empty string
                // is formatted into listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores type and track in fields because the permission result arrives later in
     * onRequestPermissionsResult, which reads permissionTrackIndex. If the permission is already
     * granted, the sound is set at once and the pending state is cleared. Otherwise the request is
     * made, after a confirm dialog when the platform asks for a rationale.
     */
    private void requestStoragePermission(int type, final int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the request code, so the result
                                    // handler can map 1, 2 and 3 back to ringtone, notification
                                    // and alarm.
                                    ActivityCompat.requestPermissions(
                                        Audio461471.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                    break;
                                // Cancel, or any other button, drops the pending request so that a
                                // later result does not act on a stale track index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestType = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                // Ask for permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles.
     * Callers pass 86,400,000 ms (24 hours) or 0 as the maximum age.
     */
    private void refreshPlaylist(long maxAgeMilliSecs) {
        Intent loadPlaylistIntent =
            new Intent("com.TorteTro.Audio461471.PlaylistManager.action.LOAD", null, this,
                Audio461471_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461471_playlist.json");
        loadPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Artist, album and year come from a file's metadata; for a live stream they are reset to "",
     * so onPrepareDialog hides those sections. Listener counts and bitrate are shown only for a
     * live stream's non-empty Shoutcast info.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcastInfo;
        // Tags come from the fetched info only for items that are not live streams. Live streams
        // use TrackInfo2.empty(), so their artist, album and year come out empty.
        TrackInfo2 tags = (info != null && !audioItem.type.isLiveStream()) ? info : TrackInfo2.empty();
        // The Shoutcast section is built only when the item is live and info is a real result; the
        // check against TrackInfo2.empty() is an identity comparison. Example: stream title Radio
        // X with song title Song Y gives Radio X, two line breaks, then Song Y.
        if (audioItem.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status selects the online text. The listener counts, peak, maximum and
            // bitrate follow on separate lines.
            shoutcastInfo =
                getString(info.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    newLine +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    newLine +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            // For files, a non-empty tag title replaces the playlist title, and the Shoutcast text
            // is emptied so its section is hidden.
            trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = tags.artist;
        trackInfoAlbum = tags.album;
        trackInfoYear = tags.year;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the fetch listeners with the result. The task fields are cleared first, so the
     * progress dialog's cancel listener finds no task to cancel. The dialog work is posted to the
     * handler so that it runs on the main thread.
     */
    void showTrackInfo(
        final AudioItem audioItem, final TrackInfo2 info) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, info);
                    // A new result always opens at the top; the saved scroll offset is restored
                    // only when the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent colour and keeps the current drawable; the other
     * modes reset the drawable and use the control colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is set on both the activity's playlist and the service's playlist, which may be the
     * same object. A new SHUFFLE mode reshuffles the local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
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
                // The service's list is reshuffled only when its order differs from the freshly
                // shuffled local list, so two lists that already share an order keep matching.
                boolean samePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes the mode synchronously, so getShuffleMode reads it back at once.
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the service and the playlist, then shown on the indicator and
     * persisted, so getRepeatMode returns it on later reads. A non-empty message is also shown as
     * a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener handles both buttons, and callers tell them apart by the which argument; a
     * back press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service is playing this activity's own
        // playlist; in every other case the play button is shown.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks the file at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml, which onPrepareDialog checks
     * before fetching live-stream info.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings. After the user confirms, the system
     * write-settings screen opens for this package, and onActivityResult continues into
     * requestStoragePermission with the saved type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.TorteTro"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    // Hands the loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Logs, at debug level, how many playlists were built so far.
                Playlist.logState();
                // When the service's playlist already equals the activity's playlist, index
                // matching is skipped. Otherwise a different playlist in the service ends the sync
                // without replacing it, so loading here does not disturb playback started from
                // another list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the item being played.
                    // Otherwise that item is searched for in the new list, first as an item and
                    // then by URI. Example: the playing track moved from row 3 to row 5 in the
                    // reloaded list, indexOf finds 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the playing item in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            // Check by URL.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If it's valid, then update the current position accordingly.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state lets the new list report whether playback is
                // running, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service had no playlist at all, in which case the new
            // list is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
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
     * Passing -1 derives the accent from the toolbar theme's primary colour; if there is no
     * toolbar theme, the previous accent stays. controlColor is then the theme's secondary colour
     * for that accent. Transport buttons and time texts take the accent, and the two mode
     * indicators take the control colour until their update methods tint an active mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        controlColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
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
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in a fixed order: storage mounted, playlist present, valid index, not a live
     * stream, and, for ringtones only, a device with telephony. Only then are the item, the
     * playlist folder and the sound type handed to SetRingtoneService. Each failed check shows its
     * own long toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

    /**
     * Sets the playlist's current index first and reads the item through the adapter, then hands
     * the playlist to the service and sends a play intent carrying the index. Nothing is sent when
     * the adapter has no item at that position or no service reference is held.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next updateProgressUi replace the title
            // with the service's now-playing text, because that method refreshes the title
            // whenever this field is null.
            trackTitleView = null;
            // The service reference can outlive a lost connection. In that case the play intent is
            // also used to bind again, and onServiceConnected redraws the controls, so the
            // immediate redraw is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateProgressUi();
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

    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is kept apart from the view so it survives recreation and so updateProgressUi and
     * the receivers can tell whether the no_track placeholder is showing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The manager receives the playlist skeleton through its static setCurrentPlaylist before the
     * intent is sent. SAVE_AFTER_EXPANDING makes it store the result to the same JSON file used for
     * loading.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent =
            new Intent("com.TorteTro.Audio461471.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461471_PlaylistManager.class);
        // The skeleton carries the fixed playlist id, the owning class name and the current
        // shuffle and repeat modes. The four resource arrays passed as extras supply its files,
        // titles, descriptions and track types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461471/playlist_13";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461471_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461471_track_files);
        expandPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461471_track_titles);
        expandPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461471_track_descriptions);
        expandPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461471_track_types);
        expandPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461471_playlist.json");
        expandPlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // Refresh progress stays visible until PlaylistManagerReceiver handles PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status and hides it.
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * saved scroll position. It then handles a pending auto-play or resume, which needs both a
     * playlist and a service reference.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461471));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on another playlist. Example: the service is paused on this same playlist, so
                // nothing restarts and the pause is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The auto-play index is consumed even when the player state prevented playback,
                // so later refreshes do not start it.
                autoPlayTrack = -1;
            } else {
                // Without a pending resume the method returns here, before resumePlaylist is reset
                // below.
                if (!resumePlaylist) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            resumePlaylist = false;
        }
    }

    /**
     * A named preferences file holds the repeat and shuffle modes. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value comes first. Because getSavedRepeatMode falls back to OFF when the key is
     * missing, the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works in the same order as getRepeatMode, with SEQUENTIAL as both the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String text = preferences.getString(
                REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name.
            return Playlist.RepeatMode.valueOf(text);
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String text = preferences.getString(
                SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(text);
        }
        return null;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With nothing stored, the list scrolls to row 0.
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning that no row is fully visible, as with an empty or tiny list, is stored
            // as 0. The playlist's player state and current index are written in the same commit.
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(
                            PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(
                            CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when a service reference exists and its playlist is the same playlist as this
     * screen's. The controls, seek handling and service broadcasts are all gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return
            audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API level 23) there is no runtime write-settings grant, so the check
     * passes; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE, such as a
     * Wi-Fi-only tablet, gets no ringtone menu entry, and setting a ringtone on it shows an error
     * toast.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone =
            telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu is not created
     * yet, the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateProgressUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // This branch runs while this screen's playlist is the one loaded in the service; the code
        // after it resets every control to the no-track state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is no cached view, no status text, or the
                // no_track placeholder is showing, so text set by the service's broadcasts is not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String currentTimeString;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
                int max = audioService.getDuration();
                // A duration of -1 means unknown and is shown as 0:00.
                String maxTimeString = max != -1 ? TimeFormatter.format(max) : "0:00";
                setTotalTimeText(maxTimeString);
                // Restarts the one-second progress chain. progressUpdater stops the chain once the
                // service reports it is no longer playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act. Programmatic setProgress calls from the updater and the
                    // receivers arrive with fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        // The service seeks only while it still plays this playlist; the time text
                        // follows the thumb either way.
                        if (isPlayingCurrentPlaylist()) {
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
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        // Rows are redrawn so no row keeps showing a playing or paused state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, the same handoff expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
            new Intent("com.TorteTro.Audio461471.PlaylistManager.action.SAVE", null, this,
                Audio461471_PlaylistManager.class);
        savePlaylistIntent.putExtra(
            "com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461471_playlist.json");
        Audio461471_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylistIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopTitleBlink() {
        // Requires the time view to have been looked up. Visibility is forced back so the text
        // does not stay hidden on an off phase of the blink.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int rowIndex) {
        // A negative row index is ignored, so nothing plays and no analytics event is logged.
        if (rowIndex < 0) {
            return;
        }

        playTrackAt(rowIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index, so no menu appears. Each entry's item id is the
        // row index, which onContextItemSelected reads back as the track index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_ITEM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setAsRingtone.
        if (ringtoneMenuEnabled && isPhone()) {
            menu.add(MENU_ITEM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_ITEM_GROUP_NOTIFICATION_SOUND, index, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_ITEM_GROUP_ALARM_SOUND, index, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_ITEM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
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
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, a granted permission moves a pending
        // request on to the storage-permission step; a refusal drops the pending request. Other
        // request codes go straight to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the whole playlist to the service and plays its current index, or 0 when
            // there is no playlist, with player type 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Previous and next are sent to the service only while it plays this playlist.
            // Otherwise they just move the local current index and redraw the rows without
            // starting playback, and without a playlist they show an error.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast reports the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and then back to OFF, with a
            // toast naming each new mode.
            case R.id.indicator_repeat:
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
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the ID of the selected item.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so the item is passed to super.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == MENU_ITEM_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // User selected an item.
        switch (groupId) {
            // Each sound slot first needs system write-settings access and then storage
            // permission. The chain ends in setAsRingtone with the same track index.
            case MENU_ITEM_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // See whether we need permission for this.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                    }
                }
                return true;

            case MENU_ITEM_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    // See whether we need permission for this.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case MENU_ITEM_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    // See whether we need permission for this.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                    }
                }
                return true;

            // Shares the formatted now-playing text for the chosen row as plain text. A missing
            // playlist or item shows an error toast instead.
            case MENU_ITEM_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = formatNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                return true;

            // Only items that are downloadable and not live streams are handled; others are
            // silently ignored.
            case MENU_ITEM_GROUP_TRACK_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // We can only download items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator gives each PendingIntent its own
                        // identity, so an earlier download's pending play intent is not reused or
                        // replaced.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio461471_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                        }
                        // The service also receives a pending load intent for the saved playlist
                        // file, together with the playlist id and manager prefix, so it can get
                        // the playlist back when the download finishes.
                        Intent loadIntent = Audio461471_PlaylistManager.createLoadIntent(this,
                            "Audio461471_playlist.json");
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The pending play intent is passed to a connected cache service
                            // directly, or otherwise inside a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.TorteTro.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.TorteTro.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.TorteTro.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // A download without playback is queued directly on a connected cache service, or
            // otherwise sent as a DOWNLOAD intent with autoplay false.
            case MENU_ITEM_GROUP_TRACK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // We can only download items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent queueIntent = new Intent(
                                "com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra(
                                "com.TorteTro.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra(
                                "com.TorteTro.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                return true;

            // Cancelling needs a connected cache service; without one the choice does nothing.
            case MENU_ITEM_GROUP_TRACK_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Play and select behave the same: the track starts at once and a play event is
            // logged.
            case MENU_ITEM_GROUP_TRACK_PLAY:
            case MENU_ITEM_GROUP_TRACK_SELECT:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case MENU_ITEM_GROUP_MUSIC_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case MENU_ITEM_GROUP_MUSIC_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            // For the playing track, the service first seeks to 0. In both cases the cache entry's
            // stored size for the track's URI is set to 0, and rows are redrawn only when
            // something changed.
            case MENU_ITEM_GROUP_TRACK_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // A connected cache service deletes the cached copy directly; otherwise a DELETE
            // intent carrying the URI is started.
            case MENU_ITEM_GROUP_TRACK_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                "com.TorteTro.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.TorteTro.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461471_activity_title);

        // Initialize music view.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            // When the controls stub inflates to nothing, the stub is hidden instead.
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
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
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its size, which
        // lets it skip extra layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // After recreation with the info dialog showing or an info fetch in progress, the playlist
        // load below gets a maximum age of 0 instead of 24 hours.
        boolean delayPlaylistRefresh;
        if (savedInstanceState != null) {
            delayPlaylistRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = delayPlaylistRefresh;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                delayPlaylistRefresh = true;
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
            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            delayPlaylistRefresh = false;
        }

        // A launch intent can ask for a track to start once the service connects or the playlist
        // view refreshes.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        resumePlaylist = false;
        // No new load is started while the manager is already loading or expanding. On a fresh
        // start only expandability is recorded in that case, and refresh progress is shown if an
        // expansion is running.
        if (!Audio461471_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist is expandable.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio461471_track_types, R.array.Audio461471_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86,400,000 ms (24 hours); a recreation while the
                // info dialog was open or being fetched passes 0.
                refreshPlaylist(
                    !showingTrackInfo && !delayPlaylistRefresh ? 86400000L : 0L);
            } else {
                // Use static playlist.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio461471/playlist_13";
                // A playlist that needs no expansion is built right here from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown without waiting for
                // the manager.
                Playlist.PlaylistExpander tracksExpander =
                    expander.addTracks(this,
                            R.array.Audio461471_track_files,
                            R.array.Audio461471_track_titles,
                            R.array.Audio461471_track_descriptions,
                            R.array.Audio461471_track_types);
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio461471_track_types, R.array.Audio461471_track_files);
            }
            if (Audio461471_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // The colours come from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // onPrepareDialog fills the inflated view each time the dialog is shown. Its OK
                // button and cancel both clear showingTrackInfo, so recreation does not reopen it.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        // Share is pinned to the toolbar with its icon, or removed when hidden.
        if (shareItemVisible) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running info fetch is cancelled, and the service reference is dropped before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The scroll position is saved first, so the rebuilt list can return to it through
            // restoreListPosition.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_REFRESH, EVENT_LABEL);
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Uses the service's now-playing text when a track is loaded, skipping the no_track
            // placeholder and adding the URI of a remote item. Otherwise it formats the playlist's
            // current item. An empty result falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // Fall back to the app name.
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;
            // The shuffle entries leave processed false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            default:
                break;
        }
        if (processed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause preserves the list position and player state even when the activity is
        // killed later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections is shown only when its text is non-empty; otherwise its
            // heading, line and text are hidden. A missing title shows the track_has_no_title
            // text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out with the
                        // new text.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream is fetched with TrackLoader unless its URI matches lastBadHtml, in
            // which case empty info is shown at once.
            final AudioItem currentItem = gettingTrackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (hasNewHtml(currentItem.uri)) {
                        gettingTrackInfoItem = currentItem;
                        TrackLoader task = new TrackLoader(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(currentItem, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = currentItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(currentItem, info);
                    }
                };
                // An asset is opened from the assets folder. Example: folder
                // Audio461471/playlist_13 and URI a.mp3 give Audio461471/playlist_13/a.mp3; an
                // empty folder uses the URI alone.
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = currentItem.uri;
                        String folder = (playlist != null) ? playlist.folder : "Audio461471/playlist_13";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A file that cannot be opened still yields a dialog, with empty info,
                        // posted through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(currentItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset has its info read from its
                // URI by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{currentItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed through a post, so it happens
            // after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the entry for the current shuffle mode and the one for the
        // current repeat mode are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int itemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                // An empty result array means the request was interrupted, which counts as a
                // refusal. The track comes from the field stored before the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, including codes passed to
        // super.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. An EXPANDED status expands again, a SAVED
        // status loads with a 24-hour maximum age, and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461471_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // onStart binds with the START action and player type 0 unless a binding exists or is
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent =
                    new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The receivers are registered with LocalBroadcastManager, so they receive only
                // broadcasts sent inside this app's process.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws the controls from whatever service reference is held, and onServiceConnected
        // redraws them again once the binding completes.
        updateProgressUi();
    }

    /**
     * An expandable playlist is saved before the activity stops, unless the manager is saving or
     * expanding it. Cached views are cleared, so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio461471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing serviceBinding along with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int controlSwatch) {
        // A toolbar swatch of -1 leaves the controls' background as it was. The control swatch is
        // passed on, and -1 makes applyThemeColors use the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TorteTro.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = true;
            // samePlaylist is decided before the field is replaced. It is false when no service is
            // held or when the service has a different playlist, and true when the service has
            // none, so a true value also means audioService is not null.
            if ("com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                // The user's modes are captured before the swap, so the loaded list takes them
                // over instead of the modes stored in the file.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved again right after it is adopted. When the service
                    // was on this playlist, it is then pointed at the new object.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // When no saved playlist could be loaded, the playlist is rebuilt by expanding the
            // resources.
            if ("com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load except that nothing is saved here, since the expand request
            // asked the manager to save. The refresh progress is then hidden.
            if ("com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }
            // Only ERROR broadcasts get here. An ERROR_EXPANDING status hides the progress, and
            // valueOf throws for a status name it does not know.
            if (!"com.TorteTro.Audio461471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TorteTro.Audio461471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts are ignored unless the service is playing this screen's playlist,
            // so another list's playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is not a PlayerState, including a missing
                // extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                switch (playerState) {
                    // Preparing shows the pause button early and clears the progress while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears progress and blinking, and blanks the title unless the
                    // no_track placeholder is showing.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full redraw, which also restarts the one-second progress
                    // chain.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change, rows are redrawn so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar takes the position from the extra, with 0 when it is missing, and the
            // time text is formatted from it.
            if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress =
                        intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }
            if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the placeholder is already
                // showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR broadcasts pass this test, and their message replaces the title.
            if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TorteTro.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * This field must be set before execute, because doInBackground reads the playlist and
         * both services through it.
         */
        Audio461471 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // canUseCache decides whether a stored file counts as downloaded. isConnected
                // decides whether queued downloads are sent again.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean queuingAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, nowPlaying is the empty item. Every
                    // isSameTrack check is then combined with samePlaylist, so no row is marked as
                    // playing.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Each loop checks isCancelled between rows, so cancelling from onStop ends
                    // the scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean samePlayingUrl = audioItem.isSameTrack(nowPlaying);
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // Example: cache allowed and the file present leaves the row
                                    // as it is; cache not allowed clears the downloaded flag even
                                    // though the file exists.
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // The state read here is the one from before this pass's changes,
                                // so a row reset above is still tested as it was.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queuingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !samePlayingUrl)) {
                                    // A PLAYING or STREAMING row that is not the service's current
                                    // track is marked STOPPED.
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            if (samePlaylist && samePlayingUrl) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                // The current track is marked STREAMING or PLAYING from the
                                // service. A service that is neither playing nor paused skips the
                                // row, leaving its state as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(trackUrl, cacheState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // With no service reference, only the downloaded flags are reconciled with the
                    // stored files; no playing states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            // True when any row changed, which makes onPostExecute redraw the list.
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
