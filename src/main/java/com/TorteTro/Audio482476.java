/*
 * Runs an audio playlist screen: a list of tracks plus a play, pause, previous, next, shuffle and
 * repeat bar, driven by a bound AudioService that it commands through startService intents and
 * hears from through local broadcasts. The playlist is either built on the spot from resource
 * arrays or loaded, expanded and saved by Audio482476_PlaylistManager, which hands the Playlist
 * object back through a shared static slot and a broadcast. When the service already holds the
 * same playlist, the activity adopts the service's object so both share one current-track cursor.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so broadcast-driven updates arrive between those two calls. Context-menu actions
 * set ringtones through a write-settings and storage permission chain that parks its request in
 * pendingRequestType and pendingPosition, fetch track info into fields kept across recreation, and
 * drive AudioCacheService downloads.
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

import com.TorteTro.Playlist.RepeatMode;
import com.TorteTro.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click callback for the transport buttons and the two PlaylistAdapter callbacks,
 * so the adapter can report row taps and ask this activity to build each row's context menu.
 */
public class Audio482476 extends AndromoActivity
                             implements View.OnClickListener,
                                        PlaylistAdapter.TrackClickListener,
                                        PlaylistAdapter.ContextMenuListener {

    private static boolean sAutoResume = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the last swatch color from onToolbarSwatchReady; it keeps its default of 0 until a
     * swatch other than -1 arrives.
     */
    private int toolbarColor;

    int appNameId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * or settings answer; -1 means nothing is pending. Both are set together and cleared together,
     * and onActivityResult resumes only when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Starting colors for the tint; applyColorTheme, called at the end of onCreate, replaces both
     * before any view is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries and for the share action;
     * all start true, and each is checked both when its menu entry is built and again when it is
     * chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Service reference taken from the binder in audioConnection; null until the connection
     * arrives and again after onDestroy, which is why most callers test it first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection; while it is null, every cache action except cancel falls back
     * to a startService intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a non-null value means the receiver is currently registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both playlist and service exist; refreshList and
     * onServiceConnected consume it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Last text put into the title view; saved in the bundle and compared against the no_track
     * string to decide whether a new title may replace it.
     */
    String statusText;
    /**
     * True while the track info dialog is open; the OK button and cancel both clear it, and a
     * saved true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Vertical scroll offset of the track info dialog, saved on rotation and reapplied by
     * onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; showTrackInfo fills them, onPrepareDialog reads them, and all of
     * them are saved in and restored from the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is parcelled into the bundle so a fetch interrupted by
     * recreation counts as pending info in onCreate.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, kept so cancelling dialog 3 or onDestroy can stop it; showTrackInfo
     * clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and reset to null when the menu is
     * built without it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is true only for expandable playlists and
     * survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * onStop cancels and clears any task stored here, so a running sync never outlives the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi trackInfoHolder;
    /**
     * Phase of the blinking current-time label; BlinkTimer's runnable flips it on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * update the UI there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play, and it
     * is reset to -1 once used.
     */
    private int pendingAutoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are dropped here, so playTrack is never asked for one from a row tap.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        // Every play path logs this same Analytics event, with category "Audio" and action "Play".
        Analytics.logEvent("Audio", "Play", "Audio482476");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each menu item carries the track index as its item id and the action as its group id,
        // and onContextItemSelected decodes that pair; an index outside the playlist builds no
        // menu at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 asks for track info and is offered only when the item exists, because the
            // info flow reads that item.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the option and isCellularUnavailable() to be true, which
        // is the same condition setAsSound checks before it sets a ringtone.
        if (showRingtoneOption && isCellularUnavailable()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are non-empty in
     * parentheses, then the URI for remote items. For example, title "Rain", artist "Ann" and
     * album "Storms" give "Rain (Ann, Storms)". Without a title the URI alone is used, and a null
     * item leaves the text empty; the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String artist = null;
            String album = null;
            String year = null;
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String info = trackTitle;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches put ", " only between parts that are present, so an album
                // with nothing else gives "(Storms)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                            if (hasYear) {
                                info += ", " + year;
                            }
                        } else if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                // The separating space is added only when some text comes before the URI.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                description = info;
            } else {
                // A null or empty URI leaves the description as the empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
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
        // Code 50 is the request started by requestWriteSettingsAndSet. On return the access is
        // checked again with canWriteSettings: if granted, the stored type and track go on to the
        // storage-permission step; otherwise the pending pair is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingPosition != -1) {
                        setAsSoundWithPermission(pendingRequestType, pendingPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        // super runs for every code, so the base activity still receives results for requests it
        // started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play hands this activity's playlist to the service and starts from position 0 at the
        // playlist's current index, or at index 0 when there is no playlist. The command is sent
        // with startService, so the service is started and not only bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio482476");
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop go to the service only when it is bound; without it the tap does
            // nothing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing this playlist, it moves the track itself. Otherwise only
            // the local cursor moves and the list is redrawn to show the new current row, and no
            // audio is started.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast for the new mode.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids hold the track index set by onCreateTrackContextMenu; -1 marks items that are
        // not track actions, and those go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Groups 1 to 3 pass their request type straight on. Without write-settings access the
        // user is asked to grant it first, and the type and track are stored for the answer.
        if (group == 1) {
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsAndSet(1, position);
                }
            }
        } else if (group == 2) {
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsAndSet(2, position);
                }
            }
        } else if (group == 3) {
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsAndSet(3, position);
                }
            }
        } else if (group == 4) {
            // Share sends the describeTrack text for the chosen row as plain text through
            // ACTION_SEND; a missing playlist or item shows an error toast and sends nothing.
            if (showShareOption) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String info = describeTrack(audioItem);
                        if (info.length() == 0) {
                            info = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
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
        } else if (group == 6) {
            // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
            // fetch for gettingTrackItem.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }
        } else if (group == 11) {
            // Download the track and start playing it once the download is done.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only downloadable items that are not live streams are fetched.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, so intents
                    // built for different tracks do not resolve to one shared PendingIntent that
                    // keeps the first intent's extras.
                    int autoPlayIntentRequestCode = IdGenerator.next();
                    Playlist current = playlist;
                    String trackTitle = audioItem.title;
                    // The play intent targets AudioService directly and carries the track index,
                    // player type 0, the playlist id and the manager prefix, so the service can
                    // start the track when the download ends.
                    Intent autoPlayIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    if (current != null) {
                        autoPlayIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", current.id);
                    }

                    String playlistManagerPrefix = Audio482476_PlaylistManager.getPrefix();
                    autoPlayIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                    }

                    // The load intent for the playlist file travels with it as a PendingIntent
                    // extra.
                    Intent loadIntent = Audio482476_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE_NAME);
                    autoPlayIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, autoPlayIntent, 0);

                    // A null PendingIntent means nothing could be scheduled, so an error toast is
                    // shown and no download starts.
                    if (autoPlayPendingIntent != null) {
                        // The bound cache service is called directly; before it is bound, the same
                        // request is sent as a DOWNLOAD intent carrying the autoplay flag and the
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio482476");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (group == 12) {
            // Group 12 downloads without auto-play, either through the bound service's queue or
            // through a DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
            }
        } else if (group == 13) {
            // Cancelling needs the bound cache service; without it, the choice is consumed and
            // nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (group == 14 || group == 15) {
            // Groups 14 and 15 both play the chosen track and log the same event.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio482476");
        } else if (group == 16) {
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; startPosition is reset and auto-resume turned off before the command
            // is sent.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (group == 17) {
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (group == 18) {
            // For the service's current track, playback is rewound to 0 and the cached size reset
            // to 0; for any other track only the cached size is reset, and only if the cache
            // service is bound. hadError records that something was reset, and only then is the
            // list redrawn.
            if (audioService != null && playlist != null) {
                boolean hadError = false;
                boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isTrackPlaying && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(position), 0);
                    }
                    hadError = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setSize(playlist.getUri(position), 0);
                    hadError = true;
                }
                if (hadError) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (group == 19) {
            // Group 19 removes the item from the cache, through the bound service or through a
            // DELETE intent.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    }
                }
            }
        } else {
            // Unknown groups go to the base class; every handled group returns true even when its
            // checks stopped it from acting.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482476_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub so it takes
        // no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
            // instead of replacing it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already cached and is wired to onClick; missing
        // views are skipped without error.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist; it gets a fixed size and a linear layout manager here, and the
        // adapter is attached later in refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been resolved yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when a track info fetch was in progress at save time; it forces a maximum playlist
        // age of 0 below.
        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote, so the keys must match it exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, so the bar is not blank until the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh entry and its
            // progress state after recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" names a track to play once both playlist and service are ready;
            // refreshList and onServiceConnected consume it, whichever finds both ready first.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is either requested from it or built here; when
        // it is busy loading or expanding, its broadcast will deliver the playlist instead.
        if (!Audio482476_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482476_track_types, R.array.Audio482476_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is shown or pending; otherwise it
                // is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAge = (showingTrackInfo || needTrackInfo) ? 0 : MillisecondsInADay;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, with the saved shuffle and repeat modes, and attached to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // With 40 expected items the id becomes "Audio482476/playlist_40".
                // `expandPlaylist` uses the same id.
                expander.id = "Audio482476/playlist_" + Audio482476.ExpectedPlaylistItemCount;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Audio482476_track_files, R.array.Audio482476_track_titles, R.array.Audio482476_track_descriptions, R.array.Audio482476_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio482476_track_types, R.array.Audio482476_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh progress, deferred until the menu
            // exists if needed.
            if (Audio482476_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // The display rotation is read once here and stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs use the managed showDialog API: id 2 is the track info dialog and id 3 the
        // progress shown while info is fetched. Each is created once and reused until
        // removeDialog, while onPrepareDialog runs on every show.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
                // shown and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not reopened after recreation.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch, drops its item and removes the dialog; it
                // acts only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        // The share item is always shown on the bar with the share icon, or removed when the share
        // action is turned off.
        if (showShareAction) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. Keeping a reference lets
        // showRefreshProgress expand its action view, and a progress request made before the menu
        // existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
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
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and its item dropped before the base class is destroyed, and the
        // service reference is cleared.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, because the list is rebuilt when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio482476");
                success = true;
                break;
            }

            case R.id.share: {
                String info = "";
                // Share prefers what the service is playing, skipping the no_track text and adding
                // the URI for remote items. Otherwise it describes the playlist's current item,
                // and as a last resort it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                startActivity(intent);

                success = true;
                break;
            }

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }

            // The shuffle choices leave success false, so after the mode is set the base class
            // also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat choices act only when a playlist exists; without one, the item goes
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            }

            case R.id.stop: {
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            }
        }
        // Anything not handled here, or handled without success, is passed to the base class.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and play state are saved on every pause, so restoreListPosition
        // finds them when the list is rebuilt.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every field with text shows its heading, divider line and value; a null or empty field
        // hides all three, so the dialog shows only the data present. The title falls back to the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is set, restoring
                        // trackInfoScrollY, which is 0 for a new dialog and the saved offset after
                        // recreation.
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for gettingTrackItem; showTrackInfo later removes dialog 3
            // and opens dialog 2. With no item, an error toast is posted instead.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only if its URI differs from lastBadHtml, the last
                    // stream that returned no info; asking again for that same stream shows empty
                    // info at once. The callback records each failed URI there.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if (info == null || info == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                        info = TrackInfo2.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                        TrackLoader loader = new TrackLoader(taskCallback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                    // Assets are read through a file descriptor opened from the app's assets;
                    // other items are fetched from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor assetFileDescriptor;
                            String filepath = item.uri;
                            // `playlist` may still be loading here; its key then gives the folder.
                            // A non-empty folder is put in front
                            // of the asset path, for example folder "sounds" and uri "rain.mp3"
                            // give "sounds/rain.mp3".
                            String playlistName = (playlist != null) ? playlist.folder
                                    : "Audio482476/playlist_" + Audio482476.ExpectedPlaylistItemCount;
                            if (playlistName != null && !"".equals(playlistName)) {
                                filepath = playlistName + "/" + filepath;
                            }
                            // openFd works only for assets stored uncompressed; an IOException
                            // clears the fetch state and posts an error toast.
                            assetFileDescriptor = getAssets().openFd(filepath);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = getString(R.string.error_message_format, getString(R.string.error_getting_track_info));
                                            Toast.makeText(Audio482476.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.error_getting_track_info);
                                Toast.makeText(Audio482476.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode, so the checked item
        // follows changes made with the buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Repeat starts at the OFF entry and switches only for ONE_TRACK or ALL_TRACKS.
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the request types passed in setAsSoundWithPermission, and the
        // track comes from pendingPosition. For example, a granted notification request for track
        // 5 calls setAsSound(5, TYPE_NOTIFICATION).
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, granted or not, so a later result cannot
        // reuse it.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: expanded again if the manager's status is
        // EXPANDED, or reloaded with a one-day maximum age if it is SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio482476_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MillisecondsInADay);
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
        // The flag stays true until the next onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so onCreate can tell a pending fetch
        // from none.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // nothing is written and onCreate restores 0.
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

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 0, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent
        // inside this app reach it; onStop unregisters and nulls each one, so the next onStart
        // registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TorteTro.Audio482476.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the bar in line with the service; before the connection arrives it shows the
        // stopped state.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save or an expansion is already
        // in progress.
        if (playlistExpandable) {
            if (!Audio482476_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync is cancelled before the service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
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

        // Cleared so updateSeekBar and setTrackTitle look the views up again; with seekBar null,
        // progressRunnable stops posting itself.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any deferred progress request.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // -1 means there is no swatch; otherwise the controls bar takes the swatch color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // applyColorTheme runs even without a swatch; a defaultColor of -1 makes it read the theme
        // color.
        applyColorTheme(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * True when the service is bound and holds the same playlist as this activity, whatever its
     * play state; many UI updates and all service broadcasts are ignored unless this holds.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int.
     */
    private static final int MillisecondsInADay = 1000 * 60 * 60 * 24;

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.TorteTro.Audio482476.PlaylistManager.action.LOAD", null, this, Audio482476_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", Audio482476.PLAYLIST_FILE_NAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist object is placed in the manager's static shared slot before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio482476.PlaylistManager.action.SAVE", null, this, Audio482476_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", Audio482476.PLAYLIST_FILE_NAME);
        Audio482476_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with the same id and modes as onCreate does but without calling addTracks,
     * places it in the manager's shared slot and asks the manager to fill it from the resource
     * arrays and save the result; PLAYLIST_EXPANDED later hands it back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio482476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482476_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio482476/playlist_" + Audio482476.ExpectedPlaylistItemCount;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist targetPlaylist = expander.build();
        Audio482476_PlaylistManager.setSharedPlaylist(targetPlaylist);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482476_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482476_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482476_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482476_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", Audio482476.PLAYLIST_FILE_NAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * File name used for every load, save and expand request, so all of them work on the same
     * saved playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio482476_playlist.json";
    /**
     * Part of the playlist id, which becomes "Audio482476/playlist_40".
     */
    private static final int ExpectedPlaylistItemCount = 40;
    /**
     * Attaches or updates the adapter, restores the scroll position and then consumes any pending
     * auto-play, but only once both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio482476));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isNewPlaylist = playlist.isSamePlaylist(audioServicePlaylist);

                // Auto-play starts when the service is stopped, or when it is paused while holding
                // a different playlist (isNewPlaylist false); in every case the request is then
                // consumed.
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !isNewPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isNewPlaylist = playlist.isSamePlaylist(audioServicePlaylist);

                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !isNewPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing saved index scrolls to position 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // The current track and player state are saved only when a playlist exists.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the repeat mode from the saved preference first, then the playlist, then the
     * service, then OFF; since the preference read defaults to OFF, the fallbacks apply only when
     * getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Resolves shuffle in the same order as repeat, ending at SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the request, then checks storage permission. With it, the sound is set at once and
     * the request cleared; without it, the system prompt is shown, after a rationale dialog when
     * the platform asks for one.
     */
    private void setAsSoundWithPermission(int type, int itemPosition) {
        pendingRequestType = type;
        pendingPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // On this path the request code is pendingRequestType, read
                                    // when the button is pressed; the negative button, any other
                                    // button and cancel drop the request.
                                    ActivityCompat.requestPermissions(Audio482476.this,
                                                                      new String[] { permission }, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    pendingRequestType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingPosition = -1;
                        }
                    };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Without a rationale, the request code is the type itself, which
                // onRequestPermissionsResult maps back to a sound type.
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this,
                                                  new String[] { permission }, type);
            }
        } else {
            // The request type (1, 2, 3) maps to ringtone, notification and alarm sound.
            switch (type) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending pair is cleared after a direct set, so later results find nothing
            // pending.
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings page; OK starts it
     * with request code 50, and any other answer drops the request.
     */
    private void requestWriteSettingsAndSet(int type, final int itemPosition) {
        pendingRequestType = type;
        pendingPosition = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI opens the page for this app's own package.
                            intent.setData(Uri.parse("package:com.TorteTro"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
            };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener that tells them apart by the button code; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Turns a fetch result into the dialog texts and opens dialog 2; the UI work is posted to the
     * main-thread handler, so callers on any thread can use it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared at once, before the posted UI work runs.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // tags is the fetched info only for items that are not live streams; live
                        // streams take artist, album and year from empty info.
                        TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
                        // An item that is not a live stream shows its file metadata and no stream
                        // block.
                        if (info == null || info == TrackInfo2.empty() || !item.type.isLiveStream()) {
                            trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                            trackInfoShoutcast = "";
                        } else {
                            String newLine = System.getProperty("line.separator");
                            // A live stream with a song title shows the item title, two line
                            // separators and the song title; the status block lists listeners and
                            // bitrate, and a status other than 0 reads as online.
                            trackInfoTitle = ((info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title);
                            StringBuilder sb = new StringBuilder();
                            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                            sb.append(newLine).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                            sb.append(newLine).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                            sb.append(newLine).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                            sb.append(newLine).append(getString(R.string.metadata_bitrate, info.bitrate));
                            trackInfoShoutcast = sb.toString();
                        }
                        trackInfoArtist = tags.artist;
                        trackInfoAlbum = tags.album;
                        trackInfoYear = tags.year;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Resolves the primary color from the theme when given -1, or uses the given color, derives
     * the secondary color from the toolbar theme, and tints the controls: buttons, title and times
     * in primary, and the shuffle and repeat indicators in secondary.
     */
    private void applyColorTheme(int colorTheme) {
        if (colorTheme == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = colorTheme;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(primaryColor);
        }
    }

    /**
     * Checks the conditions in order, external storage mounted, a valid item, not a live stream,
     * and for ringtones that isCellularUnavailable() is true, and shows a toast for the first one
     * that fails; otherwise it starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setAsSound(int itemPosition, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone is refused with the ringtone-on-wifi message when
                // isCellularUnavailable() is false; notification and alarm sounds are not
                // affected.
                if (!isCellularUnavailable()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when there is no TelephonyManager, or when the device reports a phone type
     * other than PHONE_TYPE_NONE.
     */
    private boolean isCellularUnavailable() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no activity playlist or
                // its order differs from the activity's; when both already have the same order it
                // is left as it is.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes the mode before returning, so readSavedShuffleMode sees it at once.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the indicator with the primary color; any other mode restores the plain
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
     * color; OFF uses the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself and on this activity's playlist, then
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The default name is SEQUENTIAL, so the result is null only when getPrefs returns null; a
     * stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same rules as the shuffle read, with OFF as the default.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * One Toast is reused and given new text, so quick taps update the shown message; null or
     * empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved and
     * restored.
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

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then hands the playlist to the service and sends play for that
     * index with auto-resume off and start position 0.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so a null adapter or an index for which it returns
        // null means nothing is sent to the service.
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", track);

            startService(intent);

            // Clearing the cached view makes updateSeekBar fetch the new now-playing text instead
            // of keeping the old title.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected updates the bar; otherwise the bar is updated now.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Without the menu item, progressWhenReady stays true so onCreateOptionsMenu can show the
     * progress later; with it, the action view expands and the flag is cleared.
     */
    private void showRefreshProgress() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI always counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The last live-stream URI whose info fetch came back empty; volatile so a write made on one
     * thread is seen on others.
     */
    volatile String lastBadHtml;

    // Hands the freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.logState();
                // Index repair runs only when the service's playlist differs from this activity's
                // by isEqualTo; a service playlist that is not the same playlist by isSamePlaylist
                // makes the method return without handing anything over.
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it points at the item the
                    // service reports playing; otherwise that item is searched in the new list,
                    // first with indexOf and then by URI, and a -1 result is not applied.
                    int currentPlayingTrack = currentServicePlaylist.getCurrentIndex();
                    if (currentPlayingTrack == -1 ||
                        !AudioItem.areSame(currentServicePlaylist.getItem(currentPlayingTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPlayingTrack = targetPlaylist.indexOf(currentTrack);
                            if (currentPlayingTrack == -1) {
                                currentPlayingTrack = targetPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPlayingTrack = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(currentPlayingTrack)) {
                        targetPlaylist.setCurrentIndex(currentPlayingTrack);
                    }
                }
                // The service's player state is copied to the new list, so its saved state matches
                // the service.
                targetPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service holds no playlist yet.
            audioService.setPlaylist(targetPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Connection to AudioService: on connect it stores the service, refreshes the bar, settles
     * which Playlist object both sides use and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and its serviceRef read; later steps test
                // audioService for null before use.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                audioServiceBound = true;

                updateSeekBar();
                // Paused playback of this playlist restarts the blinking time display.
                if (audioService != null && isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }

                // A service with no playlist, or an empty one, gets this playlist without
                // auto-resume. A service already holding the same playlist becomes the source: the
                // activity and the adapter switch to its object, so both share one cursor.
                if (playlist != null && audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                    // A pending track wins over the plain auto-play flag, and both are consumed
                    // here.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The indicators are redrawn at the end, because the mode getters can now fall
                // back to the service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last reference.
                audioServiceBound = false;
            }
        };

    /**
     * On connect it names audio_cache.dat as the cache, then calls mergeAndDelete with this
     * activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio482476_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // trackInfoHolder is cleared together with the bound flag.
                cacheServiceBound = false;
                trackInfoHolder = null;
            }
        };

    /**
     * Each tick shows the time label when timeVisible is true and hides it otherwise, then flips
     * the flag, so the text alternates on every tick; nothing happens until the label has been
     * looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    int visibility = (timeVisible)
                        ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });

    /**
     * Moves the seek bar and time label once per second while playing; it posts itself again only
     * while isPlaying() holds, so pausing or a null seekBar ends the loop. A position of -1 goes
     * to the bar as is but is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int secs = audioService.getCurrentPosition();

                        if (secs != -1) {
                            seekBar.setProgress(secs);
                            String timeString = TimeFormatter.format(secs);
                            setCurrentTime(timeString);
                        } else {
                            seekBar.setProgress(secs);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Reconciles cache entries for every item of the activity's playlist with the files on disk
     * and with the service's play state, in the background. activity must be set before execute,
     * and the result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio482476 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With cacheEnabled false no file counts as present, so every downloaded entry is
                // marked not downloaded; cacheDownloadEnabled only controls re-queuing.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean cacheDownloadEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When this is not the service's playlist, AudioItem.empty() is compared
                    // instead of the service's item.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            // An entry flagged as downloaded whose file is missing, or whose file
                            // name is empty, loses the flag.
                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                if (cacheItem.downloaded == true) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fileUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry whose state is DOWNLOADED but whose flag is not set
                                    // is fixed either way: it becomes NONE when the file is
                                    // missing, or gets the flag when the file exists.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean setToNone = true;

                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                    File file = new File(filePath);
                                                    if (file.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            setToNone = false;
                                        }

                                        if (setToNone) {
                                            activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setDownloaded(fileUri, true);
                                        }
                                        changed = true;
                                    }
                                }

                                // Queued entries are sent to the download queue again when
                                // connected; otherwise an entry marked PLAYING or STREAMING that
                                // is not the service's current item becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (cacheDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item's entry takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged in any
                            // other state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setStatus(fileUri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the download flags and DOWNLOADED states are
                    // reconciled; play states are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                if (cacheItem.downloaded == true) {
                                    boolean setToNone = true;

                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        setToNone = false;
                                    }

                                    if (setToNone) {
                                        activity.audioCacheService.setDownloaded(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean setToNone = true;

                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (fileExists) {
                                        setToNone = false;
                                    }

                                    if (setToNone) {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(fileUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the seek bar and fills it from the service when this playlist is the service's:
     * range from the duration, position, times, title and the once-per-second update. Otherwise it
     * shows the stopped state with zeros and the no_track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalLength = audioService.getDuration();
                    seekBar.setMax(totalLength);
                    // The title is refreshed from the service only when no title view is cached,
                    // no text is set, or the no_track text shows, so an error message set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int secs = audioService.getCurrentPosition();

                    // -1 means no position yet, and the bar and label show 0.
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        String timeString = TimeFormatter.format(secs);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    secs = audioService.getDuration();
                    if (secs != -1) {
                        String timeString = TimeFormatter.format(secs);
                        setTotalTime(timeString);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call; dragging seeks only while this playlist
                // is the service's, but the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled and the blink stopped, and the list redrawn so no row shows
                // as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink is stopped only once the time view is known, and the label is then left visible.
     */
    private void stopBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * At most one of play and pause is visible: pause only while the service is playing this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isCurrentPlaylistPlaying()) ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the service's state, position, now-playing text and error broadcasts, all dropped
     * unless this playlist is the one the service holds.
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

                // The broadcast must carry a state name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again; a
                    // shown title other than no_track is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Every state change redraws the list, so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track, and a new text that arrives while
                // the service is stopped and a title is already shown is replaced by "".
                String trackTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // An error message is shown in the title line, where updateSeekBar will not
                // overwrite it.
                String trackTitle = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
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

    /**
     * Takes the Playlist object the manager placed in its shared slot after a load or an
     * expansion, applies the saved modes, hands it to the service and refreshes the list; a failed
     * load triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or holds the same one as the old activity playlist.
                boolean currentPlaylistIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist matchingPlaylist = Audio482476_PlaylistManager.getSharedPlaylist();

                if (matchingPlaylist != null) {
                    playlist = matchingPlaylist;

                    // Saved modes are applied to the new object, so a reload does not reset the
                    // user's shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    // A service that was on the old playlist, or had none, gets the new object so
                    // both share it.
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist leads to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but with no savePlaylist call, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean currentPlaylistIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist matchingPlaylist = Audio482476_PlaylistManager.getSharedPlaylist();

                if (matchingPlaylist != null) {
                    playlist = matchingPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when the shared slot held no playlist.
                hideRefreshProgress();
            } else if ("com.TorteTro.Audio482476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio482476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING changes the UI, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
}
