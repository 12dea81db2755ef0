/*
 * Shows a playlist of audio tracks with player controls, and drives a bound AudioService for
 * playback and a playlist manager service that loads, expands and saves the list. onStart binds
 * the player and registers three local broadcast receivers. The playlist is either built from
 * resource arrays in onCreate or delivered through PLAYLIST_LOADED/EXPANDED broadcasts;
 * refreshList then fills the RecyclerView, and syncServicePlaylist brings the service into line
 * with it. Player changes come back as broadcasts to AudioServiceReceiver, which updates the seek
 * bar, buttons, title and blink, but only while the service plays this activity's playlist.
 * Shuffle and repeat modes live in shared preferences and override whatever a loaded playlist
 * carries. Context menu actions set a track as a ringtone, notification or alarm sound through a
 * settings-write and storage-permission chain, share text, show a track info dialog filled by
 * background tasks, and control caching.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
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

public class Audio461439 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds the dialog for an
     * id and onPrepareDialog fills it each time it is shown. The progress dialog's preparation is
     * what starts the info-fetching task.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * continues the sound-setting flow with the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Permission request codes for the sound types.
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * These three codes are passed to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, which maps each one to its RingtoneManager type. They are also
     * carried through requestWriteSettingsPermission and onActivityResult.
     */
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    // Context menu groups.
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * Each context menu entry's group id picks the action in onContextItemSelected, while its item
     * id carries the track index, so one group serves every row of the list.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int STREAM_DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int STREAM_CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int STREAM_PLAY_MENU_GROUP_ID = 14;
    private static final int LOCAL_PLAY_MENU_GROUP_ID = 15;
    private static final int STREAM_PAUSE_MENU_GROUP_ID = 16;
    private static final int STREAM_STOP_MENU_GROUP_ID = 17;
    private static final int STREAM_REMOVE_MENU_GROUP_ID = 18;
    private static final int STREAM_DELETE_MENU_GROUP_ID = 19;

    /**
     * Sentinel meaning no color was given. applyThemeColors then derives colors from the toolbar
     * theme, and onToolbarSwatchReady leaves the controls' background unchanged.
     */
    private static final int TOOLBAR_COLOR_NONE = -1;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is sent as the maximum-age extra when the
     * playlist is loaded from onRestart and onCreate.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * File name the playlist manager is told to load, save and expand into. PLAYLIST_ID is the id
     * of the playlists built here, and it is also the asset folder used when no playlist exists.
     */
    private static final String PLAYLIST_FILENAME = "Audio461439_playlist.json";
    private static final String PLAYLIST_ID = "Audio461439/playlist_29";
    /**
     * PREFS_NAME is the shared-preferences file that holds the shuffle and repeat modes. The list
     * position, player state and track index go instead to the activity's own preferences from
     * getPreferences.
     */
    private static final String PREFS_NAME = "com.TorteTro.AudioActivity";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Intent extra read in onCreate. It holds a track index to play once both the playlist and the
     * service are ready, and is -1 when absent.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so that the track info
     * dialog's text and scroll, a pending info item, the status text and the refresh flags survive
     * recreation.
     */
    private static final String OPT_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String OPT_BAD_HTML_KEY = "LastBad7Html";
    private static final String OPT_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String OPT_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String OPT_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String OPT_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String OPT_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String OPT_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String OPT_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String OPT_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String OPT_STATUS_TEXT_KEY = "StatusText";
    private static final String OPT_REFRESH_SPINNING_KEY = "StartProgressWhenActionReady";
    private static final String OPT_NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String OPT_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static boolean firstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Holds permission request info between initial permission request and
    // the permission request receipt.
    private int permissionRequestTrack = -1;
    /**
     * Whatever the names suggest, both request methods store the sound-type request code in
     * permissionRequestTrack and the track index in permissionRequestType. -1 means no request is
     * in progress, and onActivityResult continues only when both are set.
     */
    private int permissionRequestType = -1;

    private int toolbarColor; // color of the music controls background
    private String statusText; // stores the status text being displayed in the app bar
    /**
     * Obtained in onServiceConnected. It keeps its reference after onStop unbinds, and only
     * onDestroy clears it, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService; // instance of the player
    private AudioServiceReceiver audioReceiver = null; // for AudioService local broadcasts
    private boolean cacheServiceBound; // true if the cache service is bound
    /**
     * Set by cacheConnection. When it is null, the context menu's download and delete actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService; // instance of the cache service
    private SetRingtoneReceiver ringtoneReceiver = null; // for SetRingtoneService local broadcasts
    private PlaylistManagerReceiver playlistReceiver = null; // for playlist manager local broadcasts
    private LocalBroadcastManager broadcastManager; // used to receive local broadcasts
    /**
     * Cancelled in onStop. Its doInBackground reads this activity's playlist and services through
     * its activity field.
     */
    private CacheStatusTask cacheTask; // updates the cache state of the tracks
    /**
     * Kept so that onPrepareDialog can fill the dialog's views and onSaveInstanceState can read
     * its scroll position.
     */
    private View trackInfoView; // the TrackInfo's view

    /**
     * The trackInfo fields hold the text shown by the track info dialog. They are filled before
     * showDialog, read by onPrepareDialog, and saved in the instance state so a recreated dialog
     * shows the same content.
     */
    int trackInfoScrollY; // TrackInfo: the vertical scroll position
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info fetch is running. onPrepareDialog reads it to choose a task, and a
     * saved value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfo; // while getting TrackInfo: the track for which we're getting info
    TrackInfoTask trackInfoTask; // a task used to load track info
    /**
     * isNewStatus compares a live stream's uri against this value. When they are equal, the
     * stream's info is not fetched and the dialog opens with empty info. It is restored in
     * onCreate and saved in onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * Computed by Playlist.isExpandable from the track-type and track-file arrays. When true, the
     * playlist goes through the manager service (load, expand, save) instead of being built
     * directly in onCreate.
     */
    private boolean playlistExpandable; // true if user can request expansion/refresh
    /**
     * Consumed, like pendingTrackIndex, by whichever of onServiceConnected or refreshList first
     * finds both a playlist and a service. When set, track 0 is played.
     */
    private boolean autoPlayPending; // true if a track play is pending after refreshing the list
    private boolean retainingConfig; // true if retaining non-configuration instance
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager; // is a field so it can be save/restored
    private MenuItem refreshMenuItem; // the menu item
    /**
     * updateRefreshMenu leaves this true when the menu item does not exist yet, so
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean refreshSpinning; // true if the refresh icon should be spinning
    private boolean needRefreshAction; // true if app should have a "Refresh" action
    boolean showingTrackInfo; // true if displaying track info
    /**
     * Replaced when the manager broadcasts a load or expansion. In onServiceConnected it is
     * replaced by the service's own object when the two are the same playlist.
     */
    private Playlist playlist; // current playlist
    private AudioCacheApi cacheHelper;
    private SeekBar seekBar; // for play progress
    private TextView currentTimeView; // for seek bar current time display
    private TextView totalTimeView; // for seek bar total time display
    private TextView trackTitleView = null; // the TextView for the current song's title
    private ImageButton playButton; // reference to play button for orientation change support
    private ImageButton pauseButton; // reference to pause button for orientation change support
    int appNameId = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast for every message, so each new text replaces the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * applyThemeColors uses shuffleColor for play, pause, prev, next, the texts and the active
     * mode icons. repeatColor is derived from it and tints the inactive mode icons. Both start
     * from the same initial value.
     */
    private int shuffleColor = 0xdfffffff; // current shuffle icon color
    private int repeatColor = 0xdfffffff; // current repeat icon color
    /**
     * onStart binds only when neither serviceBound nor bindRequested is set, which avoids a second
     * bind before onServiceConnected arrives. playTrack checks serviceBound alone.
     */
    private boolean serviceBound = false; // true if the service is bound
    private boolean bindRequested = false; // true until binding is achieved
    /**
     * These flags gate both which context menu entries are added and whether selecting one acts.
     * All of them start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean blinkState = false; // true if seek bar text is visible
    private final Handler handler = new Handler(); // used to update the UI
    private int lastRotation = -1;
    private int pendingTrackIndex = -1; // track to play when the service connects

    /**
     * Receives the AudioService once binding succeeds. This is where the activity and the service
     * settle on one playlist and where a deferred autoplay finally starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder hands over a reference to the service. Its get() result may be null,
            // which the later null checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist merge, so the seek bar reflects whatever the service was
            // already playing.
            updateSeekBar();

            // Now update the blink indicator based on current pause state.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A Paused state found on reconnect restarts the blinking time display, matching
                // what the Paused broadcast would do.
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // The service's playlist replaces the activity's when they match.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Adopting the service's object keeps the activity's current index and
                        // state in step with what is actually playing. The adapter is repointed so
                        // the rows show that same object.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so it gets this one.
                    audioService.setPlaylist(playlist);
                    // A handed-over playlist always starts at position 0 with auto-resume off, as
                    // in playTrack.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the launching intent wins over autoPlayPending. Both are cleared
                // so refreshList will not start playback a second time. Unlike refreshList, this
                // plays whatever the service is doing.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons come from getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlist's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here. audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // selectCache runs before mergeAndDelete, so the merge of Audio461439_cache.dat
            // happens with audio_cache.dat already selected.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio461439_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. It is started when
     * playback is paused and stopped by resetBlink, which also forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports that it is playing, so the
     * loop ends by itself on pause or stop. updateSeekBar and the Playing state restart it.
     */
    private Runnable progressUpdater = new Runnable() {

        /**
         * Updates the seek bar position periodically.
         */
        @Override
        public void run() {

            // getCurrentPosition returns -1 when there is no position. The bar is then given -1
            // and the time text shows 0:00.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for the given track.
     * @param item the track the text is about
     */
    private String buildListeningText(@Nullable AudioItem item) {

        // Builds the title plus an optional parenthesized part and, for remote items, appends the
        // uri. Example: title "Song", artist "A", no album, year "2001" and remote uri U give
        // "Song (A, 2001) U". Without a title the uri alone is used. With no item, or neither
        // title nor uri, the status is empty, and the result is still wrapped in the listening_to
        // format.
        String status = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Whichever part comes first opens the parentheses and the later ones join with ",
                // ". For example, album "B" and year "1999" without an artist give " (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For remote items the uri follows the title after one space. The title is
                // non-empty on this branch, so the ternary always takes its first arm.
                status = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                status = item.uri;
            }
        }

        return getString(R.string.listening_to, status);

    }

    /**
     * Primes the permission request-related fields and checks the storage
     * permission.
     * @param ringtoneType the permission request code of the sound type to set
     * @param trackIndex the track to use when setting the ringtone
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {

        // Sets the fields.
        permissionRequestTrack = ringtoneType;
        // This ordering of the two fields is what onRequestPermissionsResult and onActivityResult
        // read back.
        permissionRequestType = trackIndex;

        // Checks the storage permission and acts accordingly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // If the permission is not yet granted and the system says a rationale should be
            // shown, a choice dialog explains first, and OK sends the real request using the
            // stored request code. Otherwise the request goes out at once. Either way, the result
            // arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio461439.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestTrack);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears both fields, so a later
                                        // settings result cannot replay this request.
                                        permissionRequestTrack = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestTrack = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Already granted: act at once and clear the fields, because no permission callback
            // will follow. A code outside the three known ones matches no case and nothing is set.
            switch (ringtoneType) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestTrack = -1;
            permissionRequestType = -1;
        }

    }

    /**
     * Loads the playlist via the PlaylistManager service.
     * @param maxAge the maximum age to use when loading the playlist
     */
    private void loadPlaylist(long maxAge) {

        // The manager service performs the load. Results arrive as PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR broadcasts, handled by PlaylistManagerReceiver. maxAge is 0
        // from onCreate while track info is shown or pending, and ONE_DAY_MILLIS otherwise.
        Intent intent = new Intent("com.TorteTro.Audio461439.PlaylistManager.action.LOAD", null,
                this, Audio461439_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);

    }

    /**
     * Shows the TrackInfo dialog.
     * @param info may be null
     */
    void showTrackInfo(@NonNull final AudioItem item, @Nullable final TrackInfo2 info) {

        // Clearing the task and the pending item first means onSaveInstanceState no longer saves a
        // pending fetch, and the progress dialog's cancel listener finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfo = null;

        if (handler != null) {
            // Can be reached from a task callback, so all dialog and field work is posted to the
            // handler, which was created on the thread that constructed the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String status;
                    // info is compared by reference with TrackInfo2.empty(). So null, or an object
                    // identical to empty()'s result, skips the listener block. For example, a live
                    // stream whose uri matches lastBadHtml gets empty() and shows only its title
                    // and description.
                    if (info != null && info != TrackInfo2.empty()) {

                        // The song title is appended after a blank line. Example: item "Radio" and
                        // song "Tune" give "Radio", two line separators, then "Tune".
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        // A non-zero status selects the online string. Current/unique listeners,
                        // peak, max and bitrate follow, one per line, and the whole block fills
                        // the dialog's shoutcast section.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatus(item.uri);

                }
            });
        }

    }

    /**
     * Updates the shuffle icon to reflect the given shuffle mode.
     * @param mode the current shuffle mode
     */
    private void updateShuffleIcon(@NonNull Playlist.ShuffleMode mode) {

        // Only SHUFFLE is tinted with the main control color, and it keeps its current drawable.
        // SEQUENTIAL and any other mode reset the shuffle drawable and use the secondary color.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Sets the shuffle mode.
     * @param shuffle SHUFFLE or SEQUENTIAL
     * @param toast the Toast to display when shuffle mode changes; may be null
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffle, @Nullable String toast) {

        // The activity's copy is reshuffled first. The service's copy is reshuffled only when
        // hasSameOrder says it is not already in the activity's order, so a list that already
        // matches is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        // Saves the setting.
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the new mode is stored before the toast, and the next
        // getShuffleMode reads it from here.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffle.name());
                editor.commit();
            }
        }

        // The menu entries pass null, so only the toolbar indicator shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Updates the repeat icon to reflect the given repeat mode.
     * @param mode the current repeat mode
     */
    private void updateRepeatIcon(@NonNull Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable in the secondary color. ONE_TRACK uses the repeat-one
        // drawable and ALL_TRACKS the plain one, both in the main color.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode to the given value.
     * @param repeat the repeat setting
     * @param toast the Toast to display when the mode changes; may be null
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeat, @Nullable String toast) {

        // The service receives the mode through its setter, and the activity's playlist field is
        // set directly. Changing both, together with the icon and the preferences, keeps a later
        // getRepeatMode consistent.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        // Saves the setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeat.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Shows a dialog with the given message, passing the user's reply to the handler.
     * @param message
     * @param replyHandler must not be null
     * @param cancelListener may be null
     */
    private void showChoiceDialog(@NonNull String message, final DialogInterface.OnClickListener replyHandler,
                                  DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Back or a
        // touch outside the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, replyHandler)
                .setNegativeButton(android.R.string.cancel, replyHandler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the play/pause buttons based on play state.
     * @param playing true if playing
     */
    private void updatePlayButtons(boolean playing) {

        // A playing service counts only when it plays this activity's playlist, so while another
        // list plays the play button stays visible. Both buttons are looked up lazily and cached.
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Returns true if the cached file with the given name exists.
     * @param fileName the name of the cached file
     * @return true if the cached file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or with a null or empty name. Otherwise the service
        // maps the name to a path and the file's existence decides.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks the given status and compares it with the last bad status string.
     * @param status
     * @return true if this looks like an entirely new status
     */
    private boolean isNewStatus(@Nullable String status) {
        // null is never new. Any other value is new unless it equals lastBadHtml, and a null
        // lastBadHtml equals nothing.
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * Requests permission to modify system settings.
     * @param ringtoneType the permission request code of the sound type to set
     * @param trackIndex track to use when setting the ringtone
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

        // Same field layout as requestStoragePermission: the request code goes in
        // permissionRequestTrack and the track index in permissionRequestType.
        permissionRequestTrack = ringtoneType;
        permissionRequestType = trackIndex;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for this package's
                                // modify-system-settings permission. On return, onActivityResult
                                // checks canWriteSettings and continues with the storage
                                // permission using the stored fields.
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestTrack = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestTrack = -1;
                        permissionRequestType = -1;
                    }
                });

    }

    /**
     * Makes the given playlist the service's playlist, keeping the
     * current track when the service already plays the same playlist.
     * @param newPlaylist the playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new list exist. A service that has no
        // playlist simply receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.logState();
                // The comparison is against the playlist field, which is the object both callers
                // pass. When the service's list differs but is not the same playlist, the service
                // is left untouched and keeps its own list.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Locates the service's current track in the new list. The service's index is
                    // trusted only when its item matches getCurrentItem. Otherwise the current
                    // item is looked up by equality and then by uri. Example: the service plays
                    // item X at index 4 and the reloaded list has X at 2, so the new list's index
                    // becomes 2. A miss gives -1, which fails isValidIndex and leaves the index
                    // unchanged.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied onto the new list whenever the service
                // already had a list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Uses the existing Toast object to show the given message.
     * Creates the Toast if necessary. Does nothing if text is null
     * or empty.
     * @param text
     */
    private void showToast(@Nullable String text) {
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
     * Sets the colors of the player controls.
     * @param themeColor the color to use, or TOOLBAR_COLOR_NONE to take it from the theme
     */
    private void applyThemeColors(int themeColor) {

        // With no color given, the primary color of the theme named by the toolbar_theme attribute
        // is used. When that attribute resolves to 0, shuffleColor keeps its earlier value.
        if (themeColor == TOOLBAR_COLOR_NONE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                shuffleColor = themeColor;
            }
        } else {
            shuffleColor = themeColor;
        }

        // repeatColor defaults to shuffleColor. When a toolbar theme exists it becomes that
        // theme's secondary color, with shuffleColor passed as the second argument.
        repeatColor = shuffleColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), shuffleColor);
        }

        // Play, pause, prev, next and the three texts take the main color. Both mode icons start
        // in the secondary color until updateShuffleIcon and updateRepeatIcon tint them again.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playerText = findViewById(R.id.track_title);
        if (playerText != null) {
            playerText.setTextColor(shuffleColor);
        }
        playerText = findViewById(R.id.time_current);
        if (playerText != null) {
            playerText.setTextColor(shuffleColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        playerText = findViewById(R.id.time_total);
        if (playerText != null) {
            playerText.setTextColor(shuffleColor);
        }

    }

    /**
     * Sets the given type of ringtone based on the given track.
     * @param trackIndex the index of the track to use
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     */
    private void setAsSound(int trackIndex, final int ringtoneType) {
        // Refuses with a toast in each of these cases: no mounted external storage, no playlist,
        // an invalid index, a live stream, or a ringtone on a device without a phone radio.
        // Otherwise the item, playlist folder and type go to SetRingtoneService, whose
        // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param totalTime as text (H:MM:SS, M:SS, etc.)
     */
    private void setTotalTime(@NonNull String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track in the current playlist.
     *
     * @param trackIndex the index of the track to play
     */
    private void playTrack(int trackIndex) {

        // The index is set before the service check, so the playlist's current index moves even
        // when nothing can be played yet. The item is then taken from the adapter at that same
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            // Gives the service the new playlist.
            audioService.setPlaylist(playlist);
            // As in onServiceConnected, the handed-over list starts at position 0 with auto-resume
            // off.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action is sent as a started-service intent carrying the track index. A
            // started service keeps running after the activity unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the cached title view makes updateSeekBar's title condition true, so the
            // next update writes the service's now-playing text over the old status.
            trackTitleView = null;

            // If the service is not bound yet, the same intent binds it. onServiceConnected then
            // calls updateSeekBar, so the update here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();

        }

    }

    /**
     * @param currentTime as text (H:MM:SS, M:SS, etc.)
     */
    private void setCurrentTime(@NonNull String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns the analytics event name for the class.
     * @return the analytics event name for the class
     */
    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the string for the given ringtone type.
     * @param ringtoneType as defined by Ringtone Manager
     * @return the string for the given ringtone type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names for toasts. Any other value throws
        // IllegalArgumentException, so setAsSound only receives those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * @param trackTitle track title or status
     */
    private void setTrackTitle(@NonNull String trackTitle) {
        // statusText records every title or status set here. updateSeekBar and the Stopped
        // handling compare it with the no_track string, and onSaveInstanceState stores it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {

        // The base playlist (id, modes, owner class, no tracks added here) is published through
        // the manager's static setLoadedPlaylist before the start request. The four resource
        // arrays travel as extras, and SAVE_AFTER_EXPANDING asks for a save afterwards. The
        // outcome returns as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.TorteTro.Audio461439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461439_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461439_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461439_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461439_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461439_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461439_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops it.
        updateRefreshMenu();

    }

    /**
     * Sets the playlist on the list adapter and starts any pending playback.
     */
    private void refreshList() {
        // The first call creates the adapter, with this activity as its click and context-menu
        // listener. Later calls hand the existing adapter the new playlist. The list then scrolls
        // to the saved position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio461439));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Deferred playback starts only when the service is stopped, or paused on a different
        // playlist, so a playing track is not interrupted here. Example: the service is paused on
        // this same playlist with pendingTrackIndex 3, so nothing plays, but the index is still
        // cleared. Without a service, the flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else {
                // Returning early keeps autoPlayPending unchanged when it is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gets the SharedPreferences object.
     * @return the SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        // A private file named by PREFS_NAME. Unlike getPreferences, its name does not depend on
        // the activity class.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, else the playlist's or service's one.
     * @return the repeat mode
     */
    @NonNull
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when there are no preferences, because its default is
        // OFF's name. Only then are the playlist's mode, the service's mode, and finally OFF
        // tried.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same precedence as getRepeatMode: the saved preference first, then the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    @NonNull
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Gets the setting value from the preferences.
     * @return the saved setting value
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
        // constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Gets the setting value from the preferences.
     * @return the saved setting value
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
        // constant name.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restores the list's position.
     */
    private void restoreListPosition() {
        // Reads the index that saveListPosition stored in the activity's own preferences. Without
        // one it is 0, which scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Saves the list's position.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or when
            // no row fits entirely, and that is stored as 0. The player state name and the current
            // index are saved next to it.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Resets the seek bar and the current time display.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns true if the service plays the activity's playlist.
     * @return true if the service's playlist is the activity's playlist
     */
    private boolean isPlaylistPlaying() {
        // Guards the service receiver, seeking, prev/next, the play buttons and updateSeekBar. It
        // is true only when both objects exist and isSamePlaylist matches.
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(audioPlaylist);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the app may modify the system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M (API 23) modifying system settings needs no runtime grant, so this is
        // true. From M on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if the device has a phone radio.
     */
    private boolean isCellularDevice() {
        // A missing TelephonyManager counts as cellular. Otherwise PHONE_TYPE_NONE means no phone
        // radio, which hides the ringtone menu entry and makes setAsSound refuse ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for MEDIA_MOUNTED. A read-only mount is a different state and counts as not ready.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh menu item's animation, or marks it to start once the item exists.
     */
    private void updateRefreshMenu() {
        // expandActionView shows the item's action view as the spinner. refreshSpinning stays true
        // when the menu is not built yet, so onCreateOptionsMenu calls back here.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the refresh menu item's animation.
     */
    private void hideRefreshMenu() {
        // refreshSpinning is cleared even without a menu item, so a later menu creation does not
        // start the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Updates the play progress seek bar on-screen.
     */
    private void updateSeekBar() {
        // The seek bar is looked up fresh on each call because onStop nulls it. If the service
        // plays this playlist, the bar is enabled and synced with the track. Otherwise the
        // controls are reset to 0:00 with the no_track title.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units as getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // Sets the current track title/status unless another one
                    // was previously set.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist plays. The time text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stopping the blink keeps the reset time visible, and the rows are redrawn for
                // the idle state.
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist via the manager service.
     */
    private void savePlaylist() {
        // The playlist to save is handed over through the manager's static setLoadedPlaylist
        // rather than in the intent. The PLAYLIST_SAVED reply matches no branch in the receiver.
        Intent intent = new Intent("com.TorteTro.Audio461439.PlaylistManager.action.SAVE",
                null, this, Audio461439_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio461439_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resets the blink status on the current time display.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {

        // Negative indexes are ignored. Otherwise the track plays and a Play analytics event is
        // logged.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461439");

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        // Each entry's item id is the track index and its group id is the action, both decoded in
        // onContextItemSelected. When the item is null the header falls back to a generic title
        // and no info entry is added. The ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularDevice()) {
                menu.add(RINGTONE_MENU_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_MENU_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_MENU_GROUP_ID, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461439_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If the permission is now granted and a request is
        // stored, the flow continues to the storage permission step. Otherwise the stored request
        // is dropped. Other request codes only reach super.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestTrack != -1 && permissionRequestType != -1) {
                    requestStoragePermission(permissionRequestTrack, permissionRequestType);
                }
            } else {
                permissionRequestTrack = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * onClick for play, pause, stop, prev, next, shuffle and repeat.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent;

        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or 0 without a playlist. This replaces whatever list the service held.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461439");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service when it plays this playlist. Otherwise only the
            // activity's playlist moves and the rows redraw, with no playback.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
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
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
            // Shuffle toggles between the two modes based on the saved setting and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    /**
     * Handles the context menu commands.
     * @param item
     * @return true if any item was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index set in onCreateTrackContextMenu. -1 and unknown
        // groups go to super, and every handled group returns true even when nothing happened.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            int groupId = item.getGroupId();
            Intent intent;

            switch (groupId) {
                case TRACK_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // pendingTrackInfo must be set before showDialog, because the progress
                            // dialog's onPrepareDialog reads it to pick and start the fetch task.
                            pendingTrackInfo = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneAllowed) {
                        // Two-step gate. Without the settings-write permission, the system screen
                        // comes first and onActivityResult resumes afterwards. With it, the
                        // storage permission step runs directly.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_MENU_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;

                case ALARM_SOUND_MENU_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;

                case SHARE_MENU_GROUP_ID:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        int stringId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The share text is the same listening_to text used for the
                                // current track, with the app name used when it comes out empty.
                                String status = buildListeningText(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            stringId = R.string.error_no_playlist;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep this play PendingIntent,
                            // and the reload one below, distinct from earlier ones. Otherwise
                            // PendingIntents with equal intents and request codes would be shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio461439_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                            }
                            // The autoplay intent carries the track index, player type, playlist
                            // id, the manager's action prefix, the title when it is non-empty, and
                            // a PendingIntent that loads PLAYLIST_FILENAME.
                            Intent loadIntent = Audio461439_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service downloads directly. Otherwise an intent
                                // starts AudioCacheService with the same uri and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio461439");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case STREAM_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are downloaded. AUTOPLAY is false
                        // here, unlike download-and-play.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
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
                case STREAM_CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    // Cancelling needs a bound cache service. There is no intent fallback for this
                    // case.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case STREAM_DELETE_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                case STREAM_PLAY_MENU_GROUP_ID:
                case LOCAL_PLAY_MENU_GROUP_ID:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461439");
                    break;
                case STREAM_PAUSE_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing. Any other row is ignored.
                        boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isMatch) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STREAM_STOP_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isMatch) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STREAM_REMOVE_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        // Remove sets the cached size to 0. For the current track it also seeks
                        // playback to the start. The rows redraw only when something was done.
                        boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isMatch) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            removed = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;

        } else {

            return super.onContextItemSelected(item);

        }

    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461439_activity_title);

        // Inflate the player view if necessary.
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. A null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead of taking one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Acquire references to the player buttons.

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // Each control button routes to onClick, which dispatches by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // playTrack and onServiceConnected use recyclerView without null checks, so the layout
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId holds the app-name id from AppInfo. The share actions pass it to
        // AppInfo.getAppName for their fallback text. -1 means it is not yet set.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean canCheckInfo = false; // true if track info was being fetched
        // Restores the dialog contents, status text and refresh flags saved by
        // onSaveInstanceState. A saved pending item means an info fetch was interrupted.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(OPT_SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(OPT_BAD_HTML_KEY);
            pendingTrackInfo = savedInstanceState.getParcelable(OPT_TRACK_INFO_KEY);
            if (pendingTrackInfo != null) {
                canCheckInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(OPT_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(OPT_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(OPT_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(OPT_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(OPT_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(OPT_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(OPT_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(OPT_STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(OPT_REFRESH_SPINNING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(OPT_NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(OPT_EXPANDABLE_KEY);

        }

        Intent intent = getIntent(); // holds the intent passed when this activity was created
        if (intent != null) {
            // A track index from the launching intent waits until the playlist and the service are
            // both ready.
            pendingTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Load the playlist, or build it from the resources.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it, with maximum age
        // 0 while track info is shown or pending and one day otherwise. A non-expandable playlist
        // is built here from the four resource arrays and shown at once. When the manager is busy,
        // its coming broadcast delivers the playlist.
        if (!Audio461439_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461439_track_types,
                    R.array.Audio461439_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = ONE_DAY_MILLIS;
                if (showingTrackInfo || canCheckInfo) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this, R.array.Audio461439_track_files,
                        R.array.Audio461439_track_titles, R.array.Audio461439_track_descriptions,
                        R.array.Audio461439_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // Only a fresh start computes these flags, since after recreation they come from
                // the bundle. An expansion already in progress restarts the spinner.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461439_track_types, R.array.Audio461439_track_files);
            }
            if (Audio461439_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Sets the initial control colors from the theme. onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(TOOLBAR_COLOR_NONE);

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated layout is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. OK and cancel clear showingTrackInfo, which onPrepareDialog
                // and onCreate's load age depend on.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a new one. With no task running, the dialog is only
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

        // Share action if supported.
        if (showShareAction) {
            // When sharing is enabled, the share item is pinned to the action bar with its icon.
            // Otherwise it is removed from the menu.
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

        // Refresh action if supported.
        if (needRefreshAction) {
            // The refresh item is captured for the spinner, and a spin requested before the menu
            // existed starts now. Without the refresh action the field is nulled, so
            // updateRefreshMenu only records the request.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshMenu();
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
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList scrolls back to it
                // when PLAYLIST_EXPANDED rebuilds the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461439");
                result = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists. Otherwise result stays false
                // and super handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String status = "";
                // With a loaded track, the service's now-playing text is used unless it equals
                // no_track, and a remote item's uri is appended after a space. Otherwise the
                // playlist's current item is used, and if the text is still empty the app name
                // fills it. Example: now playing "T" from remote uri U gives the listening_to text
                // for "T", then " U".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildListeningText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                // result stays false for both shuffle entries, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop reaches the service whenever a reference exists, whatever playlist it is
                // playing.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {

            // The views are filled only while the dialog is meant to be showing and the view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title string.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, shoutcast and description sections shows its
            // heading, divider and text only when its text is non-empty, and is GONE otherwise.
            // For example, stream info leaves artist, album and year empty, so only the shoutcast
            // and description sections appear.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out,
                        // which restores the saved position after recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {

            // For the progress dialog, the fetch is chosen and started here each time it is shown,
            // based on pendingTrackInfo.
            final AudioItem item = pendingTrackInfo;
            if (item == null) {
                // With nothing to fetch, the dialog is removed on the next handler turn rather
                // than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                return;
            }

            // For live streams, a uri equal to lastBadHtml skips the fetch and opens the info
            // dialog with empty info. Otherwise TrackLoader fetches the stream's info and hands it
            // to showTrackInfo.
            if (item.type.isLiveStream()) {
                if (isNewStatus(item.uri)) {
                    pendingTrackInfo = item;
                    TrackLoader shoutcastInfoTask = new TrackLoader(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    });
                    trackInfoTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
                return;
            }

            pendingTrackInfo = item;
            // Shared listener for the asset and uri tasks. It clears the pending state at once,
            // then on the handler replaces the progress dialog with the info dialog, preferring
            // the info's song title over the item's title.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(final TrackInfo2 info) {
                    trackInfoTask = null;
                    pendingTrackInfo = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                trackInfoTitle = info.getSongTitle() != null && info.getSongTitle().length() > 0 ? info.getSongTitle() : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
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
            // Assets are opened relative to the playlist folder, or PLAYLIST_ID when there is no
            // playlist. Example: folder "f" and uri "a.mp3" open "f/a.mp3", and an empty folder
            // leaves the uri as it is. If opening fails, the dialog shows with null info, which
            // means title and description only.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String path = item.uri;
                    String folder = (playlist != null) ? playlist.folder : PLAYLIST_ID;
                    if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfo = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, null);
                            }
                        });
                    }
                }
                return;
            }
            // Non-asset, non-live items are fetched from their uri with the same listener.
            StreamInfoTask uriTask = new StreamInfoTask(listener);
            trackInfoTask = uriTask;
            uriTask.execute(new String[] { item.uri });

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Restores the saved state for the shuffle menu selections.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        // Each time the menu is shown, the submenu entries matching the saved shuffle and repeat
        // settings are checked. A repeat mode outside the switch checks the off entry.
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleSetting = getShuffleMode();
                int menuId = shuffleSetting == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = shuffleSubmenu.findItem(menuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Restores the saved state for the repeat menu selections.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatSetting = getRepeatMode();
                int menuId;
                switch (repeatSetting) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = repeatSubmenu.findItem(menuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An empty grantResults, as when the request is interrupted, counts as denied. The
                // stored track index goes to setAsSound with the type for this request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, which ends the request.
        permissionRequestTrack = -1;
        permissionRequestType = -1;
    }

    /**
     * Expands or reloads an expandable playlist depending on the manager's status.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        // Applies only to expandable playlists. An EXPANDED status triggers another expansion and
        // SAVED a reload with the one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461439_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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

    @Nullable
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig becomes true when state is retained across a configuration change and
        // returns to false at the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending info item is saved so that onCreate loads the playlist with maximum age 0.
        if (pendingTrackInfo != null) {
            outState.putParcelable(OPT_TRACK_INFO_KEY, pendingTrackInfo);
        }
        outState.putString(OPT_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(OPT_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing.
        // Otherwise the key is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(OPT_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(OPT_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(OPT_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(OPT_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(OPT_TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(OPT_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(OPT_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(OPT_REFRESH_SPINNING_KEY, refreshSpinning);
        outState.putBoolean(OPT_NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(OPT_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(OPT_STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the player service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. bindRequested blocks a second bind
        // before onServiceConnected arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered with the local broadcast manager, so only in-app broadcasts
        // sent through it arrive. Each receiver is created once per start and removed in onStop.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls right away. While audioService is still null this shows the reset
        // state, until onServiceConnected calls updateSeekBar again.
        updateSeekBar();

    }

    @Override
    public void onStop() {

        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio461439_PlaylistManager.isSavingOrExpanding(this)) {
            // Expandable playlists are saved on every stop unless the manager is already saving or
            // expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an established binding is undone. audioService keeps its reference after this.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // De-registers the broadcast receivers.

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

        // Cached views are nulled so the next start looks them up again. Because trackTitleView is
        // then null, updateSeekBar rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh spinner and clears the pending-spin flag.
        hideRefreshMenu();

    }

    /**
     * Applies the toolbar colors to the player controls.
     *
     * @param windowColor           the background color for the music controls
     * @param primaryTabColor       the color for the player icons and texts
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int primaryTabColor) {

        // A real window color paints the controls' background. The icon and text colors follow
        // primaryTabColor through applyThemeColors.
        if (windowColor != TOOLBAR_COLOR_NONE) {
            toolbarColor = windowColor;
            LinearLayout mc = findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTabColor);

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

        /*
         * Handles broadcasts sent by the playlist manager service when the
         * playlist was loaded, expanded, saved or not loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isMatch is computed before the playlist field is replaced. It is true when the
                // service exists and either has no playlist or holds the same playlist as the old
                // one, and in that case the service receives the new list below.
                boolean isMatch = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist is replaced and written onto the loaded
                // one, so the saved preferences override what the file stored.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio461439_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist carries the service's current track into the new list.
                    // When isMatch held, the service is then given the new list again with start
                    // position 0.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load, the playlist is saved back through the manager.
                    savePlaylist();

                    if (isMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused service playing this playlist restarts the blinking time display.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }

            } else if ("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expansion, which builds the playlist from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isMatch = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio461439_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                // Any expansion result stops the refresh spinner, even when no playlist was
                // delivered.
                hideRefreshMenu();

            } else if (!"com.TorteTro.Audio461439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TorteTro.Audio461439.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus. Only ERROR_EXPANDING acts, by stopping
                // the spinner. valueOf throws on a name that is not a constant. SAVED broadcasts
                // match no branch of this chain.
                String errorExtra = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (errorExtra != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorExtra);
                    switch (error) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver class for AudioService local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles broadcasts sent by the player when its state, position,
         * now playing text or error has changed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so another list's playback never
            // changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // The state name is required: Enum.valueOf throws on null or on an unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, and restarts the time at
                    // 0:00 without blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the time display blinking until
                    // resetBlink stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move both the bar and the time text. A missing extra counts
                    // as 0.
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by "" unless the title already shows no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }
                setTrackTitle(newTitle);
            }

            else if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TorteTro.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the
     * cached files and the player state.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The task reads and updates the activity through this field. doInBackground runs off the
         * main thread, while onPostExecute runs on it.
         */
        Audio461439 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and the cache service. With the player service, cache records are
            // reconciled with both the files and playback. Without it, only with the files.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage usability and connectivity are sampled once per run.
                boolean storageAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When this playlist is not the one playing, AudioItem.empty() is used as the
                    // current item. isCurrent is only acted on together with isActive.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unusable, loses the mark. A record in state
                                // DOWNLOADED without the mark gets it when the file exists and is
                                // reset to NONE otherwise. Example: a cached file deleted from
                                // storage turns downloaded from true to false, and the row is
                                // redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, queued items that are downloadable and not live
                                // are queued again. A PLAYING or STREAMING record that is not the
                                // active current track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state it is left as it is.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file rules apply. Records needing no
                    // change skip the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // changed tells onPostExecute whether the list needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the run was not cancelled, something changed, and the list exists.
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
