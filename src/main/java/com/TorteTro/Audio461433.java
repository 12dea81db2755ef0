/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through the bound AudioService. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio461433_PlaylistManager. That manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new activity playlist,
 * which is handed to the player service and shown in the RecyclerView. Player broadcasts update
 * the seek bar, title text, play and pause buttons and the blinking time. A per-track context menu
 * opens track info dialogs filled by background tasks, sets tones after a two-step permission
 * flow, shares text and sends cache commands. onStart binds and registers receivers, and onStop
 * saves, unbinds and unregisters.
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
 * The activity acts as its own click listener for the control buttons, and as both the track-click
 * and context-menu listener of PlaylistAdapter; refreshList passes this instance for all three
 * constructor roles.
 */
public class Audio461433 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener

{
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * loading dialog is shown first, and its prepare step starts a task whose result removes it
     * and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending tone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three values serve both as permission request codes and as the type stored in
     * pendingPermissionRequest, so onRequestPermissionsResult can turn the returned code back into
     * a RingtoneManager type.
     */
    private static final int PERMISSION_FILE_SAVE_FOR_SET_RINGTONE = 1;
    private static final int PERMISSION_FILE_SAVE_FOR_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_FILE_SAVE_FOR_SET_ALARM_SOUND = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id
     * carries the track index, so one group value covers every row.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOADED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * File name the playlist manager uses for load and save requests from this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio461433_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, that is one day; it is passed as the maximum age on a
     * first start and on restart when the saved playlist is reported as saved.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    static private boolean loadLastPlaylist = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still
     * hold the service between unbind in onStop and the next connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; while it is null, cache commands from the context menu go out as
     * intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the inflated track info layout; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written either by fillTrackInfo or by the metadata listener
     * in onPrepareDialog, read by onPrepareDialog, and written to the saved instance state so an
     * open info dialog is rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the loading dialog is active and
     * is saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the loading dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URL in isStatusChanged; it is restored from and saved to the instance
     * state bundle.
     */
    volatile String lastBad7Html;

    /**
     * True when the track resource arrays need expanding by the playlist manager, in which case
     * the playlist arrives later through a broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
     * service are present, then clears the flag.
     */
    private boolean playAfterPlaylistLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed
     * because refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved in instance state.
     */
    private boolean refreshBusy;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog should be shown; cleared by its OK and cancel handlers and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; it may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheApi cacheObserver;

    /**
     * The view fields below are looked up lazily by their setters; onStop and playTrack null some
     * of them so the next use finds the current view again.
     */
    private SeekBar progressBar;
    private TextView currentText;
    private TextView totalText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app label's string id has not been read yet.
     */
    int appNameId = -1;
    /**
     * Both pending values are -1 when no tone request is waiting; they are set together and
     * cleared together on every finish, cancel or denial path.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;

    // theme colors, not yet taken from the theme
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * marks a bind call that has been issued, so onStart and playTrack do not issue a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each allow flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on that thread's looper; task
     * callbacks use it to touch dialogs.
     */
    final private Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" start extra, or -1; it is consumed once, by
     * onServiceConnected or refreshList, whichever sees both a playlist and a service first.
     */
    private int trackIndexAfterPlaylistLoad = -1;

    /**
     * Connection to the player service; on connect it reconciles the activity playlist with
     * whatever the service already holds, then handles any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, which is why every use below checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Restarts the blinking time display when the service is paused on this same playlist,
            // as it would be after returning to the activity.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as ours, the
                // activity adopts the service's instance so its index and state match what is
                // playing; if the service holds none, ours is handed over. A different non-empty
                // service playlist is left as it is.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit start index takes priority over the play-from-start flag; both are
                // cleared so autoplay happens only once.
                if (trackIndexAfterPlaylistLoad >= 0) {
                    playTrack(trackIndexAfterPlaylistLoad);
                    trackIndexAfterPlaylistLoad = -1;
                    playAfterPlaylistLoad = false;
                } else if (playAfterPlaylistLoad) {
                    playTrack(0);
                    playAfterPlaylistLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance until the
            // next connect or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told to use the shared cache file first, then the
            // activity-specific cache file named on the next line is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461433_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the observer along with the flag means nothing keeps reporting on a cache
            // that is gone.
            cacheObserver = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time text and then flips it, so successive
     * ticks alternate between shown and hidden while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentText != null) {
                currentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and re-posts itself every 1000 ms only while the service
     * reports playing, so the loop ends on its own when playback stops; updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is set to -1, which the bar
                    // clamps to its minimum, and the text shows "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: title, then any of album, artist and year in parentheses,
     * then the URI for remote items. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". An item with no title falls back to its URI alone. The
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = item.album;
                hasAlbum = (album != null) && (album.length() > 0);
                String artist = item.artist;
                hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.year;
                hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }
                text = name;

                // Remote items get their URI appended after a space so the receiver of the shared
                // text can reach the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second step of the tone flow, after write-settings access: it checks storage write
     * permission. With permission it acts at once and clears the pending values. Without it, it
     * shows a rationale dialog or asks directly, using typeId as the request code, so the answer
     * arrives in onRequestPermissionsResult with the pending values still set.
     */
    private void requestRingtonePermission(final int typeId, int trackIndex) {
        pendingPermissionRequest = typeId;
        pendingTrackIndex = trackIndex;
        boolean hasWriteFilePermission = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the pending field rather than typeId; both hold the
                                        // same value because it was stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Audio461433.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    // Declining or dismissing the rationale clears the pending
                                    // request, so a later result cannot act on a stale track
                                    // index.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    typeId);
            }
        } else {
            hasWriteFilePermission = true;
        }

        if (hasWriteFilePermission) {
            // Maps the request type to the matching RingtoneManager type; an unknown type does
            // nothing, but the pending values are still cleared.
            switch (typeId) {
                case PERMISSION_FILE_SAVE_FOR_SET_RINGTONE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_FILE_SAVE_FOR_SET_NOTIFICATION_SOUND: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_FILE_SAVE_FOR_SET_ALARM_SOUND: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.TorteTro.Audio461433.PlaylistManager.action.LOAD", null,
                this, Audio461433_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With real info, the title gets the song
     * title after two line breaks, and the status text lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are blanked so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String infoText;
        // Any other info, including TrackInfo2.empty(), leaves just the item title and an empty
        // status text, which hides that section.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            infoText =
                    ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target for the live-stream path: it clears the task and pending item at once, then
     * on the handler swaps the loading dialog for the filled info dialog.
     */
    void showTrackInfo(final AudioItem pending, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    fillTrackInfo(pending, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isStatusChanged(pending.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button;
        int color = -1;
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, persists it and
     * optionally toasts. Shuffling both can reorder the same tracks twice, so the service copy is
     * shuffled only when its order no longer matches the activity playlist after the first
     * shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode, which reads the preferences
                // first, sees the new mode at once.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the icon per mode: ONE_TRACK uses the repeat-one drawable, and all other modes use the
     * plain repeat drawable. The final color filter after the switch replaces any filter set
     * inside a case, so primary means active and secondary means off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator;
        int color = -1;
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    color = secondaryColor;
                    break;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on the activity playlist, updates the icon and stores the
     * mode under REPEAT_MODE so getRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell the buttons apart by the which
     * argument; back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service is playing this activity's
        // playlist; playback of another playlist leaves the play button visible here.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks the path the cache service reports for that name on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBad7Html; while lastBad7Html is null, any
     * non-null URL counts as changed.
     */
    private boolean isStatusChanged(String trackUrl) {
        boolean changed = (trackUrl != null) && (!trackUrl.equals(lastBad7Html));
        return changed;
    }

    /**
     * First step of the tone flow when system settings cannot be written. OK opens the system
     * write-settings screen for this package and keeps the pending values, so onActivityResult can
     * continue with them; every other exit clears them.
     */
    private void requestWriteSettingsPermission(final int typeId, int trackIndex) {
        pendingPermissionRequest = typeId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE : {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    // hands the freshly loaded playlist to the service, keeping the service's current track
    private void transferServicePlaylist(Playlist targetPlaylist) {
        // Nothing is handed over unless both the service and the target exist.
        if ((audioService != null) && (targetPlaylist != null)) {
            Playlist sourcePlaylist = audioService.getPlaylist();
            if (sourcePlaylist != null) {
                Playlist.logState();
                // isEqualTo compares with the activity field, which both receiver callers set to
                // targetPlaylist just before this call. When the lists differ but are the same
                // playlist, the target's current index is made to follow the track the service is
                // playing; a different playlist makes the method return without touching the
                // service.
                if (!sourcePlaylist.isEqualTo(playlist)) {
                    if (!sourcePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int sourceIndex = sourcePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // actually playing; otherwise that item is looked up in the target, first by
                    // item and then by URI, and -1 means it was not found.
                    if ((sourceIndex == -1)
                            || !AudioItem.areSame(sourcePlaylist.getItem(sourceIndex), audioService.getCurrentItem())) {
                        AudioItem sourceItem = audioService.getCurrentItem();
                        if (sourceItem != null) {
                            sourceIndex = targetPlaylist.indexOf(sourceItem);
                            if (sourceIndex == -1) {
                                sourceIndex = targetPlaylist.indexOfUri(sourceItem.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    // An index that is not valid for the target, such as -1, leaves the target's
                    // current index unchanged.
                    if (targetPlaylist.isValidIndex(sourceIndex)) {
                        targetPlaylist.setCurrentIndex(sourceIndex);
                    }
                }
                // Copies the player state into the new playlist so list rows reflect playing or
                // paused correctly.
                targetPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or had the same one; resetting the start
            // position makes the next play start from 0.
            audioService.setPlaylist(targetPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the text of the one on screen instead of queueing
     * behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast == null) {
                return;
            }
        }

        toast.setText(message);

        toast.show();
    }

    /**
     * Colors the controls from the toolbar. A swatch of -1 means none was given, so the primary
     * color comes from the toolbar theme; if that theme cannot be resolved, primaryColor keeps its
     * earlier value. The secondary color is derived from the primary one, and falls back to it
     * when the theme is missing. Buttons, title and times get the primary color, while the two
     * mode indicators get the secondary one.
     */
    private void applyThemeColors(int appBarColor) {
        if (appBarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = appBarColor;
        }

        secondaryColor = primaryColor;
        int baseId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, baseId), primaryColor);
        }

        ImageView button;
        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index gives an
     * item, that it is not a live stream, and that a ringtone is only set on a phone. Each failure
     * shows its own toast and stops. On success SetRingtoneService gets the item, the playlist
     * folder and the type, and reports back through SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtoneOrSound(int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((!isCellularPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalText == null) {
            totalText = (TextView) findViewById(R.id.time_total);
        }

        if (totalText != null) {
            totalText.setText(text);
        }
    }

    /**
     * Moves the playlist to the index and needs the list adapter to yield the item; with no
     * adapter or no item nothing further happens. The service gets the playlist and a play intent
     * carrying the index. titleText is cleared so the next title update looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleText = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then updates the seek bar; when it is already bound, the seek bar
            // is updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentText == null) {
            currentText = (TextView) findViewById(R.id.time_current);
        }

        if (currentText != null) {
            currentText.setText(text);
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased type word plus a suffix.
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. The callers in this class pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        name = getString(resId);

        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, because it is saved in instance
        // state and compared with the no_track text by other code.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist shell with id, modes and owner class is first set as the manager's current
     * playlist, so the expanded result keeps them. The manager saves after expanding and answers
     * with PLAYLIST_EXPANDED or an ERROR broadcast, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461433.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461433_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461433/playlist_24";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461433_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461433_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461433_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461433_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461433_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and updating it later, then
     * restores the saved scroll position. A pending autoplay starts only when the service is
     * stopped, or paused on a different playlist, so it never cuts off playback of this playlist.
     * The explicit index is consumed whenever a playlist and a service exist, even if nothing was
     * started.
     */
    private void refreshList() {
        if (listView == null) {
            return;
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio461433));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (trackIndexAfterPlaylistLoad >= 0) {
                boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !myPlaylist)) {
                    playTrack(trackIndexAfterPlaylistLoad);
                }
                trackIndexAfterPlaylistLoad = -1;
            } else {
                // No autoplay was requested, so the method returns here and skips the flag reset
                // below.
                if (!playAfterPlaylistLoad) {
                    return;
                }
                boolean myPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !myPlaylist)) {
                    playTrack(0);
                }
            }
            playAfterPlaylistLoad = false;
        }
    }

    /**
     * Modes live in this named file, while list position and player state use getPreferences,
     * which is keyed to this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadRepeatMode falls back to OFF for a missing key, so the playlist,
     * service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored mode first, then the activity playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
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

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, for example in an empty list, and is
            // stored as 0 so restoreListPosition always gets a valid start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are stored next to the scroll index in
                        // this activity's own preferences file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the bar and the time text back to zero, looking up the bar if it was dropped in onStop.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; most player UI updates depend on this.
     */
    private boolean isPlayingPlaylist() {
        boolean yes = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return yes;
    }

    /**
     * Before Android 6.0 no special grant is needed to write system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as a device
     * that cannot take a ringtone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }

        return false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return  Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The animation is the expanded action view of the refresh item. If the menu has not been
     * created yet, refreshBusy records the request and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshBusy = false;
        } else {
            refreshBusy = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshBusy = false;
    }

    /**
     * Rebuilds the seek bar from the service whenever this playlist is the one playing. It sets
     * the bar maximum to the duration, fills the title only if none is shown or it reads no_track,
     * shows position and total time, and starts progressUpdater while playing. Otherwise the bar
     * is disabled, times and title reset, blinking stopped and the list redrawn.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    if ((titleText == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int millis = audioService.getCurrentPosition();
                    String text;
                    // -1 from the service means no position is known yet; it is shown as 0 and
                    // "0:00".
                    if (millis != -1) {
                        progressBar.setProgress(millis);
                        text = TimeFormatter.format(millis);
                    } else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    millis = audioService.getDuration();
                    setTotalTimeText((millis != -1) ? TimeFormatter.format(millis) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is installed on every call. Only drags by the user seek the
                // service, and only while this playlist is playing, so position broadcasts that
                // move the bar do not cause seeks.
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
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
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461433.PlaylistManager.action.SAVE", null,
                this, Audio461433_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio461433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        if ((blinkTimer != null) && (currentText != null)) {
            blinkTimer.stop();
            currentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461433");
    }

    /**
     * Each entry uses the track index as its item id and the action as its group, which
     * onContextItemSelected relies on. The ringtone entry is offered only on devices with a phone
     * type.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedPosition) {
        if ((playlist != null) && playlist.isValidIndex(selectedPosition)) {
            AudioItem item = playlist.getItem(selectedPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, selectedPosition, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone) {
                if (isCellularPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, selectedPosition, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, selectedPosition, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(MENU_GROUP_ALARM_SOUND, selectedPosition, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(MENU_GROUP_SHARE, selectedPosition, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461433_activity_title);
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

        // Back from the write-settings screen. If access was granted and a request is still
        // pending, the flow goes on to the storage permission step with the saved type and index;
        // otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the playlist's current index, or 0 with no playlist, as player type 0. Prev and
     * next go through the service when it plays this playlist, and otherwise move only the local
     * index and redraw the list. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461433");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always leads back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group selects the action. An id of -1, or an
     * unknown group, goes to the superclass; every handled group returns true even when its checks
     * stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroup = item.getGroupId();
        switch (itemGroup) {
            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            }
            // Without write-settings access the write-settings step runs first; onActivityResult
            // then continues with requestRingtonePermission.
            case MENU_GROUP_RINGTONE: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_FILE_SAVE_FOR_SET_RINGTONE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_FILE_SAVE_FOR_SET_RINGTONE,
                                trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_FILE_SAVE_FOR_SET_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_FILE_SAVE_FOR_SET_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_FILE_SAVE_FOR_SET_ALARM_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_FILE_SAVE_FOR_SET_ALARM_SOUND,
                                trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String trackInfo = describeTrack(selectedItem);
                            // The listening_to wrapper can give an empty string; in that case the
                            // app name is shared instead.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
            }
            // Builds a PendingIntent that plays this track, hands it to the cache so playback
            // starts once the download finishes, and nests a second PendingIntent that reloads the
            // playlist file. Each one gets a fresh IdGenerator request code because PendingIntents
            // with equal intents and equal codes are reused, which would drop the new extras.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingActionId = IdGenerator.next();
                        Playlist playPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.TorteTro.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (playPlaylist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID",
                                    playPlaylist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461433_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                        }
                        final Intent playlistLoadIntent = Audio461433_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, pendingActionId,
                                playIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                // With a connected cache service the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD intent with autoplay set and
                                // the play PendingIntent attached.
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio461433");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.TorteTro.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the connected cache service; without it this entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_STREAM:
            case MENU_GROUP_PLAY_DOWNLOADED: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461433");
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the track now playing, the service seeks to 0 and the cached size is reset. For
            // any other track only the cached size is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case MENU_GROUP_RESET_POSITION: {
                boolean updated = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.TorteTro.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and status state from the bundle, reads
     * any autoplay track and starts getting the playlist. An expandable playlist is loaded
     * asynchronously through the manager. A plain one is built from the resource arrays and shown
     * at once. If the manager is already busy, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461433_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root declares, instead of giving it an
            // id from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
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

        listView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, which lets RecyclerView skip full relayouts when
        // the adapter changes.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // The app label's string id is read once and used later as the fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the loading dialog was open, which also counts as
            // pending track info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            // These three flags come back from the bundle, so a recreated activity keeps its
            // refresh state without asking the manager again.
            refreshBusy = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            trackIndexAfterPlaylistLoad = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playAfterPlaylistLoad = false;

        // Only one load or expansion is started at a time; while the manager is busy, the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio461433_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461433_track_types,
                    R.array.Audio461433_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                boolean firstStart = (!showingTrackInfo) && (!trackInfoPending);
                // A fresh start accepts a saved playlist up to one day old. When recreated with
                // the info dialog open or pending, 0 is passed as the maximum age.
                loadPlaylist(firstStart ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio461433/playlist_24";

                expander = expander.addTracks(this, R.array.Audio461433_track_files,
                        R.array.Audio461433_track_titles,
                        R.array.Audio461433_track_descriptions,
                        R.array.Audio461433_track_types);

                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flag is worked out again; with saved state it was
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461433_track_types,
                        R.array.Audio461433_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio461433_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme; onToolbarSwatchReady calls this again
        // once a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog in either way clears the flag, so it is not
                                // shown again after recreation.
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
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while loading stops the task and forgets the pending item, so a late
                // result cannot reopen the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio461433.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled, and otherwise removed.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is started now that the item is there.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshBusy) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        // The info task is cancelled so its listener does not touch dialogs after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461433");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, plus the
            // URI for remote items. Without a service track it comes from the playlist's current
            // item, and the app name is used when nothing else gave text.
            case R.id.share: {
                String trackInfo = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (trackInfo.length() > 0) {
                                trackInfo += " ";
                            }
                            trackInfo += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    trackInfo = describeTrack(track);
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the scroll index and player state are stored even if the
        // process is later killed.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
     * artist, album, year, status and description, each with its heading and separator, only when
     * that text is non-empty. For the loading dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // After the dialog is closed the flag is false, so a stale prepare call leaves the
                // view untouched.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle;
                    // An empty title is replaced by the track_has_no_title text instead of showing
                    // a blank line.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView svw = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (svw != null) {
                            // The scroll is posted because the description text has not been laid
                            // out yet when this runs; an immediate scrollTo would be clamped to
                            // the old content height.
                            svw.post(new Runnable() {
                                @Override
                                public void run() {
                                    svw.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_LOADING: {
                // Chooses the fetch by item type. A live stream uses TrackLoader when
                // isStatusChanged says the URL is new, and otherwise shows empty info at once. An
                // asset file uses AssetInfoTask, and anything else uses StreamInfoTask. Each path
                // returns early, and the task's listener later replaces the loading dialog.
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        if (isStatusChanged(pending.uri)) {
                            pendingItem = pending;
                            TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(pending, info);
                                }
                            };
                            TrackLoader task = new TrackLoader(shoutcastListener);
                            trackInfoTask = task;
                            task.execute(new String[]{pending.uri});
                            return;
                        }
                        showTrackInfo(pending, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = pending;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                            // The song title from the metadata wins; an empty one falls back to
                            // the playlist title.
                            trackInfoTitle = ((info.getSongTitle() != null) && (info.getSongTitle().length() > 0)) ? info.getSongTitle() : pending.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String fileName = pending.uri;
                            // Asset path is folder plus "/" plus file name; for example, folder
                            // "Audio461433/playlist_24" and file "a.mp3" give
                            // "Audio461433/playlist_24/a.mp3". An empty or null folder leaves the
                            // bare file name.
                            String folder = (playlist != null) ? playlist.folder : "Audio461433/playlist_24";
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pending, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(metadataListener);
                    trackInfoTask = task;
                    task.execute(new String[]{pending.uri});
                    return;
                }
                // No pending item, as after the fetch was already delivered, so the loading dialog
                // is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio461433.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Checks the shuffle submenu entry matching the current mode; any mode other than SEQUENTIAL
     * checks the on entry.
     */
    private void setMenuShuffleItemChecked(Menu menu) {
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null) {
            SubMenu subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry for the current mode; OFF and any unlisted mode check the
     * off entry.
     */
    private void setMenuRepeatItemChecked(Menu menu) {
        MenuItem mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            SubMenu subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setMenuShuffleItemChecked(menu);
        setMenuRepeatItemChecked(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code says which tone type was asked for, and the track comes from
     * pendingTrackIndex. Only a grant acts; the pending values are cleared afterwards on every
     * path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        final int ringtoneType;
        int trackIndex = 0;
        switch (requestCode) {
            case PERMISSION_FILE_SAVE_FOR_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                }
                break;
            }
            case PERMISSION_FILE_SAVE_FOR_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                }
                break;
            }
            case PERMISSION_FILE_SAVE_FOR_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneOrSound(trackIndex, ringtoneType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped activity: if the manager last expanded, the playlist is
        // expanded again; if it saved, the saved file is loaded with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461433_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
        // Marks that the activity is going away for a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is running, so onCreate can tell that the
        // loading dialog should continue.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is shown;
        // otherwise the last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View svw = trackInfoView.findViewById(R.id.scrollview);
                if (svw != null) {
                    trackInfoScrollY = svw.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshBusy);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type preference is read again on every start so changes made elsewhere apply.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent as player type 0 unless a bind is already done or in progress;
        // onServiceConnected then finishes the setup.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.TorteTro.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // clears the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TorteTro.Audio461433.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date from the service, or clears it while the service is not
        // yet connected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio461433_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and bar views are dropped so they are looked up again after the
        // activity returns.
        titleText = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no primary swatch, and the control bar keeps its color; the tint swatch is passed
     * on, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int tintSwatch) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintSwatch);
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
            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results of playlist manager requests. A loaded or expanded playlist replaces the
     * activity's playlist, takes the stored repeat and shuffle modes, is handed to the service,
     * shown and has its indicators updated. A playlist that could not be loaded leads to an
     * expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist, or has the one this activity showed until now, so only then is the new
                // playlist pushed.
                boolean myPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist collectionPlaylist = Audio461433_PlaylistManager.getCurrentPlaylist();
                if (collectionPlaylist != null) {
                    playlist = collectionPlaylist;
                    // Modes from preferences override those stored with the loaded playlist, so
                    // the user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (myPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // Paused playback of this playlist shows the blinking time again after the
                    // swap.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean myPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist collectionPlaylist = Audio461433_PlaylistManager.getCurrentPlaylist();
                if (collectionPlaylist != null) {
                    playlist = collectionPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (myPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio461433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio461433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name matches no
                    // constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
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
     * Turns player broadcasts into UI updates, but only while the service plays this activity's
     * playlist. State changes update the title, buttons, progress and blinking, and then redraw
     * the list. Position changes move the bar. Text changes set the title. Errors show their
     * message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateName;
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing : {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the progress is cleared, and any title other than no_track is
                    // blanked.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // updateSeekBar also restarts the once-a-second progress loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A new text that arrives while the
                // service is stopped blanks the title instead of showing it, unless the title
                // already reads no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the player and storage
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, because there is no constructor and doInBackground
         * reads the playlist and both services through it.
         */
        Audio461433 activity;

        /**
         * Runs one pass over the playlist and returns whether any cache entry changed. The loop
         * stops early when the task is cancelled. Without the player service only the downloaded
         * flags are fixed; with it, queued downloads are re-sent and playing states are matched to
         * the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean myPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Using an empty item when the service plays another playlist means no track
                    // here matches as current.
                    AudioItem playingItem = myPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentItem = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A track marked downloaded is unmarked if the cache cannot be
                                // used or its file is gone. A DOWNLOADED state without the flag
                                // becomes flagged when the file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only while connected, and only
                                // for downloadable tracks that are not live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!myPlaylist || !currentItem)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // untouched.
                            if (myPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Flag and file agree, so this track needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither flagged nor in the DOWNLOADED
                                        // state are left as they are.
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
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

        /**
         * The result is a Boolean from doInBackground; the list is redrawn only when a change was
         * made, the task was not cancelled and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && (activity.listView != null)) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
