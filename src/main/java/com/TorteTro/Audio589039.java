/*
 * Shows a playlist of audio tracks and drives a bound AudioService with play, pause, stop,
 * previous, next, shuffle and repeat controls. The playlist is built straight from resource arrays
 * or, when expandable, loaded or expanded by Audio589039_PlaylistManager. The manager answers with
 * local broadcasts, and PlaylistManagerReceiver then replaces the activity's playlist and hands it
 * to the service. Service state reaches the screen through the binder connection, a once-a-second
 * progress runnable and AudioServiceReceiver broadcasts, while shuffle and repeat modes are kept
 * in shared preferences and read before the playlist's own values. Binding and receiver
 * registration happen in onStart and are undone in onStop; track context menus set sounds, share
 * text, manage cache downloads and open a track info dialog filled by background fetch tasks.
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
 * Acts as PlaylistAdapter's listener, receiving track taps and building per-track context menus,
 * and handles clicks on its own player controls. Two managed dialog ids are used: 2 for the track
 * info dialog and 3 for the progress dialog shown while that info is fetched.
 */
public class Audio589039 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Every load, save and expand intent sent to the playlist manager carries this same file name,
     * so all three operations act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio589039_playlist.json";

    /**
     * These values are both context menu group ids and runtime permission request codes, which
     * lets onRequestPermissionsResult map a result back to the sound type. The other menu groups
     * (4, 6 and 11 to 19) are matched by literal numbers in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both icon colors start from the same literal and are replaced by applyThemeColors. The
     * secondary color falls back to the primary one when no toolbar theme resolves.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop. bindRequested
     * stops onStart and playTrack from issuing a second bindService while a bind is pending.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Runs on the main thread when the bind to AudioService completes. It reconciles the
     * activity's playlist with the service's, carries out any pending auto-play and syncs the seek
     * bar, buttons and mode indicators with the service state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. get() can yield null, which is
            // why the steps below check audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
            // reflect the service state as soon as the bind completes.
            refreshPlaybackUi();
            // A paused track of this playlist starts the current-time label blinking, the same
            // reaction as the Paused branch in AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            // A missing or empty service playlist receives the activity's playlist. When the
            // service already holds the same playlist by isSamePlaylist, the activity adopts the
            // service's instance instead, so both share the current index and player state, and
            // the adapter is pointed at it. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Auto-play requested through the launch intent can only run once the service
                // exists. The index and the flag are cleared afterwards so a later rebind does not
                // replay it. For example, an AutoPlayTrack extra of 3 plays index 3, then
                // autoPlayTrackIndex returns to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators use the effective modes, so values saved in preferences take priority
            // over the playlist's and the service's.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * All three receivers are created and registered in onStart, then unregistered and nulled in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each run of the blink runnable flips the current-time label between visible and invisible.
     * stopBlinking stops the timer and forces the label visible again, since a blink can end while
     * it is hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While the service plays, this runnable reads the playback position and reposts itself on the
     * seek bar after 1000 ms. Once isPlaying turns false the chain ends, and it restarts only when
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The label then shows 0:00
                // instead of a formatted -1, and ProgressBar clamps the progress to its minimum.
                if (pos == -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * When a cache service binds, it first selects the shared "audio_cache.dat" file and then
     * calls mergeAndDelete with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio589039_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the playback helper; cacheService keeps its last
            // reference.
            cacheServiceBound = false;
            playbackHelper = null;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Mirrors the last text passed to setTrackTitleText and survives recreation through the saved
     * state. refreshPlaybackUi and the receivers compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * autoPlayPending asks for track 0 once both the playlist and the service are ready.
     * autoPlayTrackIndex asks for a specific index, with -1 meaning none, and it is checked first
     * wherever both are tested.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    private AudioCacheApi playbackHelper;
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate both the creation of the context menu entries and the handling of the
     * selections, so a disabled action does nothing even if its item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    /**
     * -1 means not resolved yet. onCreate fills it once from AppInfo, and the share actions use it
     * for the app name fallback text.
     */
    int appNameId = -1;

    /**
     * Holds the display rotation read in onCreate.
     */
    private int lastRotation = -1;

    // Track Info Dialog
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * isNewHtml compares live stream URIs against this value. A stream whose URI equals it skips
     * the network fetch and shows empty info. The value is carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Holds the item whose info is requested, from the context menu choice until a result or
     * failure clears it. It is parceled into the saved state so a recreated activity restarts the
     * fetch and loads its playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Together with the strings below, holds the last track info dialog content so onPrepareDialog
     * can refill the dialog after a configuration change. The scroll offset is captured in
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfoDialog and a failed asset open clear it.
     */
    TrackInfoTask trackInfoTask;

    // Playlist expanding
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean isRetainingConfig;
    /**
     * Records a refresh animation request made before the options menu existed;
     * onCreateOptionsMenu replays it when the refresh item becomes available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView playlistView;
    /**
     * Null whenever the menu has no refresh item or has not been created yet, which
     * startRefreshAnimation checks.
     */
    private MenuItem refreshMenuItem;

    /**
     * Builds "title (album, artist, year)" with empty parts left out and the separators adjusted,
     * and appends the URI for remote items. The result is wrapped in the listening_to format
     * string. With title "Song", no album, artist "Band" and year "1999", the argument becomes
     * "Song (Band, 1999)". An item without a title contributes only its URI, and a null item
     * contributes the empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                nowPlaying = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended only when a title exists. Items without a title already use
                // their URI in the else branch, whatever their type.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the code either
     * shows a rationale dialog whose OK button requests it or requests it directly, with the menu
     * constant as the request code, and the answer arrives in onRequestPermissionsResult. If it is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String filePermissionMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        filePermissionMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionRequest, which was
                                        // set to ringtoneType on entry, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Audio589039.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu constant to the RingtoneManager type. An unknown value sets nothing,
            // but the pending state is still cleared.
            switch (ringtoneType) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * through. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers
     * pass 0 or 1000 * 60 * 60 * 24 = 86,400,000 ms (one day).
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.TorteTro.Audio589039.PlaylistManager.action.LOAD", null,
                this, Audio589039_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called with a fetch result. It posts to the main handler, which replaces progress dialog 3
     * with info dialog 2, and clears the task and pending item first. Album, artist and year come
     * from a file's metadata; for a live stream they are blanked, so those sections stay hidden.
     */
    void showTrackInfoDialog(AudioItem item, TrackInfo2 trackInfo) {
        // Both fields are cleared on the calling thread before posting, so the progress dialog's
        // cancel listener and onDestroy find no task to cancel once a result has arrived.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // tags is the fetched metadata only for non-live items with a result. Live
                    // streams and missing results use the shared empty TrackInfo2, so album,
                    // artist and year come out empty.
                    TrackInfo2 tags = ((trackInfo != null) && !item.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
                    // Compared by reference with the shared empty TrackInfo2. Either way a live
                    // stream's own title is used, with the stream's song title added below it
                    // after two line separators when one is present. Any other item uses its
                    // file's title when it has one.
                    if (item.type.isLiveStream() && (trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                item.title + newLine + newLine + trackInfo.getSongTitle() :
                                item.title;

                        // A nonzero status reads as online. The listener counts and the bitrate
                        // follow on separate lines, each formatted from its own string resource.
                        shoutcast = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoAlbum = tags.album;
                    trackInfoArtist = tags.artist;
                    trackInfoYear = tags.year;
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; onSaveInstanceState records the
                    // user's scroll offset later.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog 2 if it exists and calls
                    // onPrepareDialog, which copies the fields set above into its views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist, shuffling each
     * one on SHUFFLE. It then updates the indicator, saves the mode under PLAYLIST_MODE and shows
     * the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list can be the very instance adopted in onServiceConnected. The order
        // check keeps a list that already matches the freshly shuffled local order from being
        // shuffled again.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already has the local playlist's order
                if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Bookkeeping
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously. From then on getEffectiveShuffleMode returns this stored
        // value ahead of the playlist and service values.
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }

        // Show the mode that we set
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint. SEQUENTIAL resets the
     * drawable and takes the secondary tint. Any other value gets the plain icon with the
     * secondary tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch(mode) {
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by primary versus secondary tint. The color filter applied after the switch is
     * the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and the local playlist can be separate objects, so the mode is set on both
     * before the indicator and the REPEAT_MODE preference are updated. The toast is skipped when
     * the message is null or empty, as the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the local copy
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Bookkeeping
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }

        // Show the mode that we set
        if ((message != null) && (message.length()) > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. isPlaying is ANDed with isPlaylistPlaying,
     * so while the service plays a different playlist this screen still shows play. Both buttons
     * are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Returns true for a non-null URI that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null URI counts as new.
     */
    private boolean isNewHtml(String badHtml) {
        return (badHtml != null) && (!badHtml.equals(lastBadHtml));
    }

    /**
     * Explains the need for the system write-settings permission, then on OK opens the system
     * screen for this package with request code 50. onActivityResult resumes the chain with the
     * pending values stored here. Any other button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        String writePermissionMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                writePermissionMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast object is reused, so rapid toggles replace its text instead of queueing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null)  && (message.length() > 0)) {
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
     * A navColor of -1 makes the primary color come from the toolbar theme's primary text color,
     * and any other value is used as is. The secondary color is derived from the same theme.
     * Playback icons and time and title labels get the primary tint, the shuffle and repeat
     * indicators the secondary. onCreate calls this with -1 and onToolbarSwatchReady with the
     * swatch's text color.
     */
    private void applyThemeColors(int navColor) {
        // Find the appropriate icon color
        if (navColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = textColor;
            }
        } else {
            primaryIconColor = navColor;
        }

        // When toolbar_theme resolves to 0, the secondary color stays equal to the primary.
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryIconColor);
        }
        TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryIconColor);
        }
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators take the secondary tint here whatever the current mode is. The
        // mode-specific tint comes from updateShuffleIndicator and updateRepeatIndicator.
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * yields an item, that the item is not a live stream, and that a ringtone goes only to a
     * device with a phone. Each failure shows a long toast. On success the item, the playlist
     * folder and the type go to SetRingtoneService, which reports back by local broadcast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone;
                    // notification and alarm sounds are still allowed.
                    if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; onStop does not clear this cache.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local current index first, then takes the item from the adapter, so playlistView
     * must already exist. With an item and a service, it hands the playlist to the service, resets
     * the start position, turns auto-resume off and starts the play action with TRACK_INDEX. If
     * the service is not bound yet, the same intent is used to bind, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still keeps the
     * latest title.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Publishes a playlist carrying only the id, modes and owner through the manager's static
     * setLoadedPlaylist, then starts the EXPAND action with the four resource array ids. The
     * manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR, which stop the
     * refresh animation started here. The id must match the one onCreate uses for the
     * non-expandable playlist.
     */
    private void expandPlaylist() {
        Intent expander = new Intent(
                "com.TorteTro.Audio589039.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589039_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio589039/playlist_43";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio589039_PlaylistManager.setLoadedPlaylist(builder.build());

        // Tell the playlist manager where the track resources are
        expander.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589039_track_files);
        expander.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589039_track_titles);
        expander.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589039_track_descriptions);
        expander.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589039_track_types);
        expander.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expander.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expansion service
        startService(expander);

        // Visual feedback
        startRefreshAnimation();
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread; fetch callbacks
     * use it to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The first call attaches a PlaylistAdapter and later calls swap its playlist, then the saved
     * scroll position is restored. Auto-play is considered only when both the playlist and the
     * service exist. It starts only if the service is stopped, or paused on a different playlist,
     * so a paused track of this playlist is never restarted here.
     */
    private void refreshPlaylistView() {
        // Make sure we have a view
        if (playlistView == null) {
            return;
        }

        // Attach the adapter if necessary
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio589039));
        } else {
            // Just refresh the view
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Handle auto-play
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // The index request is cleared whether or not it played. For example, with the service
        // paused on this same playlist, index 2 is dropped without playing.
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            // Nothing was requested, so there is no flag to clear.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Since getSavedRepeatMode returns OFF by default whenever preferences are available, the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * As with the repeat mode, the saved value defaults to SEQUENTIAL, so the fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Holds the shuffle and repeat modes in a file named "com.TorteTro.AudioActivity", kept apart
     * from the getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs
                    .getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first item that saveListState stored, or to the top when nothing was stored.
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
     * Stores the first completely visible row, with -1 (no row fully visible) stored as 0,
     * together with the playlist's player state and current index. It runs in onPause and before a
     * manual refresh.
     */
    private void saveListState() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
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
     * True when the service holds the same playlist as this activity, whether or not audio is
     * sounding; the controls and AudioServiceReceiver rely on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Defaults to true when no TelephonyManager is available.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * created yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. When the service holds
     * this playlist, it enables seeking, sets the range to the duration, fills the title if none
     * is shown, writes both time labels, starts the progress loop while playing and updates the
     * buttons. Otherwise it resets the bar, labels and title to their idle values and stops
     * blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, nothing was shown
                    // yet, or the no_track placeholder is showing, so a text set by a broadcast is
                    // kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitleText(nowPlaying);
                    }
                    int pos = audioService.getCurrentPosition();
                    String formattedTime;
                    if (pos == -1) {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    } else {
                        seekBar.setProgress(pos);
                        formattedTime = TimeFormatter.format(pos);
                    }
                    setCurrentTimeText(formattedTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 means it is not known, and the total label shows 0:00.
                    if (duration != -1) {
                        formattedTime = TimeFormatter.format(duration);
                    } else {
                        formattedTime = "0:00";
                    }
                    setTotalTimeText(formattedTime);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only while it holds this
                // playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so any per-track playing state reflects the idle service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist must be handed to the manager's static slot before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.TorteTro.Audio589039.PlaylistManager.action.SAVE", null,
                this, Audio589039_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio589039_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs newPlaylist in the service. If the service already holds a list that differs by
     * isEqualTo, it returns unchanged unless that list is the same playlist as newPlaylist.
     * Otherwise it carries the current track over and copies the player state. In both receiver
     * calls the playlist field has already been replaced by newPlaylist, so the isEqualTo test
     * compares the service's list with the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.logState();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    // If the old index no longer points at the service's current item, that item
                    // is searched for in the new list, first as an item and then by URI. For
                    // example, old index 2 holding A while B plays makes the index B's position,
                    // say 5. A -1 result is not valid, so the new list keeps its own index.
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(
                            existingPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                // Fall back to matching by URI
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row without a position, are
     * ignored before the track plays and the event is logged.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String name = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio589039");
    }

    /**
     * Each menu item's id is the track position and its group id picks the action, which is how
     * onContextItemSelected decodes a selection. Track info is offered only when the item exists.
     * The ringtone entry also requires a device with a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589039_activity_title);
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

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and
     * the pending values survived, the flow continues with the storage permission step; otherwise
     * they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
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
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go through the service only while it holds this playlist. Otherwise they
     * just move the local index and redraw the list without playing. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String name = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio589039");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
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

    /**
     * The item id carries the track position, and an id of -1 goes to the base class. Groups 1 to
     * 3 set sounds, 4 shares, 6 shows track info, 11 downloads and then plays, 12 queues a
     * download, 13 cancels one, 14 and 15 play, 16 pauses, 17 stops, 18 restarts and resets the
     * cached size, and 19 deletes the track from the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The system write-settings grant is checked first. Without it the settings
                    // screen opens, and onActivityResult later continues into the storage
                    // permission check.
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    int resId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Falls back to a share text naming the app if the built text is
                            // empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent autoPlay = null;
                        // The two PendingIntents get distinct request codes from IdGenerator.
                        // Because PendingIntent matching ignores extras, equal codes would let one
                        // replace the other.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent(
                                "com.TorteTro.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589039_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                        }
                        // The play intent also carries a pending intent that loads this activity's
                        // saved playlist file, along with the playlist id and the manager's action
                        // prefix.
                        Intent managerIntent = Audio589039_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlay != null) {
                            // A bound cache service takes the download request directly; otherwise
                            // the same request, with the same auto-play PendingIntent, goes out as
                            // a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.TorteTro.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio589039");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false is
                        // sent instead.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent fallback = new Intent(
                                    "com.TorteTro.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            fallback.putExtra(
                                    "com.TorteTro.extra.FROM_URI",
                                    audioItem.uri);
                            fallback.putExtra(
                                    "com.TorteTro.extra.AUTOPLAY", false);
                            startService(fallback);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio589039");
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause applies only when the selected row is the current track of the
                    // playlist the service holds.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    // Stop is sent under the same condition as pause: the row must be the current
                    // track of the playlist the service holds.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // The current track is rewound to 0 and its cached size reset. For any other
                    // track only the cached size is reset, which needs a bound cache service. The
                    // list is redrawn only if something changed.
                    boolean needRefresh = false;
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent fallback = new Intent(
                                    "com.TorteTro.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            fallback.putExtra(
                                    "com.TorteTro.extra.FROM_URI",
                                    audioItem.uri);
                            startService(fallback);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Opening dialog 3 runs onPrepareDialog, which starts the fetch for the
                        // stored item.
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        // Every matched group reports the selection as consumed.
        return true;
    }

    /**
     * The music controls stub is inflated before the buttons are looked up and wired. The saved
     * state is then restored and the auto-play index read from the intent. Unless the manager is
     * busy, the playlist is either requested from the manager (when expandable) or built directly
     * from resource arrays. Volume keys, the ad, the rotation and the theme colors are set up
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bookkeeping
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title according to a predefined resource ID
        setToolbarTitle(R.string.Audio589039_activity_title);

        // Inflate the music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the player controls
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore saved state
        boolean configLoading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parceled pending item means a fetch was under way when the state was saved.
            configLoading = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any auto-play info from the intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate sets this flag, so only the index from the intent can trigger
        // auto-play here.
        autoPlayPending = false;

        // Expand / populate the playlist if necessary
        if (!Audio589039_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589039_track_types,
                    R.array.Audio589039_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age is passed while the track info dialog or its fetch must survive;
                // otherwise the age is 86,400,000 ms (one day).
                long maxAge = (showingTrackInfo || configLoading) ? 0L : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays,
                // under the same id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio589039/playlist_43";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio589039_track_files, R.array.Audio589039_track_titles, R.array.Audio589039_track_descriptions, R.array.Audio589039_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they come from the
            // restored state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio589039_track_types,
                        R.array.Audio589039_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio589039_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Bookkeeping
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Update colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog. Cancelling it cancels the fetch and removes the dialog, so the next
     * showDialog(3) builds a new one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    Audio589039.this.removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action with an icon, or removed when sharing is disabled. The
     * refresh item is kept only when needRefreshAction is set, and a remembered animation request
     * is replayed once it exists. Otherwise the item is removed and refreshMenuItem nulled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels any running fetch and drops the service reference; the unbind itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (audioService != null) {
            audioService = null;
        }
        super.onDestroy();
    }

    /**
     * The repeat items need a playlist, and are otherwise passed to the base class. The shuffle
     * items apply their mode but still report unhandled, so the base class sees them too. Refresh
     * saves the scroll position before expanding, so refreshPlaylistView can return to it. Share
     * prefers the service's now-playing text and falls back to the local current item, then to the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int menuItem = item.getItemId();
        switch (menuItem) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio589039");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    AudioItem audioItem;
                    nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared; only real now-playing text is
                    // wrapped in listening_to.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            default:
                isHandled = false;
                break;

        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        isRetainingConfig = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it writes the title, or track_has_no_title when the
     * title is empty. The artist, album, year, stream status and description sections each show
     * their heading, divider and text only when that value is non-empty, and are hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be limited by the old content height.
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
                break;
            // For dialog 3 the fetch is picked by item type. A live stream gets a TrackLoader
            // unless its URI equals lastBadHtml, in which case empty info is shown at once. An
            // asset is read through AssetInfoTask from its file descriptor. Anything else uses
            // StreamInfoTask. Without a pending item the dialog is removed.
            case 3:
                String trackUri;

                AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    TrackInfoTask.Listener handler;

                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            handler = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(
                                        TrackInfo2 trackInfo) {
                                    removeDialog(3);
                                    showTrackInfoDialog(pendingItem, trackInfo);
                                }
                            };
                            TrackLoader trackLoader = new TrackLoader(handler);
                            trackInfoTask = trackLoader;
                            trackLoader
                                    .execute(new String[]{pendingItem.uri});
                        } else if (pendingItem != null) {
                            showTrackInfoDialog(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        handler = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                removeDialog(3);
                                showTrackInfoDialog(pendingItem, trackInfo);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                            trackInfoTask = assetInfoTask;
                            try {
                                trackUri = pendingItem.uri;
                                // Asset paths are prefixed with the playlist folder. With folder
                                // "Audio589039/playlist_43" and URI "a.mp3" the path opened is
                                // "Audio589039/playlist_43/a.mp3"; a null or empty folder leaves
                                // the URI unchanged.
                                String audioFolder = (playlist != null) ? playlist.folder : "Audio589039/playlist_43";
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    trackUri = audioFolder + "/" + trackUri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(trackUri);
                                assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    Audio589039.this,
                                                    getString(
                                                            R.string.cannot_open_audio_file,
                                                            pendingItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask trackInfoTask = new StreamInfoTask(handler);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask
                                    .execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // The removal is posted so it runs after showDialog has finished showing the
                    // dialog being prepared.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes, so the menu
     * reflects saved preferences. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu
                        .findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the context menu constants, so each grant sets the matching sound type
     * for the stored track. The pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. The manager's stored status decides between
     * expanding again (EXPANDED) and reloading the saved file with a one-day max age (SAVED);
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Expand or reload the playlist depending on its status
            PlaylistStatus status = Audio589039_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is
     * captured only while the info dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the state of the various dialogs that might be open
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView
                    .findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save other state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and player type 0 unless a bind already exists
     * or is pending. It then registers the three receivers with LocalBroadcastManager, so only
     * broadcasts from within this app reach them. The closing refresh runs before the bind
     * completes; onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bookkeeping
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Initialize the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Initialize the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio589039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the playback UI (show current playback state)
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The sync
     * task is cancelled, the service unbound only if it was connected, and the receivers
     * unregistered. The cached title view and seek bar are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio589039_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ensure these get updated when necessary
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the text color goes to
     * applyThemeColors, where -1 again means a theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * maps the player state to the title, buttons, time label and blink state, then redraws the
     * list. The other actions update the position, the title or show an error message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlayerState state;
                String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitleText(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, except that the no_track placeholder is
                        // left in place.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                String nowPlaying = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any non-empty text
                // is replaced by an empty title unless no_track is showing. For example, "Song"
                // arriving after a stop blanks the title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitleText(status);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's static loaded playlist, keep the current effective
     * modes, pass it to the service and refresh the list and indicators. LOADED also saves the
     * playlist and refreshes the playback UI and the blink state. NOT_LOADED falls back to
     * expanding, and an ERROR broadcast with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, by comparing the service's list with the
                // old local playlist; an empty service also qualifies.
                boolean shouldSetPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                // The modes are read before the playlist is swapped and reapplied to the new one,
                // so loading a file does not change the shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode playlistMode = getEffectiveShuffleMode();
                Playlist playlist = Audio589039_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio589039.this.playlist = playlist;
                    Audio589039.this.playlist.repeatMode = repeatMode;
                    Audio589039.this.playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(Audio589039.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    savePlaylist();
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(Audio589039.this.playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for LOADED, this is decided against the old local playlist before it is
                // replaced.
                boolean shouldSetPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode playlistMode = getEffectiveShuffleMode();
                Playlist playlist = Audio589039_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio589039.this.playlist = playlist;
                    Audio589039.this.playlist.repeatMode = repeatMode;
                    Audio589039.this.playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(Audio589039.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(Audio589039.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio589039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.TorteTro.Audio589039.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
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
     * Runs in the background to reconcile cache entries for this playlist's tracks with the files
     * on disk and with the service's current track. It returns true when any entry changed, and
     * onPostExecute then redraws the list. The owner field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio589039 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Disk checks are made only while the cache can be used. When it cannot,
                // fileExists is false without looking at the disk, so cached entries are marked
                // uncached and DOWNLOADED entries are reset to NONE.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean dataActive = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // When the service holds another playlist, nowPlaying is AudioItem.empty() and
                    // playlistActive is false, so the status update for the current track below is
                    // skipped.
                    AudioItem nowPlaying = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameTrack(nowPlaying);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                // A downloaded flag whose file is missing is cleared. A DOWNLOADED
                                // state without the flag gets the flag when the file exists and is
                                // reset to NONE otherwise.
                                if (ci.downloaded) {
                                    boolean fileExists = cacheEnabled ? ((owner.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(ci.fileName))).exists())
                                            : false;
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled ? ((owner.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(ci.fileName))).exists())
                                            : false;
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries are queued again only while a data connection is
                                // active, and only for downloadable, non-live items.
                                if (dataActive && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistActive || !isPlaying)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips the
                            // update.
                            if (playlistActive && isPlaying) {
                                AudioCacheService service = owner.cacheService;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Entries whose files
                    // exist, and entries in other states, continue without counting as a change.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if (ci.downloaded) {
                                    boolean fileExists = cacheEnabled ? ((owner.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(ci.fileName))).exists()) : false;
                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled ? ((owner.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(owner.cacheService.getFilePath(ci.fileName))).exists()) : false;
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            // The result is unboxed from the Boolean doInBackground returned, and the list is
            // redrawn only when the task was not cancelled and changed something.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
