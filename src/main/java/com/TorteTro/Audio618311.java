/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView with
 * transport controls, and drives playback by binding to AudioService and sending it start-service
 * intents. Loading, expanding and saving the playlist go through Audio618311_PlaylistManager,
 * which takes playlists through a static slot, and PlaylistManagerReceiver applies the manager
 * broadcasts it receives. AudioServiceReceiver copies the service's state, position and
 * now-playing text into the controls. The activity's playlist and the service's are reconciled
 * whenever either side appears, so both can end up sharing one instance and its current index.
 * Context-menu actions chain permission checks before setting a track as a sound, start cache
 * downloads, or open a track info dialog filled by background lookup tasks, while shuffle and
 * repeat modes live in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's track-click and context-menu
 * callback, so PlaylistAdapter routes taps and menu requests back into playTrack,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio618311 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups
    private static final int GROUPID_RINGTONE            = 1;
    /**
     * Group ids tag each context-menu action; the three sound-type groups are also reused as
     * runtime permission request codes by setSoundWithPermission and matched again in
     * onRequestPermissionsResult, so they must stay distinct from each other and from
     * EVENT_WRITE_SETTINGS.
     */
    private static final int GROUPID_NOTIFICATION_SOUND  = 2;
    private static final int GROUPID_ALARM_SOUND         = 3;
    private static final int GROUPID_SHARE               = 4;
    /**
     * The track-info group is checked before the switch in onContextItemSelected, and
     * onCreateTrackContextMenu adds it only when the playlist has a non-null item at that
     * position.
     */
    private static final int GROUPID_TRACK_INFO          = 6;
    /**
     * The cache and content groups are handled in onContextItemSelected; as with the other groups,
     * the menu item's id carries the playlist position, so one handler serves every row.
     */
    private static final int GROUPID_CACHE_PLAY          = 11;
    private static final int GROUPID_CACHE_ADD           = 12;
    private static final int GROUPID_CACHE_CANCEL        = 13;
    private static final int GROUPID_CONTENT_PLAY_FIRST  = 14;
    private static final int GROUPID_CONTENT_PLAY_ALL    = 15;
    private static final int GROUPID_CONTENT_PAUSE_FIRST = 16;
    private static final int GROUPID_CONTENT_STOP_FIRST  = 17;
    private static final int GROUPID_CONTENT_RESET_FIRST = 18;
    private static final int GROUPID_CACHE_REMOVE        = 19;

    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog,
     * onPrepareDialog refills it on every showing, and removeDialog discards the instance so the
     * next showDialog builds a fresh one.
     */
    private static final int SHOWDIALOG_TRACKINFO = 2;
    private static final int SHOWDIALOG_WAITFORINFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it lies
     * outside the group ids so it cannot be mistaken for a storage-permission request.
     */
    private static final int EVENT_WRITE_SETTINGS = 50;

    /**
     * Shared preferences file holding the shuffle and repeat modes as enum names; the list scroll
     * position goes to getPreferences instead, which is a separate file per activity class.
     */
    private static final String PREFS_NAME = "com.TorteTro.AudioActivity";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; the values only need to
     * be distinct and stable between a save and the restore that follows it.
     */
    private static final String SAVE_LAST_BAD4HTML = "LastBad7Html";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String SAVE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_REFRESH_BUTTON = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra naming a track to start on launch; onCreate copies it into autoPlayTrack, with
     * -1 meaning none.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; nearly every caller
     * checks it for null because binding is asynchronous and completes after onCreate.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean audioCacheBound;
    /**
     * Set when the cache service connects; while it is null, the cache actions in
     * onContextItemSelected fall back to start-service intents for AudioCacheService instead of
     * direct calls.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so no cache sync keeps running after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach the rows and the scroll view.
     */
    private View trackInfoView;

    /**
     * Values the track info dialog displays; they are filled before SHOWDIALOG_TRACKINFO is shown
     * and saved in the bundle so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending; it is saved as a parcelable so that, after recreation,
     * the restored wait dialog's onPrepareDialog restarts the lookup for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the uri of the last live stream whose status lookup returned null, so isNewHtml can
     * skip a repeat lookup for it; volatile makes a write from the lookup callback visible to
     * whichever thread reads it next.
     */
    volatile String lastHtml;

    /**
     * True when the resource-defined tracks need expanding by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean isRetaining;

    /**
     * Assigned in onCreate and then used without null checks by playTrack, updateProgressBar and
     * the receivers, so those must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item exists only after onCreateOptionsMenu; a spin requested before that is
     * recorded in refreshSpinning and replayed there.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * carried across recreation in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and checked by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the list shows; after reconciliation it may be the same object the service
     * holds, so index changes made through it are seen by the service too.
     */
    private Playlist playlist;
    private AudioCacheApi cacheTracker;

    /**
     * Lazily looked-up views; onStop clears seekBar and trackTitleView so the next start finds
     * them again and resyncs the controls.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, looked up once in onCreate and used for the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Track action waiting on a permission or settings grant; both stay -1 when nothing is pending
     * and are reset on every refusal, cancel or completion.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread in onStart because the preference may change while the activity is stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyThemeColor overwrites them from the toolbar theme or a supplied
     * color during onCreate.
     */
    private int mainColor = -536870913;
    private int accentColor = -536870913;

    /**
     * audioBinding stops onStart from binding twice while a bind is in flight; both flags are
     * reset together in onStop after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Gate the context menu entries and the matching handlers in onContextItemSelected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Phase of the pause blink: the next blinker run shows the time when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Constructed together with the activity, so it posts to the main thread; lookup callbacks go
     * through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index to start once both the playlist and the service exist; whichever of
     * onServiceConnected or refreshTrackList gets there first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /*
     * Service connection for the playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
            // Called after bindService connects; it adopts the service, syncs the controls,
            // reconciles the two playlists and then runs any pending autoplay.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder exposes the service through serviceRef; the null checks below cover
                // the case where get() yields nothing.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

                audioBound = true;

                // Runs before the playlist reconciliation, so it reflects whatever playlist the
                // service already holds.
                updateProgressBar();

                // Restarts the blink after a rebind when the service is paused on this playlist,
                // since a fresh UI has no blinker running.
                if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist playlistInService = audioService.getPlaylist();

                    // Three cases: the service holds a non-empty copy of this same playlist, which
                    // is adopted; it holds nothing, so ours is sent; or it holds a different
                    // non-empty playlist, which is left in place so its playback is not replaced.
                    if (playlistInService != null && playlistInService.size() != 0) {
                        // Adopting the service's instance means both sides share one current index
                        // and player state instead of keeping two copies that can drift apart.
                        if (playlist.isSamePlaylist(playlistInService)) {
                            // The service is already using our playlist, so don't replace it
                            playlist = playlistInService;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Force the UI playlist adapter to use it too
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(playlistInService);
                        } // if same playlist
                    } else {
                        // There is no playlist in the service, so just send our playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } // else no playlist in service

                    // Autoplay runs here only after the service holds a playlist, because
                    // playTrack needs audioService; an explicit track from the launch intent takes
                    // precedence over autoPlayFirst, and both are cleared so it fires once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                } // if playlist

                // The mode icons read the saved preferences first, so they show the stored modes
                // even when the service's playlist carried other ones.
                updateModeIcons();
            } // onServiceConnected()

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                audioBound = false;
            } // onServiceDisconnected()
        }; // ServiceConnection

    /**
     * Cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Same binder pattern as the playback connection; the cache service is then
                // pointed at its cache file.
                audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

                audioCacheBound = true;

                audioCache.selectCache("audio_cache.dat");

                // The next line is needed if the cache id is changed for an update
                audioCache.mergeAndDelete("Audio618311_cache.dat");
            } // onServiceConnected()

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // cacheTracker is dropped with the binding, while audioCache keeps its reference
                // and only the bound flag turns false.
                audioCacheBound = false;
                cacheTracker = null;
            } // onServiceDisconnected()
        }; // ServiceConnection

    /*
     * Toggles the current time's visibility while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // With blinkVisible starting false, the first run hides the current time and sets
                // the flag, the second shows it again, and so on each time the BlinkTimer fires.
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                } // if timeCurrentView
            } // run()
        }); // BlinkTimer

    /*
     * Runnable that elapses running track's time
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The updater stops rescheduling itself once the service reference is gone.
                if (audioService == null)
                    return;

                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; that value goes to
                    // setProgress, which clamps it to the bar's minimum, and the label falls back
                    // to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);

                        setCurrentTime("0:00");
                    }

                    // Reposts itself every 1000 ms only while the service is playing, so a pause
                    // or stop ends the loop; updateProgressBar starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } // if seekbar
            } // run()
        }; // Runnable

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, then appends
     * the uri for remote items; with no title it uses the uri alone. For example title "Song", no
     * artist, album "Alb" and year "1999" give "Song (Alb, 1999)". The result is always wrapped in
     * the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and commas separate only the parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbumYear = title + " (";

                    if (hasArtist) {
                        artistAlbumYear += artist;

                        if (hasAlbum) {
                            artistAlbumYear += ", " + album;
                        }

                        if (hasYear) {
                            artistAlbumYear += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAlbumYear += album;

                        if (hasYear) {
                            artistAlbumYear += ", " + year;
                        }
                    } else if (hasYear) {
                        artistAlbumYear += year;
                    }

                    artistAlbumYear += ")";

                    title = artistAlbumYear;
                }

                // Remote items get their uri after a space, as in the title, a space and then the
                // uri, so a recipient can open the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            } else {
                // Without a title the uri is used directly, and an item with neither title nor uri
                // yields an empty result inside the format string.
                String file = item.uri;

                if (file != null && file.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Remembers the requested action first, because the storage permission may be granted
     * asynchronously and onRequestPermissionsResult needs the track index. When permission is
     * missing it either explains through a dialog or asks directly; when it is granted it maps the
     * group id to a RingtoneManager type, calls setAsSound and clears the pending state.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only after an earlier refusal; its OK asks again, while
            // Cancel, any other button or backing out drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // The pending group id doubles as the request code
                                                 // so onRequestPermissionsResult can tell which sound
                                                 // type was wanted.
                                                 ActivityCompat.requestPermissions(Audio618311.this,
                                                                                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                 Audio618311.this.pendingType);

                                                 // To be continued at onRequestPermissionsResult()
                                                 break;

                                             case DialogInterface.BUTTON_NEGATIVE:
                                                 Audio618311.this.pendingType = -1;
                                                 Audio618311.this.pendingTrackIndex = -1;
                                                 break;

                                             default:
                                                 Audio618311.this.pendingType = -1;
                                                 Audio618311.this.pendingTrackIndex = -1;
                                             } // switch which
                                         } // onClick()
                                     }, // OnClickListener
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             Audio618311.this.pendingType = -1;
                                             Audio618311.this.pendingTrackIndex = -1;
                                         } // onCancel()
                                     }); // showPermissionDialog
            } else {
                // No rationale needed, so the request goes out straight away with the group id as
                // request code.
                ActivityCompat.requestPermissions(this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            } // else
        } else { // permission is granted
            // Any other type does nothing, but the pending fields are still cleared below.
            switch (type) {
            case GROUPID_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUPID_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUPID_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        } // else
    } // setSoundWithPermission()

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old the file
     * may be in milliseconds; PlaylistManagerReceiver handles the loaded case and falls back to
     * expandPlaylist when nothing was loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.TorteTro.Audio618311.PlaylistManager.action.LOAD",
                                   null, // uri
                                   this, // context
                                   Audio618311_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio618311_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    } // loadPlaylist()

    /*
     * Fills the track info fields from a stream's status
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        // Fills the dialog fields for a live stream: the song title goes under the station title
        // after a blank line, and the status block lists online state, listeners, peak, maximum
        // and bitrate, one per line. Artist, album and year are emptied so onPrepareDialog hides
        // those rows; a null or empty() info leaves only the title and description.
        String shoutcastText;

        // The comparison is by reference, so it matches only the object empty() returns, not an
        // info whose fields happen to be blank.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online string and zero selects the offline string.
            shoutcastText = getString(info.status != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline)
                + lineSep
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSep
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSep
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSep
                + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        } // if info

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setStreamTrackInfo()

    /**
     * Can be called from a lookup task's callback, so the dialog work is posted to the main-thread
     * handler; the pending task and item are cleared first so a state save during the handoff does
     * not restart a finished lookup.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        // post the new message to the main thread's waiting handler
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed before the info dialog is shown, so the two do
                    // not stack and the next wait starts from a new instance.
                    Audio618311.this.removeDialog(SHOWDIALOG_WAITFORINFO);

                    setStreamTrackInfo(item, info);

                    // A newly shown info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio618311.this.showDialog(SHOWDIALOG_TRACKINFO);

                    Audio618311.this.isNewHtml(item.uri);
                } // run()
            }); // handler.post()
        } // if handler
    } // showTrackInfoDialog()

    /**
     * Sequential shows the shuffle icon in the accent color and shuffle tints it with the main
     * color; the default branch sets the icon and accent tint itself and returns early, skipping
     * the shared tint below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = mainColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            } // switch shuffleMode

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } // if image
    } // updateShuffleIcon()

    /**
     * Applies the mode to the activity's playlist, then to the service's, then updates the icon,
     * stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        Playlist playlistInService = null;

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            // Switching to shuffle reorders the playlist immediately rather than at the next
            // track.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        } // if playlist

        if (audioService != null)
            playlistInService = audioService.getPlaylist();

        // The service's playlist is reshuffled only when its order differs from ours; when both
        // are the same instance, as after onServiceConnected adopted it, the order already matches
        // and it is not shuffled a second time.
        if (playlistInService != null) {
            playlistInService.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playlistInService.hasSameOrder(playlist)) {
                        playlistInService.shuffle();
                    }
                } else {
                    playlistInService.shuffle();
                }
            } // if newShuffleMode
        } // if playlistInService

        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name and read back with valueOf, so renaming a constant makes
                // old preferences fail to parse; commit writes synchronously before returning.
                editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            } // if editor
        } // if prefs

        if (message != null && message.length() > 0)
            showToast(message);
    } // setShuffleMode()

    /**
     * Off shows the plain repeat icon in the accent color; single-track shows the repeat-one icon
     * and all-tracks the plain icon, both ending in the main color from the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            int color;

            switch (newRepeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mainColor;
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = mainColor;
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            } // switch newRepeatMode

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } // if image
    } // updateRepeatIcon()

    /**
     * Pushes the mode to the service first and then to the local playlist, so both agree even when
     * they are different objects, then updates the icon, persists the name and shows the optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);

        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            } // if editor
        } // if prefs

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; dismissing with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener btnListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, btnListener)
            .setNegativeButton(android.R.string.cancel, btnListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /*
     * Updates pause and play button visibility
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist is this one; in
        // every other case, including playback of another playlist, the play button shows.
        boolean correctPlaylist = false;

        if (isPlaying && isPlaylistPlaying())
            correctPlaylist = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (correctPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        } // if playButton

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (correctPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        } // if pauseButton
    } // updatePlayPauseButtons()

    /*
     * Checks whether the cached file of an item is present on disk
     */
    private boolean cacheFileExists(String fileName) {
        // True only when the cache service is connected, the name is non-empty and the file at the
        // cache's path for that name exists on disk.
        return audioCache != null && fileName != null && fileName.length() > 0
            && new File(audioCache.getFilePath(fileName)).exists();
    } // cacheFileExists()

    /**
     * True when the uri differs from lastHtml, the last stream whose lookup returned null; for
     * example after stream X failed, a second request for X returns false and shows empty info
     * without a network read, while a request for Y returns true.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null && !html.equals(lastHtml)) {
            isNew = true;
        }

        return isNew;
    } // isNewHtml()

    /**
     * Used when the app may not change system settings; OK opens the system screen for this
     * package and onActivityResult continues the pending action, while any other button or
     * cancelling clears it.
     */
    private void requestWriteSettingsPermission(int parPendingType, int parTrackIndex) {
        pendingType = parPendingType;
        pendingTrackIndex = parTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package uri makes the settings screen open on this app's
                                    // entry.
                                    intent.setData(Uri.parse("package:com.TorteTro"));
                                    startActivityForResult(intent, EVENT_WRITE_SETTINGS);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio618311.this.pendingType = -1;
                                    Audio618311.this.pendingTrackIndex = -1;
                                    break;
                                } // switch
                            } // onClick()
                          }, // DialogInterface.OnClickListener
                          new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Audio618311.this.pendingType = -1;
                                    Audio618311.this.pendingTrackIndex = -1;
                                } // onCancel()
                          }); // showPermissionDialog
    } // requestWriteSettingsPermission()

    /*
     * Makes the service use the given playlist, keeping the service's current track
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service on the track it is already
        // using. If the service holds a playlist different from this one and not the same playlist
        // as the new one, it returns without touching the service. Otherwise it reuses the
        // service's current index when that index still points at the service's current item, and
        // else looks that item up in the new playlist by item, then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInService = audioService.getPlaylist();

            if (playlistInService != null) {
                Playlist.logState();

                if (!playlistInService.isEqualTo(playlist)) {
                    if (!playlistInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = playlistInService.getCurrentIndex();

                    // Example: the service's playlist is at index 3 but its current item is b.mp3,
                    // which sits at position 5 of the new list; index 3 does not match, so indexOf
                    // finds 5 and the new playlist is set to 5.
                    if (index == -1 || !AudioItem.areSame(playlistInService.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state so the UI shows playing or paused correctly
                // for the new object.
                newPlaylist.playerState = audioService.getState();
            } // if playlistInService

            // Runs even when the service held no playlist, so a fresh service receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        } // if audioService
    } // syncPlaylistWithService()

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            } // if toast
        } // length()
    } // showToast()

    /**
     * A defaultColor of -1 means take the primary color of the toolbar theme; without a toolbar
     * theme mainColor keeps its previous value. The accent is the theme's secondary color derived
     * from mainColor, or mainColor itself without a theme. Controls get mainColor and the shuffle
     * and repeat indicators get the accent, which updateShuffleIcon and updateRepeatIcon may later
     * replace per mode.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            // Check if toolbar has toolbar_theme attribute
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));

                mainColor = defaultColor;
            } // if resId
        } else {
            mainColor = defaultColor;
        } // defaultColor == -1

        accentColor = mainColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), mainColor);
        } // if toolbar_theme

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(mainColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setTextColor(mainColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
            timeTotal.setTextColor(mainColor);
    } // applyThemeColor()

    /*
     * Sets selected track as a ringtone, notification or alarm
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for ringtones, the device has telephony; each failure
        // shows a long toast and stops. On success SetRingtoneService receives the item, the
        // playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // getSoundTypeName is reached only with the three RingtoneManager types passed
                    // by setSoundWithPermission and onRequestPermissionsResult, so its throw for
                    // other values does not occur from here.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check that the device can receive calls to be able to set ringtone
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // if item
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // if playlist
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } // if external storage
    } // setAsSound()

    /*
     * Sets time at total time scrubber.
     */
    private void setTotalTime(String time) {
        // The text view is found once and cached; onStop does not clear this one.
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        } // if totalTextView
    } // setTotalTime()

    /*
     * Starts track playback
     */
    private void playTrack(int trackIndex) {
        // Selects the track in the activity's playlist, hands that playlist to the service and
        // sends the play action with the index. The item comes from the adapter, so the index is
        // an adapter position; without an item or a service nothing happens apart from the index
        // change.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, // uri
                                       this, // context
                                       audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Discard cached title view and resync views
            trackTitleView = null;

            // Bind to service
            if (!audioBound) {
                // This branch runs when a service reference exists but the bound flag is false, as
                // after onServiceDisconnected; onServiceConnected then updates the controls, so
                // the return skips the update here.
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgressBar();
        } // if item
    } // playTrack()

    /*
     * Sets time at current time scrubber.
     */
    private void setCurrentTime(String time) {
        // Same lazy lookup as setTotalTime.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        } // if
    } // setCurrentTime()

    /**
     * Lowercases the type name and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    } // getEventName()

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException with a message such as "Invalid type: 5".
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        } // switch soundType

        return getString(stringResId);
    } // getSoundTypeName()

    /**
     * statusText is updated even when the view is missing, so the text is still saved in the
     * bundle and compared with no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        } // if
    } // setTrackTitle()

    /*
     * Gets list of available tracks and fills in the playlist
     */
    private void expandPlaylist() {
        // Starts a fresh expansion from the resource arrays of files, titles, descriptions and
        // types, asks the manager to save the result to the playlist file, and spins the refresh
        // item. PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING status stops the
        // spinner again.
        Intent intent = new Intent("com.TorteTro.Audio618311.PlaylistManager.action.EXPAND",
                                   null, // uri
                                   getApplicationContext(), // context
                                   Audio618311_PlaylistManager.class);

        // The builder carries the id, load mode, saved shuffle and repeat modes and this class's
        // name; the tracks are described by the resource ids put into the intent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.id = "Audio618311/playlist_6";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // setLoadedPlaylist must run before startService because the service picks the playlist up from
        // the manager.
        Audio618311_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618311_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618311_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618311_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618311_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio618311_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    } // expandPlaylist()

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the saved scroll position and runs any pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618311));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        } // else

        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // launch never interrupts audio that is playing; for example, with the service playing
        // this playlist, autoPlayTrack 2 is dropped without effect.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not it played, so later refreshes do not replay it.
                autoPlayTrack = -1;
            } else {
                // With no autoplay requested it returns early; autoPlayFirst is already false
                // then, so skipping the reset below changes nothing.
                if (!autoPlayFirst)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        } // if playlist
    } // refreshTrackList()

    /**
     * Private file used by both mode getters and setters.
     */
    SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; because loadSavedRepeatMode falls back to OFF when the key is
     * missing, the playlist and service fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        } // if repeatMode

        return repeatMode;
    } // getRepeatMode()

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } // if shuffleMode

        return shuffleMode;
    } // getShuffleMode()

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a current constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String prefRepeat = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(prefRepeat);
        } // if

        return repeatMode;
    } // loadSavedRepeatMode()

    /**
     * A missing key gives SEQUENTIAL; the same valueOf rule as in loadSavedRepeatMode applies.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String prefShuffle = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(prefShuffle);
        } // if

        return shuffleMode;
    } // loadSavedShuffleMode()

    /**
     * Reads the activity's own preferences, not PREFS_NAME; with nothing saved it scrolls to
     * position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int currentTrack = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(currentTrack);
        } // if prefs
    } // restoreListPosition()

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, committing synchronously so refreshTrackList finds the
     * position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topPosition == RecyclerView.NO_POSITION)
                topPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                } // if editor
            } // if prefs
        } // if layoutManager
    } // saveListPosition()

    /**
     * Looks up the seek bar if onStop cleared it, zeroes it and resets the current-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    } // resetSeekBar()

    /**
     * True whenever the service's playlist is the same playlist as this one, whether or not audio
     * is actually playing; callers use it to decide if the controls act on this screen's playback.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    } // isPlaylistPlaying()

    /**
     * Before API 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /*
     * Checks if the device is a phone by checking if phone service is available.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // device without telephony, returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // hasPhoneService()

    /*
     * Starts blinking the current time while playback is paused
     */
    private void startBlinking() {
        // Started when the service pauses this playlist; stopBlinking ends it.
        if (blinker != null) {
            blinker.start();
        }
    } // startBlinking()

    /*
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted() {
        // The state must equal MEDIA_MOUNTED, which means readable and writable; a read-only mount
        // fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted()

    /**
     * Without a menu item yet it only records the request; onCreateOptionsMenu calls this again,
     * and the expansion then clears the flag.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start it once the refresh action exists
            refreshSpinning = true;
        }
    } // startRefreshAnimation()

    /**
     * Always clears the pending flag, even without a menu item, so a finished refresh is not
     * replayed when the menu is created.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    } // stopRefreshAnimation()

    /*
     * Updates track position in the UI
     */
    private void updateProgressBar() {
        // Refetches the seek bar on every call. If the service holds this playlist it enables the
        // bar, sets its range and labels from the service, starts the one-second updater while
        // playing and installs the seek listener; otherwise it disables and zeroes everything,
        // shows no_track and stops the blink.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration and positions use the same unit,
                    // so progress maps directly to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if either the title view is not cached
                    // or status contains the default "No track" text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } // if no status

                    String timeString = "0:00";

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    } // else

                    setCurrentTime(timeString);

                    timeString = "0:00";

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } // if duration

                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the updater loop; progressUpdater keeps reposting itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                } // if

                // Seek the track when the user moves the seekbar's thumb
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Ignores changes that setProgress makes from code, so only a user
                            // drag seeks.
                            if (!fromUser || audioService == null)
                                return;

                            // If the service switched to another playlist during the drag, only
                            // the label follows the thumb.
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // Show the appropriate buttons, depending on whether the audio is playing
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Clear the seekbar to show that no track is in service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redraws the rows so they reflect the cleared state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // else show nothing
        } // if seekBar
    } // updateProgressBar()

    /**
     * Puts the current playlist into the manager's static slot before starting the save, since the
     * service picks it up from there; the answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio618311.PlaylistManager.action.SAVE",
                                   null, // uri
                                   this, // context
                                   Audio618311_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio618311_playlist.json");
        Audio618311_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    } // savePlaylist()

    /**
     * Both icons go through the getters, so saved preferences decide what they show.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    } // updateModeIcons()

    /*
     * Stops blinking animation for text.  If no animation is active, the method
     * has no effect.
     */
    private void stopBlinking() {
        // Shows the time again because a blink may have left it hidden; without a cached time view
        // the call does nothing.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        } // if blinker
    } // stopBlinking()

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a no-position value from the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        // Logs a play event with the activity type, the action and the activity id as label.
        Analytics.logEvent("Audio", "Play", "Audio618311");
    } // onTrackSelected()

    /**
     * Each added item uses the track position as its id and the action as its group, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, the
     * ringtone action only on devices with telephony, and the other sound and share actions by
     * their flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(GROUPID_RINGTONE,
                         position, 0,
                         R.string.audio_context_menu_ringtone);
            } // if hasPhoneService()

            if (showNotificationOption) {
                menu.add(GROUPID_NOTIFICATION_SOUND,
                         position, 0,
                         R.string.audio_context_menu_notification_sound);
            } // if showNotificationOption

            if (showAlarmOption) {
                menu.add(GROUPID_ALARM_SOUND,
                         position, 0,
                         R.string.audio_context_menu_alarm_sound);
            } // if showAlarmOption

            if (showShareOption) {
                menu.add(GROUPID_SHARE,
                         position, 0,
                         R.string.audio_context_menu_share);
            } // if showShareOption
        }
    } // populateContextMenu()

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618311_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // No custom window color in this activity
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
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the grant now holds, the pending action
        // continues, possibly asking for storage permission next; if not, it is dropped.
        if (requestCode == EVENT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must be set, since they are not saved in the bundle and read
                // -1 after recreation.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingType, pendingTrackIndex);
                } // if
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            } // else
        }

        // The result is always forwarded to the base class too.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handle all button clicks
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the playlist to the service and starts its current track, or track 0 without
        // a playlist; unlike playTrack it leaves the auto-resume setting as it is.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, // uri
                                           this, // context
                                           audioService.getClass());

                if (playlist != null) {
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", 0);
                } // else playlist == null

                // Player type 0 matches the value used when binding in onStart and in the cache
                // autoplay intent.
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio618311");
            } // if audioService
        } else if (id == R.id.pause) {
            // Pause and stop go to the service even when it is playing another playlist.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } // if audioService
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } // if audioService
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves tracks itself; otherwise only the
            // list's selection moves, for example from 4 to 3, and the rows are redrawn without
            // starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // else
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // else
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffle.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles off, one track, all tracks and back to off.
            switch (getRepeatMode()) {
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
        } // if
    } // onClick()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 goes to the base
        // class as not a track item.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only records the item and shows the wait dialog; onPrepareDialog then starts
        // the lookup.
        if (groupId == GROUPID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    pendingItem = audioItem;

                    showDialog(SHOWDIALOG_WAITFORINFO);
                }
            }

            return true;
        }

        switch (groupId) {
        case GROUPID_RINGTONE:
            // Sound actions need two grants in sequence: write-settings through
            // requestWriteSettingsPermission, then external storage through
            // setSoundWithPermission.
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUPID_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(GROUPID_RINGTONE, trackIndex);
                }
            } // if showRingtoneOption

            break;

        case GROUPID_NOTIFICATION_SOUND:
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUPID_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(GROUPID_NOTIFICATION_SOUND, trackIndex);
                }
            } // if showNotificationOption

            break;

        case GROUPID_ALARM_SOUND:
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(GROUPID_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(GROUPID_ALARM_SOUND, trackIndex);
                }
            } // if showAlarmOption

            break;

        case GROUPID_SHARE:
            if (showShareOption) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // The share text comes from describeTrack and is sent as plain text with
                        // ACTION_SEND.
                        String shareText = describeTrack(audioItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        } // if shareText.length()

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } // if item
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // if playlist

                if (intent != null) {
                    startActivity(intent);
                } // if intent != null
            } // if showShareOption

            break;

        case GROUPID_CACHE_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                // No downloading for live streams
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a request code from IdGenerator.next(); two
                    // PendingIntents whose intents differ only in extras and share a request code
                    // resolve to the same one, and with flags 0 it keeps the first extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
                                                   null, // uri
                                                   this, // context
                                                   AudioService.class);
                    playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio618311_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                    }

                    // Lets the service reload the playlist if it is needed while
                    // running the autoplay intent
                    Intent loadIntent = Audio618311_PlaylistManager.createLoadIntent(this, "Audio618311_playlist.json");
                    playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoPlayIntent != null) {
                        // A connected cache takes the download directly; otherwise a DOWNLOAD
                        // intent carries the same uri and autoplay intent to AudioCacheService.
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                                            null, // uri
                                                            getApplicationContext(), // context
                                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        } // if audioCache

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio618311");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    } // if autoPlayIntent
                } // if downloadable
            } // if playlist

            break;

        case GROUPID_CACHE_ADD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                // No downloading for live streams
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Queues the download without autoplay, directly when the cache is connected
                    // or through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioCache == null) {
                        Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                                   null, // uri
                                                   getApplicationContext(), // context
                                                   AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCache.queueDownload(audioItem.uri);
                    }
                } // if downloadable
            } // if playlist

            break;

        case GROUPID_CACHE_CANCEL:
            // Cancelling needs the connected cache; with no connection the action is ignored.
            if (playlist != null && audioCache != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    audioCache.cancelDownload(audioItem.uri);
                } // if audioItem
            } // if playlist

            break;

        case GROUPID_CONTENT_PLAY_FIRST:
        case GROUPID_CONTENT_PLAY_ALL:
            // Both content-play groups start the chosen track the same way as a tap on the row.
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio618311");
            break;

        case GROUPID_CONTENT_PAUSE_FIRST:
            // Pause and stop act only when the chosen row is the current track of this playlist in
            // the service, so they never affect another track.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } // if same track

            break;

        case GROUPID_CONTENT_STOP_FIRST:
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } // if same track

            break;

        case GROUPID_CONTENT_RESET_FIRST:
            // Reset rewinds the service when the row is its current track and clears the cached
            // size for that uri when the cache is connected; for another track only the size is
            // cleared, and the rows are redrawn if anything changed.
            if (audioService != null && playlist != null) {
                boolean refresh = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        audioCache.setSize(playlist.getUri(trackIndex), 0);
                    } // if audioCache

                    refresh = true;
                } else if (audioCache != null) {
                    audioCache.setSize(playlist.getUri(trackIndex), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } // if refresh
            } // if audioService != null

            break;

        // Removes the track's cached file, directly when the cache is connected or through a
        // DELETE intent.
        case GROUPID_CACHE_REMOVE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    if (audioCache == null) {
                        Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                                   null, // uri
                                                   getApplicationContext(), // context
                                                   AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCache.deleteFromCache(audioItem.uri);
                    }
                } // if audioItem
            } // if playlist

            break;

        default:
            return super.onContextItemSelected(item);
        } // switch

        // Handled groups return true even when their option flag was off, so the base class never
        // sees them.
        return true;
    } // onContextItemSelected()

    /**
     * Sets up the toolbar, controls, listeners and list, restores saved dialog and status state,
     * reads the autoplay extra and then chooses how the playlist arrives: a load from the manager
     * for expandable playlists, a direct build from resources otherwise, or nothing when the
     * manager is already busy. It ends with the volume stream, ad, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title on top bar
        setToolbarTitle(R.string.Audio618311_activity_title);

        // Show the music controls in the correct place
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            // Hides the stub area if inflation returns no view.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        } // if stub

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view must exist in the layout; it is used without a null check from here
        // on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The id is looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True if a track info dialog was showing or being prepared
        boolean showingDialog;

        // showingDialog also becomes true when a lookup was pending, so a restored wait dialog
        // counts as an open dialog for the load decision below.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean(SAVE_SHOWING_TRACKINFO);
            showingTrackInfo = showingDialog;
            lastHtml = savedInstanceState.getString(SAVE_LAST_BAD4HTML);
            // Managed dialogs are shown again after recreation, so the wait dialog's
            // onPrepareDialog finds this restored item and restarts its lookup.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACKINFO_SCROLLY, 0);

            // Restore status text
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);

            // Puts the saved title back before the service connects and updateProgressBar replaces
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(SAVE_REFRESH_BUTTON);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        } else {
            showingDialog = false;
        } // if bundle

        Intent intent = getIntent();

        if (intent != null) {
            // Autoplay waits in autoPlayTrack until both the playlist and the service are present.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        } // if intent

        autoPlayFirst = false;

        // If the manager is already loading or expanding, no second request starts; its broadcast
        // delivers the playlist.
        if (!Audio618311_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio618311_track_types,
                                                       R.array.Audio618311_track_files);

            if (playlistExpandable) {
                // When a dialog was open before recreation the load passes a max age of 0 instead
                // of 86400000 ms (24 × 60 × 60 × 1000).
                needRefreshAction = true;

                // Load playlist; it is refreshed if older than a day
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the same resource arrays;
                // audioService is still null during onCreate, so refreshTrackList only fills the
                // list and any autoplay waits for onServiceConnected.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio618311/playlist_6";

                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this,
                                                                           R.array.Audio618311_track_files,
                                                                           R.array.Audio618311_track_titles,
                                                                           R.array.Audio618311_track_descriptions,
                                                                           R.array.Audio618311_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshTrackList();
            }
        } else {
            // A fresh start recomputes the flags; after recreation they came from the bundle
            // above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio618311_track_types,
                                                                               R.array.Audio618311_track_files);
            } // if no saved state

            // Show the refresh animation while a load or expansion is in progress
            if (Audio618311_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume keys' control stream preference to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        } // if display != null

        // -1 tells applyThemeColor to take the color from the toolbar theme; onToolbarSwatchReady
        // may repaint the controls later.
        applyThemeColor(-1);
    } // onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // The info dialog's view is inflated once and kept in trackInfoView; closing it with OK or
        // cancel clears showingTrackInfo, so onSaveInstanceState then records it as closed.
        case SHOWDIALOG_TRACKINFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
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

        // The indeterminate wait dialog's cancel listener cancels the running lookup, drops the
        // pending item and removes the dialog so the next request builds a new one.
        case SHOWDIALOG_WAITFORINFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(SHOWDIALOG_WAITFORINFO);
                        }
                    }
                });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        } // switch id

        return dialog;
    } // onCreateDialog()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is enabled it always appears in the bar with the share icon;
        // otherwise the item is removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                } // if shareItem
            } // if shareItem
        } else {
            // Remove Share action menu item
            menu.removeItem(R.id.share);
        } // showShareAction

        // The refresh item is kept only when needRefreshAction is set, and a spin requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } // needRefreshAction

        // The three-argument base call finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    } // onCreateOptionsMenu()

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad after the base class's delayed load.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    @Override
    public void onDestroy() {
        // Cancels a running lookup task; unbinding from the service already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        } // if

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    } // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Save the scroll position
            saveListPosition();
            // The scroll position is saved first so refreshTrackList can restore it once the
            // expanded playlist arrives.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio618311");

            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat submenu items count as handled only when a playlist exists; otherwise the
            // base class gets them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }

            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }

            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }

            handled = false;
            break;

        case R.id.share: {
            String shareText = "";

            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri for remote items; with nothing in the service it describes the
            // list's current track, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            } // if shareText.length()

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            // The shuffle items report unhandled, so the base class also receives them after the
            // mode changes.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } // if audioService

            handled = true;
            break;

        default:
            handled = false;
            break;
        } // switch

        // The base class runs only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected()

    /**
     * Saves the scroll position on every pause so refreshTrackList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list scroll position
        saveListPosition();

        isRetaining = false;
    } // onPause()

    /*
     * Prepares dynamic dialogs for display
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refills the managed dialogs each time they are shown: the info dialog from the trackInfo
        // fields, and the wait dialog by starting the lookup that later replaces it.
        super.onPrepareDialog(id, dialog);

        if (id == SHOWDIALOG_TRACKINFO) {
            // Skips filling when the dialog is not meant to be open or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title text.
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            } // if

            View trackInfoArtistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoArtistSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each optional row, for artist, album, year, stream status and description, shows its
            // heading, divider and text only for a non-empty value and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoArtistTitle != null)
                    trackInfoArtistTitle.setVisibility(View.VISIBLE);

                if (trackInfoArtistSeparator != null)
                    trackInfoArtistSeparator.setVisibility(View.VISIBLE);

                if (trackInfoArtistText != null) {
                    trackInfoArtistText.setText(trackInfoArtist);
                    trackInfoArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistTitle != null)
                    trackInfoArtistTitle.setVisibility(View.GONE);

                if (trackInfoArtistSeparator != null)
                    trackInfoArtistSeparator.setVisibility(View.GONE);

                if (trackInfoArtistText != null)
                    trackInfoArtistText.setVisibility(View.GONE);
            } // if trackInfoArtist

            View trackInfoAlbumTitle = trackInfoView.findViewById(R.id.album_heading);
            View trackInfoAlbumSeparator = trackInfoView.findViewById(R.id.album_line);
            TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumTitle != null)
                    trackInfoAlbumTitle.setVisibility(View.VISIBLE);

                if (trackInfoAlbumSeparator != null)
                    trackInfoAlbumSeparator.setVisibility(View.VISIBLE);

                if (trackInfoAlbumText != null) {
                    trackInfoAlbumText.setText(trackInfoAlbum);
                    trackInfoAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumTitle != null)
                    trackInfoAlbumTitle.setVisibility(View.GONE);

                if (trackInfoAlbumSeparator != null)
                    trackInfoAlbumSeparator.setVisibility(View.GONE);

                if (trackInfoAlbumText != null)
                    trackInfoAlbumText.setVisibility(View.GONE);
            } // if trackInfoAlbum

            View trackInfoYearTitle = trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearSeparator = trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoYearTitle != null)
                    trackInfoYearTitle.setVisibility(View.VISIBLE);

                if (trackInfoYearSeparator != null)
                    trackInfoYearSeparator.setVisibility(View.VISIBLE);

                if (trackInfoYearText != null) {
                    trackInfoYearText.setText(trackInfoYear);
                    trackInfoYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearTitle != null)
                    trackInfoYearTitle.setVisibility(View.GONE);

                if (trackInfoYearSeparator != null)
                    trackInfoYearSeparator.setVisibility(View.GONE);

                if (trackInfoYearText != null)
                    trackInfoYearText.setVisibility(View.GONE);
            } // if trackInfoYear

            View trackInfoShoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View trackInfoShoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutcastTitle != null)
                    trackInfoShoutcastTitle.setVisibility(View.VISIBLE);

                if (trackInfoShoutcastSeparator != null)
                    trackInfoShoutcastSeparator.setVisibility(View.VISIBLE);

                if (trackInfoShoutcastText != null) {
                    trackInfoShoutcastText.setText(trackInfoShoutcast);
                    trackInfoShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutcastTitle != null)
                    trackInfoShoutcastTitle.setVisibility(View.GONE);

                if (trackInfoShoutcastSeparator != null)
                    trackInfoShoutcastSeparator.setVisibility(View.GONE);

                if (trackInfoShoutcastText != null)
                    trackInfoShoutcastText.setVisibility(View.GONE);
            } // if trackInfoShoutcast

            View trackInfoDescriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescriptionSeparator = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoDescriptionTitle != null)
                    trackInfoDescriptionTitle.setVisibility(View.VISIBLE);

                if (trackInfoDescriptionSeparator != null)
                    trackInfoDescriptionSeparator.setVisibility(View.VISIBLE);

                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setText(trackInfoDescription);
                    trackInfoDescriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Restore the scroll position once the view is laid out
                        scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    } // if scrollView
                }
            } else {
                if (trackInfoDescriptionTitle != null)
                    trackInfoDescriptionTitle.setVisibility(View.GONE);

                if (trackInfoDescriptionSeparator != null)
                    trackInfoDescriptionSeparator.setVisibility(View.GONE);

                if (trackInfoDescriptionText != null)
                    trackInfoDescriptionText.setVisibility(View.GONE);
            } // if trackInfoDescription
        } else if (id == SHOWDIALOG_WAITFORINFO) {
            // Showing the waiting dialog starts the lookup. Live streams use TrackLoader,
            // assets use AssetInfoTask and other files use StreamInfoTask. Each path returns after
            // starting its task.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose previous lookup returned null shows empty info at once
                    // instead of retrying the network read.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // TrackLoader runs with the uri as its only parameter; its result goes
                        // through showTrackInfoDialog, which posts to the main thread.
                        TrackLoader task = new TrackLoader(new TrackLoader.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if (info == null) {
                                        // Remember the stream whose status could not be read
                                        lastHtml = item.uri;
                                    }

                                    // showTrackInfoDialog treats a null info like an empty one, so
                                    // the dialog still opens with the station title and
                                    // description.
                                    showTrackInfoDialog(item, info);
                                }
                            });

                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    } // if isNewHtml

                    showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                } // if live stream

                pendingItem = item;

                // Shared by the asset and stream tasks: it closes the wait dialog, fills artist,
                // album and year from the result and clears the stream status field.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(SHOWDIALOG_WAITFORINFO);

                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(SHOWDIALOG_TRACKINFO);
                        }
                    };

                // Assets are opened through the AssetManager under the playlist's folder.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                        String filePath = item.uri;
                        // Without a playlist the folder defaults to the playlist id string; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3", and an empty
                        // folder opens "a.mp3".
                        String folder = (playlist != null) ? playlist.folder : "Audio618311/playlist_6";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;

                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which lands in the catch below.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the pending state is cleared and the dialog swap is posted,
                        // so the wait dialog is not removed while it is still being prepared.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(SHOWDIALOG_WAITFORINFO);
                                        showTrackInfoDialog(item, TrackInfo2.empty());
                                    }
                                });
                        }

                        return;
                    } // catch
                } // if asset

                // Any other file is read by StreamInfoTask from its uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            } // if item

            // With no pending item there is nothing to look up, so the dialog is removed on the
            // next main-thread turn, after preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(SHOWDIALOG_WAITFORINFO);
                        }
                    });
            } // if handler != null
        } // else if SHOWDIALOG_WAITFORINFO
    } // onPrepareDialog()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items that match the current modes each time the
        // menu opens.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();

            if (shuffleModeSubmenu != null) {
                MenuItem item;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            } // if shuffleModeSubmenu
        } // if shuffleModeMenu

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();

            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Off is the default check, covering OFF and any other mode.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem item = repeatModeSubmenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            } // if repeatModeSubmenu
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes are the group ids that setSoundWithPermission passed; a grant runs
        // setAsSound for the stored track, and a refusal does nothing.
        switch (requestCode) {
        case GROUPID_RINGTONE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            } // if
            break;

        case GROUPID_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } // if
            break;

        case GROUPID_ALARM_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            } // if
            break;

        default:
            // Other request codes belong to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        } // switch

        // Clear pending action
        pendingType = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // SAVED reloads with a max age of 86400000 ms (one day), and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio618311_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        } // if playlistExpandable
    } // onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    } // onResume()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is being recreated for a configuration change; the flag stays set
        // until the next onPause.
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance()

    /*
     * Saves current view states
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the pending lookup item, the failed-stream marker, the dialog fields, the refresh
        // flags and the title; onCreate reads them back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);

        outState.putString(SAVE_LAST_BAD4HTML, lastHtml);

        outState.putBoolean(SAVE_SHOWING_TRACKINFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(SAVE_TRACKINFO_SCROLLY, trackInfoScrollY);
            } // if scrollView
        } // if showingTrackInfo

        outState.putString(SAVE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_REFRESH_BUTTON, refreshSpinning);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save status text
        outState.putString(SAVE_STATUS_TEXT, statusText);
    } // onSaveInstanceState()

    /*
     * Binds the playback service, registers receivers and updates UI
     */
    @Override
    public void onStart() {
        // Binds to AudioService with a START intent unless already bound or binding, registers
        // three local receivers once each, and syncs the controls; onStop undoes the binding and
        // the registrations.
        super.onStart();

        // The preference might have changed while the activity was stopped
        playerType = PodcastPreferences.getPlayerType(this);

        // audioBinding covers the gap until onServiceConnected sets audioBound.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START",
                                       null, // uri
                                       this, // context
                                       AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        if (audioReceiver == null) {
            // The audio receiver takes the state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.TorteTro.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        } // if audioReceiver

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.TorteTro.Audio618311.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Sync views
        updateProgressBar();
    } // onStart()

    /*
     * Saves the playlist, stops running tasks, unbinds from the service,
     * unregisters receivers and drops cached views.
     */
    @Override
    public void onStop() {
        // Saves the playlist when it is expandable and the manager is not already saving or
        // expanding, cancels the cache sync, unbinds and unregisters everything from onStart, and
        // nulls each receiver so onStart registers it again.
        super.onStop();

        if (playlistExpandable && !Audio618311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        } // if playlistExpandable

        // Stop any running AsyncTask
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // The cached title view is dropped so the next updateProgressBar refetches the title.
        trackTitleView = null;

        // Needs to be set null or UI won't sync on next start
        seekBar = null;

        // Also clears refreshSpinning, so a stopped refresh is not replayed by
        // onCreateOptionsMenu.
        stopRefreshAnimation();
    } // onStop()

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means no swatch color and leaves the controls' background unchanged;
        // the foreground goes to applyThemeColor, where -1 also means the theme color.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(fgColor);
    }

    /**
     * Overrides without calling super, so no base-class handling runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio layout when the base class sets the content.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
            } // else if ERROR
        } // onReceive()
    } // SetRingtoneReceiver

    /**
     * Applies playlist-manager outcomes: a loaded or expanded playlist replaces the activity's
     * own, takes the saved modes and is reconciled with the service; a missing playlist triggers
     * an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist: true when the service exists and holds nothing or that same
                // playlist, meaning it should switch to the new one; a service playing another
                // playlist gives false and keeps it.
                boolean mustSync = true;

                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    mustSync = false;
                }

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio618311_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncPlaylistWithService(playlist);
                    // refreshTrackList also runs any autoplay that was waiting for the playlist.
                    refreshTrackList();
                    updateModeIcons();

                    // Save the loaded playlist so it's restored if the activity is recreated
                    savePlaylist();

                    if (mustSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Syncs the controls with the new playlist and resumes the blink if the
                    // service is paused on it.
                    updateProgressBar();

                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                } // if newPlaylist
            } else if ("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is built from the resource arrays.
                expandPlaylist();
            } else if ("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustSync = true;

                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    mustSync = false;
                }

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio618311_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (mustSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                } // if newPlaylist

                // Stops the spinner even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio618311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio618311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");

                if (error != null) {
                    // valueOf needs a PlaylistStatus constant name; ERROR_EXPANDING ends the spin
                    // started by expandPlaylist.
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(error);

                    switch (errStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    } // switch errStatus
                } // if error
            } // if broadcast
        } // onReceive
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive()
    } // AudioCacheServiceReceiver

    /**
     * Copies the service's broadcasts into the controls, but only while the service holds this
     * playlist, so playback of another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant. Preparing shows the new title
                // and the pause button from zero; Stopped resets the bar and clears the title;
                // Playing resyncs everything; Paused shows play and starts the blink.
                switch (AudioService.PlayerState.valueOf(newState)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    resetSeekBar();

                    updatePlayPauseButtons(false);

                    stopBlinking();

                    // A title already at no_track is kept; any other title is blanked.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    } // if not "No track" string

                    break;

                case Playing:
                    updateProgressBar();

                    updatePlayPauseButtons(true);

                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    startBlinking();
                    break;

                default:
                    break;
                } // switch playerState

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringToSet = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty one is blanked while the service is
                // stopped and the title is not no_track, so for example Stopped with title "Song"
                // sets "".
                if (stringToSet != null && stringToSet.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringToSet = "";
                    } // if stopped
                } else {
                    stringToSet = getString(R.string.no_track);
                }

                setTrackTitle(stringToSet);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");

                // Errors replace the title text.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        } // onReceive()
    } // AudioServiceReceiver

    /*
     * Syncs the cache state of the playlist's items with the files on disk
     * and the service's playback state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity must be assigned before execute, since doInBackground dereferences
         * it. The task compares each playlist item's cache entry with the file on disk and, when
         * the service is present, with the service's playback state, and returns whether any entry
         * changed.
         */
        Audio618311 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Return true if the cache was modified, false if not
            Playlist playlist = activity.playlist;
            boolean modified = false;

            if (playlist != null && activity.audioCache != null) {
                // When caching is not allowed, every entry marked downloaded is treated as if its
                // file were gone.
                boolean allowCaching = NetworkState.canUseCache();
                boolean cacheDownloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Track in the service, to be matched with the playlist's tracks
                    AudioItem audioItemInService = samePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    modified = false;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean reference = item.isSameTrack(audioItemInService);

                            if (activity.audioCache.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(fromUri);

                                // Check physical file state vs. cacheItem state
                                if (cacheItem.downloaded) {
                                    if (!(allowCaching && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCache.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only if online, and never for live streams
                                // or items that cannot be downloaded.
                                if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                           && (!samePlaylist || !reference)) {
                                    activity.audioCache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                } // if state
                            } // if in cache

                            // The service's current track takes the service's state: streaming or
                            // playing while playing, paused while paused; in any other state the
                            // entry is left as it is.
                            if (samePlaylist && reference) {
                                // Match the cache item's state with the service's
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCache.setStatus(fromUri, state);
                                modified = true;
                            } // if samePlaylist && reference
                        } // if item != null
                    } // for i
                } else {
                    // Without a service only the file checks run.
                    int numItems = activity.playlist.size();
                    modified = false;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCache.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    if (allowCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        // A downloaded entry whose file is still present is left
                                        // alone.
                                        continue;
                                    }

                                    // The file was there but was deleted
                                    activity.audioCache.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (allowCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } // if downloaded

                                modified = true;
                            } // if in cache
                        } // if item != null
                    } // for i
                } // if audioService != null
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCache;
            } // else if playlist != null

            // Returned as a Boolean that onPostExecute unboxes.
            return modified;
        } // doInBackground()

        @Override
        protected final void onCancelled() {
        } // onCancelled()

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // Redraws the list only when something changed and the activity still has its list.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // if modified
        } // onPostExecute()
    } // CacheSyncTask
}
