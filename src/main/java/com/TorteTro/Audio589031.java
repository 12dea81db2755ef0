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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons. It is also the track click and
 * context menu listener that refreshList hands to PlaylistAdapter, so row taps land in
 * onTrackClick and long presses build menus in onCreateTrackContextMenu.
 */
public class Audio589031 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Identity of this screen's playlist. isSamePlaylist comparisons against the service's playlist
     * decide whether the controls drive the service or only the local selection.
     */
    private static final String PLAYLIST_ID = "Audio589031/playlist_14";
    /**
     * The same file name goes with the playlist manager's save, load and expand requests and with
     * the reload intent attached to auto-play downloads, so each of them reads and writes one
     * stored playlist.
     */
    private static final String LATEST_PLAYLIST_FILENAME = "Audio589031_playlist.json";
    /**
     * Once the cache service binds, this shared cache is selected first and then the per-screen
     * cache named below is merged into it and deleted, in that order.
     */
    private static final String AUDIO_CACHE_DATABASE = "audio_cache.dat";
    private static final String AUDIO_CACHE = "Audio589031_cache.dat";

    private static final int TITLE_ID = R.string.Audio589031_activity_title;

    /**
     * Repeat and shuffle modes live in this named preferences file, so every screen that opens the
     * same name sees them. The list scroll position, player state and current track go to
     * getPreferences instead, which is private to this activity.
     */
    private static final String PREFS_NAME = "com.TorteTro.AudioActivity";

    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Keys for the instance state bundle; onSaveInstanceState writes each of them and onCreate
     * reads them back after the activity is recreated.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Action labels passed to Analytics.logEvent for play taps and refresh requests.
     */
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";

    /**
     * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog, and
     * every later show goes through onPrepareDialog, which fills the info dialog or starts the
     * fetch behind the progress dialog.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen launched by
     * requestWriteSettingsPermission; onActivityResult matches it to resume the pending sound
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes travel through both permission steps and finally pick the RingtoneManager type:
     * 1 ringtone, 2 notification sound, 3 alarm sound.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, sent to the playlist manager as
     * the max age of a stored playlist.
     */
    private static final long MAX_PLAYLIST_CACHE_AGE = 24L * 60 * 60 * 1000;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch and painted onto the music controls background.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected, which only clears serviceBound, so every use tests this reference for
     * null rather than the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in the bundle and restored by a posted
     * scrollTo once the description is set; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is saved in the bundle, so after recreation
     * onCreate treats info as being restored and the progress dialog starts the fetch again.
     * showTrackInfo, the progress dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared against in isNewTrackInfo: a live stream whose uri equals it skips the network
     * fetch and shows empty info. Volatile because task threads may touch it; it is also saved in
     * the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built directly from
     * the resource arrays. It decides loading in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the service exist. refreshList and
     * onServiceConnected honour it only when no specific autoPlayTrack is set.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner when it finds this set, and hideRefreshProgress
     * clears it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it. onCreate sets it
     * whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog leaves the dialog's views untouched when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo once, and share texts use the app
     * name it points to when a track gives no title.
     */
    int appNameId = -1;
    /**
     * Both hold -1 when no sound request is pending. They carry the chosen type and track across
     * the write-settings screen, the rationale dialog and the permission prompt, and every end of
     * that flow resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = ~0x20000000;
    private int inactiveColor = ~0x20000000;
    /**
     * serviceBound is set only once the connection succeeds, while bindRequested is set as soon as
     * bindService is called; together they keep onStart from binding again while a bind is still
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu actions. onCreateTrackContextMenu only adds entries whose
     * switch is on, and onContextItemSelected checks them again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Which way the next blink tick turns the current time label.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AUTO_PLAY_TRACK_KEY extra, -1 when absent. It is
     * played once the service connects or the list is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist and the service can arrive in either order, so the same reconciliation and
     * auto-play rules also run in refreshList and in PlaylistManagerReceiver.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; get() may return null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar, times and title are brought in line with the service before the
            // playlists are reconciled.
            updateTrackUi();

            // A service paused on this screen's playlist restarts the blinking current time, so
            // the paused look comes back after a rebind.
            boolean paused = (audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlayerState.Paused);

            if (paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist remotePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list with the same identity, this
                // screen adopts the service's instance, keeping its current index and state, and
                // re-points the adapter at it. If the service has none or an empty one, it is
                // given this screen's list. A non-empty list of another identity is left alone.
                if ((remotePlaylist != null) && (remotePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(remotePlaylist)) {
                        playlist = remotePlaylist;
                        // Playback restarts from the beginning of a track and does not resume on
                        // its own after this hand-over.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(remotePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the intent wins over a pending request for the first track;
                // both are cleared after use so each fires once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The mode lookups can fall back to playlist or service values, so the indicators are
            // redrawn once both are known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache must be selected before the per-screen cache is merged into it and
            // removed.
            cacheService.selectCache(AUDIO_CACHE_DATABASE);
            cacheService.mergeAndDelete(AUDIO_CACHE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its value on a lost connection; isCachedFileAvailable and the
            // context menu actions test cacheService itself, not cacheBound.
            cacheBound = false;
            cacheClient = null;
        }
    };

    // toggles the current time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop; updateTrackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "audio_event" by lower-casing the fixed prefix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. With a title, the non-empty album, artist and year follow
     * in parentheses in that order, separated by commas; for example title "Song", artist "Band",
     * year "1999" and no album give "Song (Band, 1999)". A remote item then gets a space and its
     * uri. Without a title the uri alone is used, or nothing. The result is wrapped in the
     * listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                trackTitle = itemTitle;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Remote tracks carry their uri so the shared text points at the stream or file.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // Even an empty title still passes through the listening_to format, so callers receive
        // that format's text around it.
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as the recycler's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", EVENT_ACTION_PLAY, "Audio589031");
    }

    /**
     * Menu entries encode the action as the group id and the track position as the item id;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share. Nothing is added for a null playlist or an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int clickedPosition) {
        if ((playlist != null) && playlist.isValidIndex(clickedPosition)) {
            AudioItem selectedItem = playlist.getItem(clickedPosition);

            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, clickedPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is only offered where isPhone reports telephony; the other sounds do not
            // need it.
            if (ringtoneAllowed && isPhone()) {
                contextMenu.add(1, clickedPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, clickedPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, clickedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, clickedPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of this screen's possible parents, read from a resource array for
        // AndromoActivity's navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(TITLE_ID);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Passes a fixed "material" label to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the pending
        // request moves on to the storage permission step with the saved type and track; otherwise
        // the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                if ((permissionRequestCode != -1) && (pendingItemPosition != -1)) {
                    requestRingtonePermission(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, after the write-settings check has passed. Without storage
     * permission it either shows a rationale dialog whose OK starts the system prompt, or starts
     * the prompt directly; the answer comes back in onRequestPermissionsResult, which reads the
     * stored position. With permission already granted the sound is set at once and the pending
     * state is cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // Stored first, because the dialog listeners and onRequestPermissionsResult read the
        // fields rather than these arguments.
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the stored code, which equals requestCode unless
                                    // another request has replaced it meanwhile.
                                    ActivityCompat.requestPermissions(Audio589031.this, new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, permissionRequestCode);
                                    break;
                                }

                                // Cancel and any other button drop the pending request, as does
                                // dismissing the dialog through the cancel listener below.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    permissionRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                            }

                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state.
            switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
            }

            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index and item, not
     * a live stream, and a telephony device when the type is a ringtone. Each failure shows a long
     * toast naming the reason; only when all pass does SetRingtoneService get the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no fixed file, so every sound type is refused with the
                    // type name in the message.
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than ringtone, notification
                        // and alarm, so only those three may reach this method.
                        String typeName = getRingtoneTypeName(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop only act through the service and do nothing until it is bound. Previous
     * and next go to the service only when its playlist is this one; otherwise they move this
     * list's selection and redraw the rows, and without a playlist they show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first and then
                    // starts from the playlist's current index, or index 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is what every start and play intent from this screen sends.
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", EVENT_ACTION_PLAY, "Audio589031");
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffled; any mode other than SEQUENTIAL
                // turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action, as set when the menu was
     * built. Groups 1 to 3 start the sound flow and 4 shares. The nested switch covers track info
     * (6), cached download with auto-play (11), queued download (12), cancel (13), play (14, 15),
     * pause (16), stop (17), rewind (18) and cache delete (19). Any handled group returns true
     * even when its conditions fail; other groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextMenuPosition = item.getItemId();

        if (contextMenuPosition != -1) {
            int selectedItemIndex = contextMenuPosition;
            boolean saveSettingsNeeded = false;
            int groupId = item.getGroupId();

            switch (groupId) {
            case 1: {
                // Each sound type needs two grants: writing system settings, checked first and
                // only from Android 6.0 on, and storage. If settings are not writable the
                // write-settings prompt comes first and onActivityResult resumes from there.
                if (ringtoneAllowed) {
                    boolean canWrite = canWriteSettings();

                    if (canWrite) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_RINGTONE, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, selectedItemIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    boolean canWrite = canWriteSettings();

                    if (canWrite) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                                selectedItemIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmAllowed) {
                    boolean canWrite = canWriteSettings();

                    if (canWrite) {
                        requestRingtonePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedItemIndex);
                    }
                }

                break;
            }

            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    // Share needs both a playlist and an item at the position; otherwise a toast
                    // explains and nothing is sent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);

                        if (selectedItem != null) {
                            String shareTitle = buildTrackTitle(selectedItem);
                            String text;

                            // An empty title falls back to the listening_to text with the app
                            // name.
                            if (shareTitle.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            } else {
                                text = shareTitle;
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            default: {
                switch (groupId) {
                case 6: {
                    // The item is parked in pendingItem before the progress dialog is shown,
                    // because onPrepareDialog reads it to start the fetch.
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(selectedItemIndex);

                        if (contextItem != null) {
                            pendingItem = contextItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(selectedItemIndex);

                        // Only remote files that are not live streams can be downloaded; streams
                        // and local assets are skipped without a message.
                        if ((contextItem != null) && contextItem.isRemote() &&
                                !contextItem.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code from IdGenerator, so
                            // it is not matched with an earlier pending intent for an equal
                            // intent, which Android would hand back instead of a new one.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String trackTitle = contextItem.title;
                            // Builds the play request the cache fires once the download completes.
                            // It carries the track index, player type 0, this playlist's id, the
                            // playlist manager's action prefix, the title when present, and a
                            // nested pending intent asking the manager to load the saved playlist
                            // file.
                            Intent autoplayIntent = new Intent("com.TorteTro.audio.action.PLAY",
                                    null, this, AudioService.class);

                            autoplayIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", selectedItemIndex);
                            autoplayIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                autoplayIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", list.id);
                            }

                            autoplayIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio589031_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                            }

                            Intent managerIntent = Audio589031_PlaylistManager.createLoadIntent(this,
                                    LATEST_PLAYLIST_FILENAME);
                            autoplayIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            managerIntent, 0));

                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                    requestCode, autoplayIntent, 0);

                            if (autoplayPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes as a DOWNLOAD intent that starts
                                // the service.
                                if (cacheService != null) {
                                    cacheService.download(contextItem.uri,
                                            false, true, autoplayPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.TorteTro.extra.FROM_URI", contextItem.uri);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", EVENT_ACTION_PLAY, "Audio589031");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(selectedItemIndex);

                        // Same rule as for the auto-play download: remote and not a live stream.
                        // No auto-play intent is attached here.
                        if ((contextItem != null) && contextItem.isRemote() && !contextItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(contextItem.uri);
                            } else {
                                Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.TorteTro.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling only works while the cache service is held; there is no intent
                    // fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem currentItem = playlist.getItem(selectedItemIndex);

                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    playTrackAt(selectedItemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", EVENT_ACTION_PLAY, "Audio589031");
                    break;
                }

                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        // Pause only acts when the service holds this screen's playlist and the
                        // chosen row is its current track; other rows do nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                // Rewind: on the service's current track it seeks to 0 and also resets the cached
                // size; on any other track it only resets the cached size. The rows are redrawn
                // whenever either ran.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItemIndex);

                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            // The cached size is set to 0 only while a cache service is held.
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(selectedItemIndex), 0);
                            }

                            saveSettingsNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(selectedItemIndex), 0);
                            saveSettingsNeeded = true;
                        }

                        if (saveSettingsNeeded) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();

                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(selectedItemIndex);

                        if (currentItem != null) {
                            // Deleting goes through the held service when present, otherwise
                            // through a DELETE intent that starts it.
                            if (cacheService != null) {
                                cacheService.deleteFromCache(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.TorteTro.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
                }

                break;
            }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The order matters: controls are inflated and wired before the recycler is set up, the
     * instance state is restored before the playlist is chosen, and the playlist source depends on
     * whether the playlist manager is already busy. Volume stream, ads, display rotation and theme
     * colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(TITLE_ID);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // -1 leaves the inflated layout's own root id in place instead of replacing it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since its methods are called here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Track info counts as being restored when the dialog was showing or a fetch was
            // pending; the playlist load below then uses a different max age.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // The last status text is shown at once; updateTrackUi replaces it once the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Cleared on every create, so only the intent's autoPlayTrack can start playback on its
        // own from here.
        autoPlayPending = false;

        // If the playlist manager is not busy, an expandable playlist is requested from it and
        // arrives later through PlaylistManagerReceiver, while a fixed one is built at once from
        // the resource arrays of files, titles, descriptions and types. If it is busy, this screen
        // waits for its broadcast and shows the spinner while it is expanding.
        if (!Audio589031_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589031_track_types,
                    R.array.Audio589031_track_files);

            if (playlistExpandable) {
                // the playlist has to be expanded, so the refresh action is needed
                refreshNeeded = true;

                // while track info is being shown or fetched, a cached playlist of any age will do
                boolean useCache =
                        !(showingTrackInfo || restoringTrackInfo);

                // MAX_PLAYLIST_CACHE_AGE when no track info is being shown or restored, 0
                // otherwise.
                loadPlaylist(useCache ? MAX_PLAYLIST_CACHE_AGE : 0L);
            } else {
                // A fixed playlist carries the screen's id, so isSamePlaylist can match it with
                // the service's copy, plus the current modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = PLAYLIST_ID;
                expander =
                        expander.addTracks(this, R.array.Audio589031_track_files, R.array.Audio589031_track_titles,
                                R.array.Audio589031_track_descriptions, R.array.Audio589031_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation these flags already came from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589031_track_types,
                        R.array.Audio589031_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio589031_PlaylistManager.isExpanding(this)) {
                setRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * True whenever the service's playlist has this screen's identity, whether it is playing,
     * paused or stopped; this is the test that decides whether controls and broadcasts concern
     * this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds each managed dialog once. The info dialog has only an OK button, and both OK and
     * cancel clear showingTrackInfo so it is not reopened after recreation. The progress dialog is
     * indeterminate and its cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;

        switch (i) {
        case DIALOG_SHOWING_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);

            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its rows
            // and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    showingTrackInfo = false;
                }
            }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    // The task is cancelled and the dialog removed, not just dismissed, so the
                    // next request builds a fresh one and starts a new fetch in onPrepareDialog;
                    // without a running task the cancel leaves both alone.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }

        default: {
            dialog = super.onCreateDialog(i);
            break;
        }
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept only while a refresh is needed, and refreshMenuItem is remembered so the
     * spinner can expand its action view; a spinner requested earlier starts here.
     */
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                setRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The extra argument goes to AndromoActivity's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and pendingItem dropped before the base class tears down, and
     * the service reference is released.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items skip the base class. Shuffle items are not marked handled, so after changing
     * the mode they still reach the base class, and repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // This item always answers with the no_current_track toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.refresh: {
            // The scroll position is saved before the expansion result rebuilds the list.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", EVENT_ACTION_REFRESH, "Audio589031");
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

        case R.id.share: {
            String currentTrackTitle = "";

            // Share text prefers the service's now-playing text, unless it is empty or the
            // no_track placeholder, and appends the uri of a remote current item; for example text
            // "Song" and a remote item give the listening_to text for "Song", a space and the uri.
            // With no service track the local current item is used, and with neither the app name.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if ((trackTitle != null) && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    currentTrackTitle = getString(R.string.listening_to, trackTitle);
                }

                AudioItem path = audioService.getCurrentItem();

                if ((path != null) && path.isRemote()) {
                    if (currentTrackTitle.length() > 0) {
                        currentTrackTitle += " ";
                    }

                    currentTrackTitle += path.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                currentTrackTitle = buildTrackTitle(playlist.getCurrentItem());
            }

            String text;

            if (currentTrackTitle.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            } else {
                text = currentTrackTitle;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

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
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }

            handled = true;
            break;
        }

        default: {
            break;
        }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position, player state and current index are written on every pause so a later
        // start can scroll back.
        super.onPause();
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills the rows from the
     * trackInfo fields; for the progress dialog it starts the fetch for pendingItem with a task
     * chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_SHOWING_TRACK_INFO: {
            // Managed dialogs can be shown again by the framework after recreation; without
            // showingTrackInfo their views are left as they are.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView != null) {
                TextView textView;

                textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String titleText;

                    // An empty title shows the track_has_no_title text instead of a blank row.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText =
                                getString(R.string.track_has_no_title);
                    }

                    textView.setText(titleText);
                }

                View trackInfoHeading;
                View trackInfoDivider;

                trackInfoHeading =
                        trackInfoView.findViewById(R.id.artist_heading);

                trackInfoDivider =
                        trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Every optional row follows one rule: a non-empty value shows its heading,
                // divider and text, and an empty or null value hides all three with GONE so no gap
                // remains. Artist, album, year, the listener stats and the description each use
                // it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading =
                        trackInfoView.findViewById(R.id.album_heading);

                trackInfoDivider =
                        trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading =
                        trackInfoView.findViewById(R.id.year_heading);

                trackInfoDivider =
                        trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                trackInfoDivider =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading =
                        trackInfoView.findViewById(R.id.description_heading);

                trackInfoDivider =
                        trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        // Returns once the description is set; the trailing break is only reached
                        // when a row is hidden or a view is missing.
                        return;
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }

                    if (trackInfoDivider != null) {
                        trackInfoDivider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingItem;

            // Nothing to fetch; the removal is posted so it runs after the current prepare call
            // returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            // Live streams fetch their stats from the network through TrackLoader unless the uri
            // equals lastBadHtml, in which case empty info is shown at once.
            if (item.type.isLiveStream()) {
                if (isNewTrackInfo(item.uri)) {
                    pendingItem = item;

                    TrackLoader loader = new TrackLoader(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    });

                    trackInfoTask = loader;
                    loader.execute(new String[] {item.uri});
                    return;
                }

                showTrackInfo(item, TrackInfo2.empty());
                return;
            }

            pendingItem = item;

            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(TrackInfo2 trackInfo) {
                    showTrackInfo(item, trackInfo);
                }
            };

            // Assets are opened through the asset manager. The path gets the playlist folder in
            // front, or PLAYLIST_ID when there is no playlist; for example folder "tracks" and uri
            // "a.mp3" give "tracks/a.mp3". An empty or null folder leaves the uri alone.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);

                trackInfoTask = task;

                try {
                    String assetsPath = item.uri;
                    String folder = (playlist != null) ? playlist.folder : PLAYLIST_ID;

                    if ((folder != null) && !"".equals(folder)) {
                        assetsPath = folder + "/" + assetsPath;
                    }

                    AssetFileDescriptor assetFileDescriptor =
                            getAssets().openFd(assetsPath);

                    task.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        });
                    }

                    return;
                }
            }

            // Any other item, such as a remote file, is read through StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(listener);

            trackInfoTask = task;
            task.execute(new String[] {item.uri});
            break;
        }

        default: {
            break;
        }
        }
    }

    /**
     * Puts the check mark on the submenu entries that match the current shuffle and repeat modes
     * each time the menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);

        if (shuffleParent != null) {
            SubMenu shuffleInstructions = shuffleParent.getSubMenu();

            if (shuffleInstructions != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectionId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleInstructions.findItem(selectionId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

        if (repeatParent != null) {
            SubMenu repeatInstructions = repeatParent.getSubMenu();

            if (repeatInstructions != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectionId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK: {
                    selectionId = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS: {
                    selectionId = R.id.repeat_mode_all;
                    break;
                }

                default: {
                    break;
                }
                }

                MenuItem item = repeatInstructions.findItem(selectionId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_SET_RINGTONE: {
            // Only the first result is checked, since one permission was requested. The track
            // comes from pendingItemPosition, stored before the prompt.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // The pending request is cleared whatever the outcome, including for codes passed on to
        // the base class.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable list re-reads the manager's stored status: an expanded list
        // is expanded again and a saved one reloaded with the 24-hour max age; any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio589031_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_CACHE_AGE);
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
        // Set while the activity is torn down for a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when a fetch is pending, so its absence on restore means no
        // fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // bundle holds no offset and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);

        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);

        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);

        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);

        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);

        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding starts once per start; BIND_AUTO_CREATE creates the service if needed, and the
        // binding intent carries the START action with player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held, and onStop unregisters it and sets
        // it back to null, so starts and stops stay paired. All go through the local broadcast
        // manager, so only broadcasts sent inside this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.TorteTro.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.TorteTro.Audio589031.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Also runs before the service connects, which puts the controls into their no-track
        // state.
        updateTrackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio589031_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means the swatch brought no toolbar color; the text color is still passed on, and -1
     * there makes applyThemeColor read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantDark, int textColor) {
        if (vibrantDark != -1) {
            toolbarColor = vibrantDark;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * First step of setting a sound when system settings are not writable. It stores the pending
     * type and track, asks for confirmation and on OK opens the system screen for this package;
     * the result returns to onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or dismissal
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri appUri = Uri.parse("package:com.TorteTro");

                            intent.setData(appUri);
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            permissionRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }

                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
                cancelListener);
    }

    /**
     * The active color is the given text color, or the toolbar theme's primary color when -1 is
     * passed. The inactive color is the theme's secondary color derived from it, or the active
     * color itself when no toolbar theme resolves. Transport buttons and time labels get the
     * active color, and shuffle and repeat the inactive one until their indicators are updated.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                // With -1 and no toolbar theme, activeColor keeps its previous value.
                activeColor = textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Keeps statusText in step with what is shown, so the title survives recreation through the
     * bundle and can be compared with the no_track placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // titleView is looked up lazily; it is set back to null after a track starts and in
        // onStop, so the next call finds it again.
        if (titleView == null) {
            titleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily and kept; unlike the title and seek bar, the two time views are never
     * dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so it always counts as
     * allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value; back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
        case RingtoneManager.TYPE_ALARM: {
            id = R.string.alarm_sound;
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION: {
            id = R.string.notification_sound;
            break;
        }

        case RingtoneManager.TYPE_RINGTONE: {
            id = R.string.ringtone;
            break;
        }

        default: {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        }

        return getString(id);
    }

    /**
     * If the refresh menu item exists, its action view is expanded as the spinner now; otherwise
     * progressWhenReady asks onCreateOptionsMenu to do it when the menu is built.
     */
    private void setRefreshSpinner() {
        boolean start = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }

        progressWhenReady = start;
    }

    /**
     * Collapses the spinner if the item exists and cancels any spinner still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time, since onStop drops it. When this screen's playlist is the
     * service's, the seek bar is enabled, sized to the track's duration and set to its position,
     * and the progress loop starts while playing. Otherwise every control shows the empty state
     * and the rows are redrawn.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is only taken when none is shown yet or the placeholder
                    // is, so a title already set from a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time;

                    // Position and duration use -1 for unknown; both then show 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);

                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int total = audioService.getDuration();

                    time = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekListener =
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service still holds
                                // this playlist; progress set by the loop and by broadcasts has
                                // fromUser false and does not seek.
                                if (fromUser && (audioService != null)) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        };

                seekBar.setOnSeekBarChangeListener(seekListener);
                // Passing the playing state lets updatePlayPauseButtons also check that the
                // playlist is this one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitleHint();

                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null url is never new; otherwise any url differing from lastBadHtml is.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only with a held cache service, a non-empty path and a file present at the path the
     * service maps it to.
     */
    boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Compares with TrackInfo2.empty() by reference, so only that instance takes the title-only
     * branch. An item that is not a live stream takes that branch with its file metadata: title,
     * artist, album and year. For a live stream artist, album and year are cleared, which keeps
     * their rows hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        TrackInfo2 tags = ((trackInfo != null) && !item.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();

        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()) || !item.type.isLiveStream()) {
            trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
            shoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineSep + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep + getString(
                    R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + lineSep + getString(
                    R.string.metadata_bitrate,
                    trackInfo.bitrate);
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = tags.artist;
        trackInfoAlbum = tags.album;
        trackInfoYear = tags.year;
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from task callbacks. The task and pending item are cleared at once so a
     * recreation does not restart the fetch, while the UI work is posted to the main handler: the
     * progress dialog is removed, the fields filled, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The local index moves even without a service. The track is looked up through the adapter,
     * and only with an item and a service does playback start: the service gets this playlist, a
     * start from 0 without auto-resume, and a play intent with the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter a =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropped so the next title update finds the view again.
            titleView = null;

            // If not bound, the same play intent is used to bind; onServiceConnected then updates
            // the controls, so updateTrackUi is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateTrackUi();
        }
    }

    // hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logState();

                // When the service's list is not equal to the new list but has the same identity,
                // the service's current track is carried over. Its index is kept if it still
                // points at the service's current item; otherwise the item is searched in the new
                // list by equality, then by uri. An index of -1 or out of range leaves the new
                // list's index alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding another playlist keeps it; this returns before the
                    // hand-over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state before the service is given
                // it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.TorteTro.Audio589031.PlaylistManager.action.SAVE", null, this,
                        Audio589031_PlaylistManager.class);

        saveIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", LATEST_PLAYLIST_FILENAME);
        Audio589031_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The max age travels as the MAX_AGE_MILLISECS extra; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, both handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.TorteTro.Audio589031.PlaylistManager.action.LOAD", null, this,
                Audio589031_PlaylistManager.class);

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", LATEST_PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and owner, then
     * asks it to expand the resource arrays into tracks and save the result to the shared file.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio589031.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio589031_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_ID;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio589031_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589031_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589031_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589031_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589031_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", LATEST_PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshSpinner();
    }

    /**
     * The adapter is created once with this activity as its three listeners and later only given
     * the new playlist. The scroll position saved earlier is then restored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio589031));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play only takes over when the service is stopped, or paused on a different
        // playlist; for example a service paused on this playlist keeps its track. With a playlist
        // and a service present, the intent's track is forgotten either way and a pending
        // first-track request is cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Because the saved lookup supplies OFF when nothing is stored, the
     * playlist and service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * The stored string is the enum constant's name; valueOf throws IllegalArgumentException if it
     * names no constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeValue =
                    prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(repeatModeValue);
        }

        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeValue =
                    prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }

        return null;
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive color; shuffled mode tints the
     * current icon active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE: {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Sets the mode on this list and reshuffles it when turning shuffle on. The service's list
     * gets the same mode and is reshuffled only if its order differs from this list's, so when
     * both are one instance it is not shuffled twice. The mode is then shown, committed to
     * preferences and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // stops the paused-state blinking and leaves the current time visible
    private void showTrackTitleHint() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One toast is reused, so a new message replaces the text of a toast still on screen instead
     * of queuing behind it.
     */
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

    /**
     * The pause button shows only when the argument is true and the service holds this playlist;
     * otherwise the play button shows, so the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean playing = force && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
            case OFF: {
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * The service and this list both take the mode, so a later hand-over keeps it; then the
     * indicator, the committed preference and the toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the first fully visible row saved by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // With no fully visible row the position falls back to 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    editor.commit();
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
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces this
     * screen's list, keeps the current repeat and shuffle modes, is synced with the service and
     * shown. A missing stored playlist starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is given the new list
                // afterwards if it had none or held this screen's previous list.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the list changes so the current ones carry over to the new
                // list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Audio589031_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back right away through the manager's static slot.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateTrackUi();

                    boolean paused = (audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlayerState.Paused);

                    if (paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist: fall back to building it from the resource arrays.
                expandPlaylist();
            } else if ("com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedList = Audio589031_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here, since the expand request set SAVE_AFTER_EXPANDING.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.TorteTro.Audio589031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TorteTro.Audio589031.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status string names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;
                    }

                    default: {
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
     * Service broadcasts are ignored unless the service holds this screen's playlist, so other
     * playback leaves these controls alone. State changes update buttons, times and blinking and
     * then redraw the rows; position, text and error broadcasts update the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateStr);
                RecyclerView.Adapter a;

                switch (state) {
                // A new track is being prepared: its title shows, the pause button appears,
                // blinking stops and the position resets.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    showTrackTitleHint();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    showTrackTitleHint();

                    // The title is blanked on stop, unless it already shows the placeholder.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateTrackUi();
                    updatePlayPauseButtons(true);
                    showTrackTitleHint();
                    break;

                // Pausing shows the play button and starts the blinking current time.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; a non-empty one arriving while
                // stopped blanks the title instead, unless it already shows the placeholder.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
                    && "com.TorteTro.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since both callbacks reach the playlist, services and
         * recycler through it.
         */
        Audio589031 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. It needs this
         * screen's playlist and a held cache service, and returns false otherwise. With a service
         * it also syncs playback states; without one it only checks downloaded files. The loops
         * stop early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheAccessible = NetworkState.canUseCache();
                boolean downloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist the placeholder from AudioItem.empty() stands in, so no
                    // row counts as the current track.
                    AudioItem playingItem =
                            current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrack(playingItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // A downloaded flag is cleared when the cache is not usable or the
                            // file is gone. A DOWNLOADED state without the flag is promoted when
                            // the file exists and reset to NONE when not.
                            if (item.downloaded) {
                                if (!(cacheAccessible && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAccessible && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = item.state;

                            // Queued downloads are queued again when the network is connected and
                            // the track is remote and not live.
                            if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!current || !isCurrent)) {
                                // A playing or streaming state left on a row that is not the
                                // service's current track of this playlist becomes STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped service leaves its state alone.
                        if (current && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState playbackState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                activity.cacheService.setStatus(uri, playbackState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded checks run; entries that already agree
                    // with the files are skipped and do not count as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            if (item.downloaded) {
                                if (cacheAccessible && activity.isCachedFileAvailable(item.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheAccessible && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheManager = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;

            if (!isCancelled() && updateNeeded && (activity.recyclerView != null)) {
                RecyclerView.Adapter a =
                        activity.recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
